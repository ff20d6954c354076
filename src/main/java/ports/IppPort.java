/*
 * A printer port for IPP whose connection is an IppConnection to the same URI with the Wi-Fi init
 * timeout.
 */
package ports;

import app.printing.TimeoutSettings;

import connection.IppConnection;
import connection.PortConnection;

public class IppPort extends PrinterPort {
    public IppPort(String id, String uri, TimeoutSettings settings) {
        super(id, uri, settings);
    }

    @Override
    public String getProtocol() {
        return "IPP";
    }

    @Override
    public PortConnection openConnection() {
        // This overrides the base PortConnection, so callers reach IPP-specific handling through
        // the same method.
        return new IppConnection(uri, settings.getWifiInitTimeout());
    }
}
