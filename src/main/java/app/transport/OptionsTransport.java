/*
 * Optional capability beside Transport: the sender passes each job's page settings through
 * setOptions.
 */
package app.transport;

import protocol.ProtocolClient;

/**
 * A transport whose protocol carries the page settings of a job; set for one job at a time, null
 * when none are given.
 */
public interface OptionsTransport {
    void setOptions(ProtocolClient.Options options);
}
