package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;

import org.json.JSONObject;

/**
 * Shared part of the cloud drive stand-ins (Google Drive, OneDrive, Dropbox, Box; no such services
 * here): an HTTP server on loopback (any free port) that serves the files and folders under a folder
 * it is given, and a plain OAuth sign-in. The authorize call answers with a redirect to the
 * client's redirect URI carrying a new code; the token call trades a code it handed out (or a
 * refresh token) for tokens; every API call must carry the access token it handed out. Each
 * service's stand-in maps its own API's calls onto these.
 */
public abstract class CloudDriveStandIn implements Closeable {
    /** The HTTP exchange of one call, with its query (or form) parameters. */
    protected interface Route {
        void handle(HttpExchange ex, Map<String, String> params) throws Exception;
    }

    protected final File root;
    private final String clientId;
    private final String redirectUri;
    private final Map<String, String> codes = new HashMap<>();
    private final List<String> accessTokens = new ArrayList<>();
    private final List<String> refreshTokens = new ArrayList<>();
    private final Map<String, File> ids = new HashMap<>();
    private HttpServer server;

    /**
     * Serves the files under root to the client with that id; redirectUri is the client's
     * registered redirect, used when the authorize call names none.
     */
    protected CloudDriveStandIn(File root, String clientId, String redirectUri) {
        this.root = root;
        this.clientId = clientId;
        this.redirectUri = redirectUri;
    }

    /** Starts listening and returns the base address (http://127.0.0.1:port). */
    public String start() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", ex -> {
            try {
                Map<String, String> params = parse(ex.getRequestURI().getRawQuery());
                if ("POST".equals(ex.getRequestMethod()) && String.valueOf(ex.getRequestHeaders().getFirst("Content-Type")).startsWith("application/x-www-form-urlencoded")) {
                    params.putAll(parse(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
                }
                route(ex, ex.getRequestURI().getPath(), params);
            } catch (Exception e) {
                send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
            }
        });
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** Answers one call to path; unknown calls get 404. */
    protected abstract void route(HttpExchange ex, String path, Map<String, String> params) throws Exception;

    /** Authorize: checks the client and redirects with a new code (the PKCE challenge kept with it, as S256 when it came plain) and the state it was sent. */
    protected void authorize(HttpExchange ex, Map<String, String> params) throws IOException {
        // This answers at once with the redirect, showing no sign-in or consent page and ignoring
        // scope and response_type, which real OAuth 2.0 authorization endpoints check before they
        // issue a code.
        if (!clientId.equals(params.get("client_id"))) {
            send(ex, 400, "text/plain", "unknown client".getBytes(StandardCharsets.UTF_8));
            return;
        }
        String code = UUID.randomUUID().toString();
        synchronized (this) {
            String challenge = params.get("code_challenge");
            codes.put(code, challenge == null ? "null" : "S256".equals(params.get("code_challenge_method")) ? challenge : s256(challenge));
        }
        // A redirect_uri named in the call is used as given, not matched against the registered
        // one as OAuth 2.0 providers require.
        String target = params.getOrDefault("redirect_uri", redirectUri);
        ex.getResponseHeaders().set("Location", target + (target.contains("?") ? "&" : "?") + "code=" + URLEncoder.encode(code, "UTF-8")
                + (params.containsKey("state") ? "&state=" + URLEncoder.encode(params.get("state"), "UTF-8") : ""));
        send(ex, 302, "text/plain", new byte[0]);
    }

