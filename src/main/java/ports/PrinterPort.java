/*
 * The base for all port kinds: it holds the id, URI and timeout settings. Each subclass names its
 * protocol, and openConnection builds a connection from the URI and the Wi-Fi init timeout unless
 * a subclass overrides it.
 */
package ports;

import app.printing.TimeoutSettings;

import connection.PortConnection;

/**
 * A printer's address as the printer screens enter it: an id, a URI and the engine's protocol (the
 * printer's location when it is saved; the URI is its comment).
 */
public abstract class PrinterPort {
    public final String id;
    public final String uri;
    protected final TimeoutSettings settings;

    protected PrinterPort(String id, String uri, TimeoutSettings settings) {
        this.id = id;
        this.uri = uri;
        this.settings = settings;
    }

    /** The engine's name of the protocol. */
    public abstract String getProtocol();

    public PortConnection openConnection() {
        // This reads settings on every call, so a port built with null settings must not use this
        // default path.
        return new PortConnection(uri, settings.getWifiInitTimeout());
    }
}
