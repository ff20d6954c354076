/*
 * A printer port for LPD that keeps the base constructor and connection and only names its
 * protocol.
 */
package ports;

import app.printing.TimeoutSettings;

public class LpdPort extends PrinterPort {
    public LpdPort(String id, String uri, TimeoutSettings settings) {
        super(id, uri, settings);
    }

    @Override
    public String getProtocol() {
        return "LPD";
    }
}
