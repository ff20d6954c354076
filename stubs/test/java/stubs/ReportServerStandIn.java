/*
 * Accepts multipart diagnostics reports over loopback HTTP. receive parses the body with parse and
 * keeps a report only when it has a device_id part and a log part with a file name, then answers
 * 200 or 400 with no body.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.Closeable;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the diagnostics report server (no such server here): HTTP on loopback, on a port
 * the caller chooses (0 = any free port). POST /diagnostics takes a multipart/form-data report,
 * keeps its parts to read back and accepts it (200) when it names a device and carries a log;
 * anything else is refused (400).
 */
public class ReportServerStandIn implements Closeable {
    /** One form field or file of a report. */
    public static class Part {
        public final String name;
        public final String fileName;
        public final String contentType;
        public final byte[] data;

        Part(String name, String fileName, String contentType, byte[] data) {
            this.name = name;
            this.fileName = fileName;
            this.contentType = contentType;
            this.data = data;
        }

        public String text() {
            return new String(data, StandardCharsets.UTF_8);
        }
    }

    private static final Pattern BOUNDARY = Pattern.compile("boundary=\"?([^\";]+)");
    private static final Pattern DISPOSITION = Pattern.compile("name=\"([^\"]*)\"(?:; filename=\"([^\"]*)\")?");
    private final List<List<Part>> reports = new ArrayList<>();
    private HttpServer server;

    /** Starts listening and returns the port. */
    public int start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/diagnostics", this::receive);
        server.start();
        return server.getAddress().getPort();
    }

    /** The reports received so far, each as its parts in order. */
    public synchronized List<List<Part>> reports() {
        return new ArrayList<>(reports);
    }

    private void receive(HttpExchange exchange) throws IOException {
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        Matcher boundary = BOUNDARY.matcher(type == null ? "" : type);
        List<Part> parts = "POST".equals(exchange.getRequestMethod()) && type.startsWith("multipart/form-data") && boundary.find()
                ? parse(exchange.getRequestBody().readAllBytes(), boundary.group(1)) : new ArrayList<>();
        boolean accepted = parts.stream().anyMatch(p -> p.name.equals("device_id"))
                && parts.stream().anyMatch(p -> p.name.equals("log") && p.fileName != null);
        if (accepted) {
            synchronized (this) {
                reports.add(parts);
            }
        }
        exchange.sendResponseHeaders(accepted ? 200 : 400, -1);
        exchange.close();
    }

    /** The parts of a multipart body: each between two boundary lines, its headers, a blank line and its bytes. */
    private static List<Part> parse(byte[] body, String boundary) {
        List<Part> parts = new ArrayList<>();
        String all = new String(body, StandardCharsets.ISO_8859_1);
        String delimiter = "--" + boundary;
        int at = all.indexOf(delimiter);
        while (at >= 0 && !all.startsWith(delimiter + "--", at)) {
            int headersStart = all.indexOf("\r\n", at) + 2;
            int headersEnd = all.indexOf("\r\n\r\n", headersStart);
            int next = all.indexOf("\r\n" + delimiter, headersEnd);
            if (headersEnd < 0 || next < 0) break;
            String name = null, fileName = null, contentType = null;
            for (String header : all.substring(headersStart, headersEnd).split("\r\n")) {
                String lower = header.toLowerCase();
                if (lower.startsWith("content-disposition:")) {
                    Matcher m = DISPOSITION.matcher(header);
                    if (m.find()) {
                        name = m.group(1);
                        fileName = m.group(2);
                    }
                } else if (lower.startsWith("content-type:")) {
                    contentType = header.substring(header.indexOf(':') + 1).trim();
                }
            }
            if (name != null) {
                parts.add(new Part(name, fileName, contentType, all.substring(headersEnd + 4, next).getBytes(StandardCharsets.ISO_8859_1)));
            }
            at = next + 2;
        }
        return parts;
    }

    @Override
    public void close() {
        if (server != null) server.stop(0);
    }
}
