/*
 * graphCall reads and writes the shared maps of albums, photos, names, dates and tokens under the
 * instance lock, while a second context serves photo bytes from data. route() must follow start(),
 * because it copies the server's port into the static field that every GraphConnection connects
 * to.
 */
package stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ProtocolException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.net.URLStreamHandler;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;

/**
 * Stand-in for Facebook's Graph API (not to be had here): HTTP on loopback. It answers me/albums,
 * {album}/photos and me/photos/uploaded in pages (after a cursor or an offset) from the albums and photos it is given, to the
 * access tokens it issued only (whose user, me, is u1), and serves the photos; any other Graph call
 * gets an empty object.
 * The SDK calls the Graph API at its own https address and, as on Android, asks for chunked
 * streaming even on GET, which the JDK's HTTP client under Robolectric refuses: route() sends the
 * Graph host's requests here through a connection that streams only what it writes.
 */
public class FacebookStandIn implements Closeable {
    public static final String GRAPH_HOST = "graph.facebook.com";

    private final Map<String, String> albums = new LinkedHashMap<>();
    private final Map<String, long[]> dates = new HashMap<>();
    private final Map<String, List<String>> photos = new LinkedHashMap<>();
    private final Map<String, String> names = new HashMap<>();
    private final Map<String, byte[]> data = new HashMap<>();
    private final Set<String> tokens = new HashSet<>();
    private int pageSize = 25;
    private static volatile int port;
    private static boolean routed;
    private HttpServer server;

    public synchronized FacebookStandIn album(String id, String name, long updated) {
        albums.put(id, name);
        dates.put(id, new long[]{updated});
        photos.put(id, new ArrayList<>());
        return this;
    }

    /** A photo of an album; null data: the photo's file is not found. */
    public synchronized FacebookStandIn photo(String album, String id, String name, long updated, byte[] bytes) {
        photos.get(album).add(id);
        names.put(id, name);
        dates.put(id, new long[]{updated});
        data.put(id, bytes);
        return this;
    }

    public synchronized FacebookStandIn pageSize(int size) {
        pageSize = size;
        return this;
    }

    /** What the sign-in stand-in hands back: a new access token. */
    public synchronized String issueToken() {
        String token = UUID.randomUUID().toString();
        tokens.add(token);
        return token;
    }

