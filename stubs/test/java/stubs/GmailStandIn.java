/*
 * Plays Google's sign-in and the Gmail API over loopback HTTP from labels and mails held in
 * memory. The sign-in and token handlers share the code and token sets with the API handler under
 * the instance lock. Add labels and mails and call start before url or any request. Unlike Google,
 * it checks no client id, secret or redirect address, and it never pages a list.
 */
package stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.Closeable;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Stand-in for Google's sign-in and the Gmail API (neither is to be had here): HTTP on loopback.
 * GET /o/oauth2/auth is the plain sign-in: it sends the browser straight back to the redirect_uri
 * with a new code and the state it was sent. POST /token gives an access and a refresh token for a code it issued, and a new
 * access token for a refresh token it issued. /gmail/v1/users/me/ answers labels, thread lists,
 * threads, messages (full, metadata or raw) and attachments from the labels and mails it is given,
 * to a known access token only (401 otherwise).
 */
public class GmailStandIn implements Closeable {
    /** One mail: its text, labels and attachments; ids are given in order (m1, m2 ...). */
    public class Mail {
        final String id = "m" + (mails.size() + 1);
        final String threadId;
        final String subject;
        final String from;
        final long date;
        final String text;
        final List<String> labelIds;
        final List<String[]> attachments = new ArrayList<>();

        Mail(String threadId, String subject, String from, long date, String text, String[] labelIds) {
            this.threadId = threadId;
            this.subject = subject;
            this.from = from;
            this.date = date;
            this.text = text;
            this.labelIds = Arrays.asList(labelIds);
        }

        public Mail attach(String name, String mimeType, byte[] data) {
            attachments.add(new String[]{name, mimeType, Base64.getEncoder().encodeToString(data)});
            return this;
        }
    }

    private final Map<String, String> labels = new LinkedHashMap<>();
    private final List<Mail> mails = new ArrayList<>();
    private final Set<String> codes = new HashSet<>();
    private final Set<String> refreshTokens = new HashSet<>();
    private final Set<String> accessTokens = new HashSet<>();
    private HttpServer server;

    public GmailStandIn label(String id, String name) {
        labels.put(id, name);
        return this;
    }

    public synchronized Mail mail(String threadId, String subject, String from, long date, String text, String... labelIds) {
        Mail mail = new Mail(threadId, subject, from, date, text, labelIds);
        mails.add(mail);
        return mail;
    }

