/*
 * A printer port for raw socket printing whose protocol name for the engine is "RAW".
 */
package ports;

import app.printing.TimeoutSettings;

public class PdlPort extends PrinterPort {
    public PdlPort(String id, String uri, TimeoutSettings settings) {
        super(id, uri, settings);
    }

    @Override
    public String getProtocol() {
        return "RAW";
    }
}
