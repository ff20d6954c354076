/*
 * Every /newjob body and /post upload is kept in a list under the instance lock, so the test
 * thread can read jobs() and uploads() while the server's threads keep adding to them. The job id
 * it hands back is the number of jobs so far, so the first job gets 1.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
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
 * Stand-in for the desktop print server (no such server here): HTTP on loopback, on a port the
 * caller chooses (0 = any free port). GET /printers answers with the printer list XML it is given;
 * POST /newjob keeps the job XML and answers with a new job id; POST /post keeps each upload
 * (its PA-Job and PA-Page headers and its bytes) to read back.
 */
public class DesktopServerStandIn implements Closeable {
    /** One upload as the server received it. */
    public static class Upload {
        public final String job;
        public final String page;
        public final byte[] data;

        Upload(String job, String page, byte[] data) {
            this.job = job;
            this.page = page;
            this.data = data;
        }
    }

    private final String printersXml;
    private final List<String> jobs = new ArrayList<>();
    private final List<Upload> uploads = new ArrayList<>();
    private HttpServer server;

    public DesktopServerStandIn(String printersXml) {
        this.printersXml = printersXml;
    }

    /** Starts listening and returns the port. */
    public int start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/printers", ex -> answer(ex, printersXml));
        server.createContext("/newjob", ex -> {
            String id;
            synchronized (this) {
                jobs.add(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
                id = String.valueOf(jobs.size());
            }
            answer(ex, "<?xml version=\"1.0\" encoding=\"utf-8\"?><data><job id=\"" + id + "\"/></data>");
        });
        server.createContext("/post", ex -> {
            byte[] data = ex.getRequestBody().readAllBytes();
            synchronized (this) {
                uploads.add(new Upload(ex.getRequestHeaders().getFirst("PA-Job"), ex.getRequestHeaders().getFirst("PA-Page"), data));
            }
            answer(ex, "");
        });
        server.start();
        return server.getAddress().getPort();
    }

    private static void answer(HttpExchange ex, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
        ex.sendResponseHeaders(200, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** The job XMLs received by /newjob, in order. */
    public synchronized List<String> jobs() {
        return new ArrayList<>(jobs);
    }

    /** The uploads received by /post, in order. */
    public synchronized List<Upload> uploads() {
        return new ArrayList<>(uploads);
    }

    @Override
    public void close() {
        if (server != null) server.stop(0);
    }
}