    /** Starts on any free port. */
    public GmailStandIn start() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/o/oauth2/auth", ex -> {
            Map<String, String> q = query(ex.getRequestURI().getRawQuery());
            String code = UUID.randomUUID().toString();
            synchronized (this) {
                codes.add(code);
            }
            ex.getResponseHeaders().set("Location", q.get("redirect_uri") + "?code=" + code
                    + (q.containsKey("state") ? "&state=" + URLEncoder.encode(q.get("state"), StandardCharsets.UTF_8) : ""));
            ex.sendResponseHeaders(302, -1);
            ex.close();
        });
        server.createContext("/token", ex -> {
            Map<String, String> form = query(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            JsonObject tokens = new JsonObject();
            synchronized (this) {
                // A code is good once and any client may redeem it, whereas Google also demands
                // the client id, secret and redirect address that the code was issued for.
                boolean byCode = "authorization_code".equals(form.get("grant_type")) && codes.remove(form.get("code"));
                if (byCode || "refresh_token".equals(form.get("grant_type")) && refreshTokens.contains(form.get("refresh_token"))) {
                    String access = UUID.randomUUID().toString();
                    accessTokens.add(access);
                    tokens.addProperty("access_token", access);
                    tokens.addProperty("token_type", "Bearer");
                    // The lifetime is fixed, yet a token here stays good until expireAccessTokens,
                    // whereas Google refuses it after that many seconds.
                    tokens.addProperty("expires_in", 3600);
                    if (byCode) {
                        String refresh = UUID.randomUUID().toString();
                        refreshTokens.add(refresh);
                        tokens.addProperty("refresh_token", refresh);
                    }
                } else {
                    tokens.addProperty("error", "invalid_grant");
                    answer(ex, 400, tokens);
                    return;
                }
            }
            answer(ex, 200, tokens);
        });
        server.createContext("/gmail/v1/users/me/", this::api);
        server.start();
        return this;
    }

    /** The root address the app's Gmail client takes. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    /** Refuses every access token given so far (a refresh token still gets a new one). */
    public synchronized void expireAccessTokens() {
        accessTokens.clear();
    }

    /** What a browser does with the sign-in address: returns where the stand-in sends it back to. */
    public static String browse(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setInstanceFollowRedirects(false);
        String location = connection.getHeaderField("Location");
        connection.disconnect();
        return location;
    }

    private synchronized void api(HttpExchange ex) throws IOException {
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        if (auth == null || !accessTokens.contains(auth.replace("Bearer ", ""))) {
            JsonObject error = new JsonObject();
            error.addProperty("code", 401);
            error.addProperty("message", "Invalid Credentials");
            JsonObject body = new JsonObject();
            body.add("error", error);
            answer(ex, 401, body);
            return;
        }
        String[] path = ex.getRequestURI().getPath().substring("/gmail/v1/users/me/".length()).split("/");
        Map<String, String> q = query(ex.getRequestURI().getRawQuery());
        JsonObject body = new JsonObject();
        if (path[0].equals("labels")) {
            JsonArray list = new JsonArray();
            for (Map.Entry<String, String> label : labels.entrySet()) {
                JsonObject item = new JsonObject();
                item.addProperty("id", label.getKey());
                item.addProperty("name", label.getValue());
                list.add(item);
            }
            body.add("labels", list);
        } else if (path[0].equals("threads") && path.length == 1) {
            List<String> wanted = ex.getRequestURI().getRawQuery() == null ? new ArrayList<>() : all(ex.getRequestURI().getRawQuery(), "labelIds");
            List<Mail> newest = new ArrayList<>(mails);
            newest.sort((a, b) -> Long.compare(b.date, a.date));
            List<String> threads = new ArrayList<>();
            for (Mail mail : newest) {
                if (mail.labelIds.containsAll(wanted) && !threads.contains(mail.threadId)) {
                    threads.add(mail.threadId);
                }
            }
            JsonArray list = new JsonArray();
            // There is one page only: pageToken and q are ignored and no nextPageToken is sent,
            // whereas Gmail pages past maxResults.
            for (String id : threads.subList(0, Math.min(threads.size(), Integer.parseInt(q.getOrDefault("maxResults", "100"))))) {
                JsonObject item = new JsonObject();
                item.addProperty("id", id);
                list.add(item);
            }
            if (list.size() > 0) {
                body.add("threads", list);
            }
        } else if (path[0].equals("threads")) {
            JsonArray list = new JsonArray();
            for (Mail mail : mails) {
                if (mail.threadId.equals(path[1])) {
                    list.add(message(mail, !"metadata".equals(q.get("format"))));
                }
            }
            // An unknown thread id still gets 200 with an empty message list, whereas Gmail
            // answers 404.
            body.addProperty("id", path[1]);
            body.add("messages", list);
        } else if (path[0].equals("messages") && path.length == 2) {
            // An unknown message id throws out of the handler, so no JSON error comes back,
            // whereas Gmail answers 404.
            Mail mail = find(path[1]);
            // messages.get ignores format=metadata and format=minimal and always returns the full
            // payload, whereas Gmail drops the bodies for those formats.
            body = message(mail, true);
            if ("raw".equals(q.get("format"))) {
                body.remove("payload");
                body.addProperty("raw", Base64.getUrlEncoder().encodeToString(raw(mail).getBytes(StandardCharsets.UTF_8)));
            }
        } else if (path[0].equals("messages") && path[2].equals("attachments")) {
            String[] attachment = find(path[1]).attachments.get(Integer.parseInt(path[3].substring(1)));
            byte[] data = Base64.getDecoder().decode(attachment[2]);
            body.addProperty("size", data.length);
            body.addProperty("data", Base64.getUrlEncoder().encodeToString(data));
        }
        // Any path not matched above gets 200 with an empty object, whereas Gmail answers 404.
        answer(ex, 200, body);
    }

    private Mail find(String id) {
        for (Mail mail : mails) {
            if (mail.id.equals(id)) {
                return mail;
            }
        }
        throw new IllegalArgumentException(id);
    }

    private static String date(long time) {
        return new SimpleDateFormat("EEE, d MMM yyyy HH:mm:ss Z", Locale.US).format(new Date(time));
    }

    private static JsonObject header(String name, String value) {
        JsonObject header = new JsonObject();
        header.addProperty("name", name);
        header.addProperty("value", value);
        return header;
    }

    private static JsonObject part(String mimeType, String filename, JsonArray headers, String key, String value, int size) {
        JsonObject part = new JsonObject();
        part.addProperty("mimeType", mimeType);
        part.addProperty("filename", filename);
        part.add("headers", headers);
        JsonObject body = new JsonObject();
        body.addProperty("size", size);
        if (key != null) {
            body.addProperty(key, value);
        }
        part.add("body", body);
        return part;
    }

    /** The message with its headers, and (full) the text and attachment parts. */
    private JsonObject message(Mail mail, boolean full) {
        JsonObject message = new JsonObject();
        message.addProperty("id", mail.id);
        message.addProperty("threadId", mail.threadId);
        JsonArray labelIds = new JsonArray();
        mail.labelIds.forEach(labelIds::add);
        message.add("labelIds", labelIds);
        message.addProperty("snippet", mail.text.length() > 40 ? mail.text.substring(0, 40) : mail.text);
        message.addProperty("internalDate", String.valueOf(mail.date));
        JsonArray headers = new JsonArray();
        headers.add(header("From", mail.from));
        // The To header is fixed for every mail and is not taken from the mail.
        headers.add(header("To", "me@example.com"));
        headers.add(header("Subject", mail.subject));
        headers.add(header("Date", date(mail.date)));
        byte[] text = mail.text.getBytes(StandardCharsets.UTF_8);
        String textData = Base64.getUrlEncoder().encodeToString(text);
        JsonObject payload;
        if (mail.attachments.isEmpty()) {
            payload = part("text/plain", "", headers, full ? "data" : null, textData, text.length);
        } else {
            payload = part("multipart/mixed", "", headers, null, null, 0);
            JsonArray parts = new JsonArray();
            parts.add(part("text/plain", "", new JsonArray(), full ? "data" : null, textData, text.length));
            for (int i = 0; i < mail.attachments.size(); i++) {
                String[] a = mail.attachments.get(i);
                parts.add(part(a[1], a[0], new JsonArray(), "attachmentId", "a" + i, Base64.getDecoder().decode(a[2]).length));
            }
            payload.add("parts", parts);
        }
        message.add("payload", payload);
        return message;
    }

    /** The message as sent (RFC 822). */
    private static String raw(Mail mail) {
        StringBuilder raw = new StringBuilder("From: " + mail.from + "\r\nTo: me@example.com\r\nSubject: " + mail.subject
                + "\r\nDate: " + date(mail.date) + "\r\nMIME-Version: 1.0\r\n");
        String text = "Content-Type: text/plain; charset=UTF-8\r\n\r\n" + mail.text.replace("\n", "\r\n") + "\r\n";
        if (mail.attachments.isEmpty()) {
            return raw + text;
        }
        raw.append("Content-Type: multipart/mixed; boundary=\"b0\"\r\n\r\n--b0\r\n").append(text);
        for (String[] a : mail.attachments) {
            raw.append("--b0\r\nContent-Type: ").append(a[1]).append("; name=\"").append(a[0])
                    .append("\"\r\nContent-Transfer-Encoding: base64\r\n\r\n").append(a[2]).append("\r\n");
        }
        return raw.append("--b0--\r\n").toString();
    }

    private static Map<String, String> query(String query) {
        Map<String, String> values = new HashMap<>();
        if (query != null) {
            for (String pair : query.split("&")) {
                String[] kv = pair.split("=", 2);
                values.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
            }
        }
        return values;
    }

    private static List<String> all(String query, String name) {
        List<String> values = new ArrayList<>();
        for (String pair : query.split("&")) {
            if (pair.startsWith(name + "=")) {
                values.add(URLDecoder.decode(pair.substring(name.length() + 1), StandardCharsets.UTF_8));
            }
        }
        return values;
    }

    private static void answer(HttpExchange ex, int status, JsonObject json) throws IOException {
        byte[] bytes = json.toString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    @Override
    public void close() {
        if (server != null) {
            server.stop(0);
        }
    }
}
