/*
 * Base of every printer connection: a subclass opens its link inside send and lends the link's
 * streams to the caller's JobBody, so one job writer serves every kind of link.
 */
package app.transport;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * One way of reaching a printer (raw socket, LPD, IPP, USB, ...), under the name the printer
 * settings show and remember. send connects, hands the job body the printer's streams, and
 * returns when the job has gone; a failure is thrown with the transport's own message.
 */
public abstract class Transport {
    public final String name;

    protected Transport(String name) {
        this.name = name;
    }

    public abstract void send(JobBody body);

    /**
     * Writes the job to output. input carries the printer's replies, or is null where the
     * protocol gives none back while the job is written.
     */
    public interface JobBody {
        void write(OutputStream output, InputStream input);
    }
}
