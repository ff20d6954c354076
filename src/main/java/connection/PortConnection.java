package connection;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;

/** A check that a printer port answers: a connection to its host and port, closed at once. */
public class PortConnection {
    private final String uri;
    private final int timeoutMillis;

    public PortConnection(String uri, int timeoutMillis) {
        this.uri = uri;
        this.timeoutMillis = timeoutMillis;
    }

    public void connect() throws IOException {
        URI address = URI.create(uri);
        int port = address.getPort() < 0 ? defaultPort() : address.getPort();
        if (address.getHost() == null || port < 0) {
            throw new IOException("no host and port in " + uri);
        }
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress(address.getHost(), port), timeoutMillis);
        }
    }

    /** The port of an address that names none; -1 where the protocol has no default. */
    protected int defaultPort() {
        return -1;
    }
}