    public FacebookStandIn start() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::graphCall);
        server.createContext("/photos/", ex -> {
            byte[] bytes;
            synchronized (this) {
                bytes = data.get(ex.getRequestURI().getPath().substring("/photos/".length()));
            }
            ex.sendResponseHeaders(bytes == null ? 404 : 200, bytes == null ? -1 : bytes.length);
            try (OutputStream out = ex.getResponseBody()) {
                if (bytes != null) out.write(bytes);
            }
        });
        server.start();
        return this;
    }

    /** Sends the Graph host's https requests to this stand-in (the JDK takes one handler factory, set once). */
    public void route() throws IOException {
        port = server.getAddress().getPort();
        synchronized (FacebookStandIn.class) {
            if (!routed) {
                URL jdk = new URL("https://" + GRAPH_HOST + "/");
                URL.setURLStreamHandlerFactory(protocol -> !"https".equals(protocol) ? null : new URLStreamHandler() {
                    @Override
                    protected URLConnection openConnection(URL url) throws IOException {
                        return GRAPH_HOST.equals(url.getHost()) ? new GraphConnection(url)
                                : new URL(jdk, url.toExternalForm()).openConnection();
                    }
                });
                routed = true;
            }
        }
    }

    /** A Graph request to the stand-in: chunked streaming is asked of the JDK's connection only once a body is written. */
    private static class GraphConnection extends HttpURLConnection {
        private final HttpURLConnection http;
        private boolean chunked;

        GraphConnection(URL url) throws IOException {
            super(url);
            http = (HttpURLConnection) new URL("http", "127.0.0.1", port, url.getFile()).openConnection();
        }

        @Override public void setChunkedStreamingMode(int length) { chunked = true; }
        @Override public void setDoOutput(boolean output) { http.setDoOutput(output); }
        @Override public void setRequestMethod(String method) throws ProtocolException { http.setRequestMethod(method); }
        @Override public String getRequestMethod() { return http.getRequestMethod(); }
        @Override public void setRequestProperty(String key, String value) { http.setRequestProperty(key, value); }
        @Override public void addRequestProperty(String key, String value) { http.addRequestProperty(key, value); }
        @Override public String getRequestProperty(String key) { return http.getRequestProperty(key); }
        @Override public void setConnectTimeout(int timeout) { http.setConnectTimeout(timeout); }
        @Override public void setReadTimeout(int timeout) { http.setReadTimeout(timeout); }
        @Override public void connect() throws IOException { http.connect(); }
        @Override public void disconnect() { http.disconnect(); }
        @Override public boolean usingProxy() { return false; }
        @Override public OutputStream getOutputStream() throws IOException {
            if (chunked) http.setChunkedStreamingMode(0);
            return http.getOutputStream();
        }
        @Override public int getResponseCode() throws IOException { return http.getResponseCode(); }
        @Override public InputStream getInputStream() throws IOException { return http.getInputStream(); }
        @Override public InputStream getErrorStream() { return http.getErrorStream(); }
        @Override public String getContentType() { return http.getContentType(); }
        @Override public String getHeaderField(String name) { return http.getHeaderField(name); }
        @Override public Map<String, List<String>> getHeaderFields() { return http.getHeaderFields(); }
    }

    private synchronized void graphCall(HttpExchange ex) throws IOException {
        Map<String, String> q = query(ex.getRequestURI().getRawQuery());
        if ("POST".equals(ex.getRequestMethod())) {
            q.putAll(query(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
        }
        // /v17.0/me/albums -> me/albums
        String path = ex.getRequestURI().getPath().replaceFirst("^/v[0-9.]+/", "").replaceFirst("^/", "");
        List<JsonObject> items = null;
        if (path.equals("me/albums")) {
            items = new ArrayList<>();
            for (String id : albums.keySet()) {
                JsonObject album = item(id, albums.get(id));
                if (!photos.get(id).isEmpty()) {
                    JsonObject cover = new JsonObject();
                    cover.add("images", images(photos.get(id).get(0)));
                    album.add("cover_photo", cover);
                }
                items.add(album);
            }
        } else if (path.endsWith("/photos") && albums.containsKey(path.substring(0, path.length() - 7)) || path.equals("me/photos/uploaded")) {
            items = new ArrayList<>();
            for (Map.Entry<String, List<String>> album : photos.entrySet()) {
                if (path.equals("me/photos/uploaded") || path.equals(album.getKey() + "/photos")) {
                    for (String id : album.getValue()) {
                        JsonObject photo = item(id, names.get(id));
                        photo.add("images", images(id));
                        items.add(photo);
                    }
                }
            }
        }
        // Paths other than those above get this empty object with status 200, where Graph answers
        // an unknown path with an error.
        JsonObject body = new JsonObject();
        int status = 200;
        // With a missing or unknown token, me gets an empty object and status 200, where Graph
        // answers 400 with an OAuthException.
        if (path.equals("me") && tokens.contains(q.get("access_token"))) {
            body.addProperty("id", "u1");
            body.addProperty("name", "Photo Owner");
        }
        if (items != null && !tokens.contains(q.get("access_token"))) {
            JsonObject error = new JsonObject();
            error.addProperty("message", "Invalid OAuth access token.");
            error.addProperty("type", "OAuthException");
            error.addProperty("code", 190);
            body.add("error", error);
            status = 400;
        } else if (items != null) {
            int from = Integer.parseInt(q.containsKey("after") ? q.get("after") : q.getOrDefault("offset", "0"));
            int to = Math.min(items.size(), from + Math.min(pageSize, Integer.parseInt(q.getOrDefault("limit", "25"))));
            JsonArray page = new JsonArray();
            items.subList(from, to).forEach(page::add);
            body.add("data", page);
            JsonObject cursors = new JsonObject();
            // Cursors are item indexes written as text, where Graph's cursors are opaque strings.
            // No before cursor is given.
            cursors.addProperty("after", String.valueOf(to));
            JsonObject paging = new JsonObject();
            paging.add("cursors", cursors);
            if (to < items.size()) {
                // The next link carries only after. Graph's next links repeat the access token and
                // the other query fields, so a client that follows this link unchanged gets the
                // OAuth error here.
                paging.addProperty("next", "https://" + GRAPH_HOST + "/" + path + "?after=" + to);
            }
            body.add("paging", paging);
        }
        byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    private JsonObject item(String id, String name) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        JsonObject item = new JsonObject();
        item.addProperty("id", id);
        item.addProperty("name", name);
        item.addProperty("updated_time", format.format(new Date(dates.get(id)[0])));
        return item;
    }

    /** The photo's sizes: a thumbnail and the full photo, both its file. */
    private JsonArray images(String photo) {
        JsonArray images = new JsonArray();
        for (int width : new int[]{130, 1200}) {
            JsonObject image = new JsonObject();
            image.addProperty("width", width);
            // Every size gets a height of three quarters of its width, and both point at the same
            // file. Graph lists distinct renditions, each with its own source.
            image.addProperty("height", width * 3 / 4);
            image.addProperty("source", "http://127.0.0.1:" + server.getAddress().getPort() + "/photos/" + photo);
            images.add(image);
        }
        return images;
    }

    private static Map<String, String> query(String query) {
        Map<String, String> values = new HashMap<>();
        if (query != null && !query.isEmpty()) {
            for (String pair : query.split("&")) {
                String[] kv = pair.split("=", 2);
                values.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
            }
        }
        return values;
    }

    @Override
    public void close() {
        if (server != null) server.stop(0);
    }
}
