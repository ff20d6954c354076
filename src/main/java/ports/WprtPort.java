/*
 * A printer port for WPRT that keeps the base constructor and connection and only names its
 * protocol.
 */
package ports;

import app.printing.TimeoutSettings;

public class WprtPort extends PrinterPort {
    public WprtPort(String id, String uri, TimeoutSettings settings) {
        super(id, uri, settings);
    }

    @Override
    public String getProtocol() {
        return "WPRT";
    }
}
