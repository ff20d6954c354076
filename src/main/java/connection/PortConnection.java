/*
 * Checks that a printer answers. It parses a URI, opens a TCP socket to the URI's host and port
 * within the timeout, and closes the socket at once. Any failure reaches the caller as an
 * IOException.
 */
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
        if (address.getHost() == null || address.getPort() < 0) {
            throw new IOException("no host and port in " + uri);
        }
        try (Socket socket = new Socket()) {
            // Per Socket.connect, a timeout of 0 waits without limit.
            socket.connect(new InetSocketAddress(address.getHost(), address.getPort()), timeoutMillis);
        }
    }
}
