/*
 * A printer port for BJNP that keeps the base constructor and connection and only names its
 * protocol.
 */
package ports;

import app.printing.TimeoutSettings;

public class BjnpPort extends PrinterPort {
    public BjnpPort(String id, String uri, TimeoutSettings settings) {
        super(id, uri, settings);
    }

    @Override
    public String getProtocol() {
        return "BJNP";
    }
}
