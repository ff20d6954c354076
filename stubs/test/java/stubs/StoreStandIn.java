/*
 * Requests are recorded before the path is matched, so malformed ones also appear in requests().
 * Every answer has status 200 except an /activate body that is not JSON, which gets 400.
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

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the store and licence servers (not to be had here): HTTP on loopback, any free port.
 * GET /pricing answers with the prices it is given (a JSON array of sku and price). It takes no
 * payment and licenses nothing: POST /activate refuses a licence code (status "invalid", a message
 * naming the code) and a purchase token or device (status "not_found"); POST /php/GetLicense.php
 * answers 1, not licensed; POST /license (the printing SDK's check) answers "1|not licensed"; the checkout pages (/upgrade, /restore) say that no payment is taken.
 * Each request (method, path with query, body) is kept to read back.
 */
public class StoreStandIn implements Closeable {
    private final JSONArray prices = new JSONArray();
    private final List<String> requests = new ArrayList<>();
    private HttpServer server;

    /** A price the store offers: sku "pay" (one-time), "sub1" (monthly) or "sub12" (yearly). */
    public StoreStandIn price(String sku, String price) throws JSONException {
        prices.put(new JSONObject().put("sku", sku).put("price", price));
        return this;
    }

    /** Starts listening and returns the server's address. */
    public String start() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", ex -> {
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            String path = ex.getRequestURI().getPath();
            synchronized (this) {
                requests.add(ex.getRequestMethod() + " " + ex.getRequestURI() + " " + body);
            }
            try {
                if (path.equals("/pricing")) {
                    answer(ex, 200, "application/json", prices.toString());
                } else if (path.equals("/activate")) {
                    String code = new JSONObject(body).optString("license_code");
                    JSONObject refusal = code.isEmpty() ? new JSONObject().put("status", "not_found")
                            : new JSONObject().put("status", "invalid").put("message", "The license code " + code + " is not valid.");
                    answer(ex, 200, "application/json", refusal.toString());
                } else if (path.equals("/php/GetLicense.php")) {
                    answer(ex, 200, "text/plain", "1");
                } else if (path.equals("/license")) {
                    answer(ex, 200, "text/plain", "1|not licensed");
                } else {
                    answer(ex, 200, "text/html", "<html><body>No payment is taken here.</body></html>");
                }
            } catch (JSONException e) {
                answer(ex, 400, "text/plain", e.getMessage());
            }
        });
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    private static void answer(HttpExchange ex, int status, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** The requests received, in order: method, path with query, body. */
    public synchronized List<String> requests() {
        return new ArrayList<>(requests);
    }

    @Override
    public void close() {
        if (server != null) {
            server.stop(0);
        }
    }
}
