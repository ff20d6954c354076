/*
 * Tokens live only in this instance's sets, and route is synchronized, so requests are handled one
 * at a time. Every path except the two authorization posts needs a known access token, and a
 * failed check answers 401 with an empty body.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the SugarSync API (no such service here; see CloudDriveStandIn): POST
 * /app-authorization trades the account's user name and password for a refresh token (its
 * Location), POST /authorization a refresh token for an access token (Location) with its
 * expiration; with that token in the Authorization header, GET /user names the Magic Briefcase
 * (the folder it is given), GET /folder/{id}/contents lists a folder and GET /file/{id}/data sends
 * a file.
 */
public class SugarSyncStandIn extends CloudDriveStandIn {
    private final String username;
    private final String password;
    private final Set<String> refreshTokens = new HashSet<>();
    private final Set<String> accessTokens = new HashSet<>();
    private String base;

    public SugarSyncStandIn(File root, String username, String password) {
        super(root, "sugarsync", null);
        this.username = username;
        this.password = password;
    }

    @Override
    public String start() throws IOException {
        base = super.start();
        return base;
    }

    @Override
    protected synchronized void route(HttpExchange ex, String path, Map<String, String> params) throws Exception {
        if (path.equals("/app-authorization")) {
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            // Only the user name and password are checked, and the rest of the body is ignored,
            // whereas the real service also requires the application's access keys.
            if (!username.equals(element(body, "username")) || !password.equals(element(body, "password"))) {
                send(ex, 401, "text/plain", new byte[0]);
                return;
            }
            String refresh = base + "/app-authorization/" + UUID.randomUUID();
            refreshTokens.add(refresh);
            ex.getResponseHeaders().set("Location", refresh);
            send(ex, 201, "application/xml", new byte[0]);
        } else if (path.equals("/authorization")) {
            if (!refreshTokens.contains(element(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), "refreshToken"))) {
                send(ex, 401, "text/plain", new byte[0]);
                return;
            }
            String access = base + "/authorization/" + UUID.randomUUID();
            accessTokens.add(access);
            ex.getResponseHeaders().set("Location", access);
            // The expiration is only reported: an access token stays valid for this instance's
            // whole life, unlike the real service, which refuses expired tokens.
            String expiration = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.US).format(System.currentTimeMillis() + 3_600_000);
            xml(ex, 201, "<authorization><expiration>" + expiration + "</expiration><user>" + base + "/user</user></authorization>");
        } else if (!accessTokens.contains(ex.getRequestHeaders().getFirst("Authorization"))) {
            send(ex, 401, "text/plain", new byte[0]);
        } else if (path.equals("/user")) {
            xml(ex, 200, "<user><username>" + username + "</username><magicBriefcase>" + base + "/folder/root</magicBriefcase></user>");
        } else if (path.startsWith("/folder/") && path.endsWith("/contents")) {
            File dir = file(path.substring(8, path.length() - 9), "root");
            StringBuilder xml = new StringBuilder("<collectionContents>");
            File[] children = dir == null ? new File[0] : dir.listFiles();
            java.util.Arrays.sort(children);
            for (File child : children) {
                String id = id(child, "root");
                xml.append(child.isDirectory()
                        ? "<collection type=\"folder\"><displayName>" + child.getName() + "</displayName><ref>" + base + "/folder/" + id + "</ref></collection>"
                        : "<file><displayName>" + child.getName() + "</displayName><ref>" + base + "/file/" + id + "</ref><mediaType>" + mimeType(child) + "</mediaType></file>");
            }
            xml(ex, 200, xml.append("</collectionContents>").toString());
        } else if (path.startsWith("/file/") && path.endsWith("/data")) {
            File file = file(path.substring(6, path.length() - 5), "root");
            content(ex, file, file == null ? "" : mimeType(file));
        } else {
            send(ex, 404, "text/plain", new byte[0]);
        }
    }

    private static String element(String xml, String name) {
        Matcher m = Pattern.compile("<" + name + ">([^<]*)</" + name + ">").matcher(xml);
        return m.find() ? m.group(1).replace("&amp;", "&").replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&#39;", "'") : null;
    }

    private static void xml(HttpExchange ex, int status, String body) throws IOException {
        send(ex, status, "application/xml", ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + body).getBytes(StandardCharsets.UTF_8));
    }
}