    /** Token: trades a code (and its PKCE verifier, if a challenge came) or a refresh token for tokens. */
    protected void token(HttpExchange ex, Map<String, String> params, String clientSecret) throws Exception {
        boolean known;
        synchronized (this) {
            if ("authorization_code".equals(params.get("grant_type"))) {
                // The code is not checked against the client or redirect_uri it was issued for,
                // which RFC 6749 requires of the token endpoint.
                String challenge = codes.remove(params.get("code"));
                known = challenge != null && ("null".equals(challenge) || challenge.equals(s256(String.valueOf(params.get("code_verifier")))));
            } else {
                known = refreshTokens.contains(params.get("refresh_token"));
            }
        }
        if (!known || !clientId.equals(params.get("client_id")) || (clientSecret != null && !clientSecret.equals(params.get("client_secret")))) {
            // A wrong client or secret also answers invalid_grant here, where RFC 6749 gives
            // invalid_client.
            json(ex, 400, new JSONObject().put("error", "invalid_grant"));
            return;
        }
        String access = UUID.randomUUID().toString();
        String refresh = UUID.randomUUID().toString();
        synchronized (this) {
            accessTokens.add(access);
            refreshTokens.add(refresh);
        }
        // Access tokens here never expire, although expires_in reports 3600 seconds.
        json(ex, 200, new JSONObject().put("access_token", access).put("refresh_token", refresh).put("token_type", "bearer").put("expires_in", 3600));
    }

    /** The S256 PKCE challenge of a verifier: its SHA-256 hash, base64url without padding. */
    private static String s256(String verifier) {
        try {
            return Base64.getUrlEncoder().withoutPadding().encodeToString(MessageDigest.getInstance("SHA-256").digest(verifier.getBytes(StandardCharsets.US_ASCII)));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /** True when the call carries an access token handed out here; else answers 401. */
    protected boolean authorized(HttpExchange ex) throws IOException {
        String header = String.valueOf(ex.getRequestHeaders().getFirst("Authorization"));
        synchronized (this) {
            if (header.startsWith("Bearer ") && accessTokens.contains(header.substring(7))) return true;
        }
        send(ex, 401, "text/plain", new byte[0]);
        return false;
    }

    /** The id of a file or folder under root (the root's is rootId). */
    protected synchronized String id(File file, String rootId) {
        if (file.equals(root)) return rootId;
        String id = "id" + Integer.toHexString(root.toPath().relativize(file.toPath()).toString().hashCode());
        ids.put(id, file);
        return id;
    }

    /** The file or folder of an id handed out by id(), or root for rootId; null when unknown. */
    protected synchronized File file(String id, String rootId) {
        return rootId.equals(id) ? root : ids.get(id);
    }

    /** The files (not folders) under dir, at any depth, whose names contain query (any case). */
    protected List<File> search(File dir, String query) {
        List<File> found = new ArrayList<>();
        File[] children = dir.listFiles();
        if (children != null) {
            for (File child : children) {
                if (child.isDirectory()) found.addAll(search(child, query));
                else if (child.getName().toLowerCase(Locale.ROOT).contains(query.toLowerCase(Locale.ROOT))) found.add(child);
            }
        }
        return found;
    }

    protected static String mimeType(File file) {
        String type = URLConnection.guessContentTypeFromName(file.getName());
        return type != null ? type : "application/octet-stream";
    }

    /** The file's modification time in the given pattern, in UTC. */
    protected static String modified(File file, String pattern) {
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(file.lastModified());
    }

    /** Sends a file's bytes with the given type, or 404 when it is gone. */
    protected static void content(HttpExchange ex, File file, String type) throws IOException {
        if (file == null || !file.isFile()) send(ex, 404, "text/plain", new byte[0]);
        else send(ex, 200, type, Files.readAllBytes(file.toPath()));
    }

    protected static void json(HttpExchange ex, int status, JSONObject body) throws IOException {
        send(ex, status, "application/json", body.toString().getBytes(StandardCharsets.UTF_8));
    }

    protected static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    private static Map<String, String> parse(String query) {
        Map<String, String> params = new HashMap<>();
        if (query != null) {
            for (String pair : query.split("&")) {
                int eq = pair.indexOf('=');
                if (pair.isEmpty()) continue;
                params.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8),
                        eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return params;
    }

    @Override
    public void close() {
        if (server != null) server.stop(0);
    }
}
