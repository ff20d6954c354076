package stubs;

import com.sun.net.httpserver.HttpServer;

import java.io.Closeable;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the mail autoconfig service (no such service here): HTTP on loopback, any free port.
 * GET /v1.1/DOMAIN answers, for the one domain it is given, with a client configuration record
 * listing the incoming servers it is given (type, host, port, socket type; the user name is the
 * whole address, %EMAILADDRESS%); any other domain is not found (404).
 */
public class AutoconfigStandIn implements Closeable {
    private final String domain;
    private final List<String> servers = new ArrayList<>();
    private HttpServer server;

    public AutoconfigStandIn(String domain) {
        this.domain = domain;
    }

    /** An incoming server: type "imap" or "pop3", socket type "plain", "STARTTLS" or "SSL". */
    public AutoconfigStandIn incomingServer(String type, String host, int port, String socketType) {
        // Every record here uses the whole address and a cleartext password as its login, and
        // never lists an outgoingServer, unlike real autoconfig records, which also name the
        // outgoing SMTP server.
        servers.add("<incomingServer type=\"" + type + "\"><hostname>" + host + "</hostname><port>" + port
                + "</port><socketType>" + socketType + "</socketType><username>%EMAILADDRESS%</username>"
                + "<authentication>password-cleartext</authentication></incomingServer>");
        return this;
    }

    /** Starts listening and returns the address the domain is appended to. */
    public String start() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/v1.1/", ex -> {
            String asked = ex.getRequestURI().getPath().substring("/v1.1/".length());
            byte[] body = asked.equals(domain)
                    ? ("<?xml version=\"1.0\" encoding=\"UTF-8\"?><clientConfig version=\"1.1\"><emailProvider id=\"" + domain
                    + "\"><domain>" + domain + "</domain>" + String.join("", servers) + "</emailProvider></clientConfig>")
                    .getBytes(StandardCharsets.UTF_8)
                    : new byte[0];
            ex.getResponseHeaders().set("Content-Type", "text/xml");
            ex.sendResponseHeaders(body.length > 0 ? 200 : 404, body.length > 0 ? body.length : -1);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/v1.1/";
    }

    @Override
    public void close() {
        if (server != null) {
            server.stop(0);
        }
    }
}
