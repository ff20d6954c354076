/*
 * Passes every socket request to a wrapped SSLSocketFactory, then runs each result through tls.
 * That method turns on every protocol the socket supports whose name begins with TLS. Cipher
 * suites are reported by the wrapped factory unchanged, so only the choice of protocols differs
 * from it.
 */
package security;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * Hands out the sockets of another factory with every TLS version they support turned on (older
 * Android versions leave TLS 1.1 and 1.2 off by default).
 */
public class SocketFactoryWrapper extends SSLSocketFactory {
    private final SSLSocketFactory factory;

    public SocketFactoryWrapper(SSLSocketFactory factory) {
        this.factory = factory;
    }

    private Socket tls(Socket socket) {
        // Sockets that are not SSLSocket are returned as they are.
        if (socket instanceof SSLSocket) {
            SSLSocket ssl = (SSLSocket) socket;
            List<String> protocols = new ArrayList<String>();
            for (String protocol : ssl.getSupportedProtocols()) {
                // The prefix test leaves out SSL versions such as SSLv3 and the SSLv2Hello entry,
                // and keeps every TLS version the socket supports.
                if (protocol.startsWith("TLS")) {
                    protocols.add(protocol);
                }
            }
            ssl.setEnabledProtocols(protocols.toArray(new String[0]));
        }
        return socket;
    }

    @Override
    public String[] getDefaultCipherSuites() {
        return factory.getDefaultCipherSuites();
    }

    @Override
    public String[] getSupportedCipherSuites() {
        return factory.getSupportedCipherSuites();
    }

    @Override
    public Socket createSocket() throws IOException {
        return tls(factory.createSocket());
    }

    @Override
    public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException {
        // Layers TLS over an existing socket. autoClose decides whether closing the TLS socket
        // also closes the one underneath.
        return tls(factory.createSocket(socket, host, port, autoClose));
    }

    @Override
    public Socket createSocket(String host, int port) throws IOException {
        return tls(factory.createSocket(host, port));
    }

    @Override
    public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {
        return tls(factory.createSocket(host, port, localHost, localPort));
    }

    @Override
    public Socket createSocket(InetAddress host, int port) throws IOException {
        return tls(factory.createSocket(host, port));
    }

    @Override
    public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
        return tls(factory.createSocket(address, port, localAddress, localPort));
    }
}
