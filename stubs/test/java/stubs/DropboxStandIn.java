/*
 * The authorize and token paths are open to any caller. Every other path must first pass
 * authorized(), and an unknown path gets an empty 404.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for Dropbox's sign-in (code flow with a plain PKCE challenge) and its files API (see
 * CloudDriveStandIn): GET /oauth2/authorize, POST /oauth2/token, POST /2/files/list_folder (path
 * "" for the root or an id), POST /2/files/search_v2 and POST /2/files/download (the path in the
 * Dropbox-API-Arg header; the body is sent as application/octet-stream, as Dropbox does). The
 * folder it is given is the root.
 */
public class DropboxStandIn extends CloudDriveStandIn {
    public DropboxStandIn(File root, String clientId) {
        super(root, clientId, null);
    }

    @Override
    protected void route(HttpExchange ex, String path, Map<String, String> params) throws Exception {
        if (path.equals("/oauth2/authorize")) authorize(ex, params);
        else if (path.equals("/oauth2/token")) token(ex, params, null);
        else if (!authorized(ex)) return;
        else if (path.equals("/2/files/download")) {
            content(ex, file(new JSONObject(ex.getRequestHeaders().getFirst("Dropbox-API-Arg")).optString("path"), ""), "application/octet-stream");
        } else if (path.equals("/2/files/list_folder") || path.equals("/2/files/search_v2")) {
            JSONObject arg = new JSONObject(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            boolean search = path.endsWith("search_v2");
            List<File> found = new ArrayList<>();
            if (search) found.addAll(search(root, arg.optString("query")));
            else {
                File dir = file(arg.optString("path"), "");
                File[] children = dir == null ? null : dir.listFiles();
                if (children != null) found.addAll(List.of(children));
            }
            JSONArray entries = new JSONArray();
            for (File f : found) {
                // Entries have no path_lower or path_display, which Dropbox's own metadata
                // includes.
                JSONObject entry = new JSONObject().put(".tag", f.isDirectory() ? "folder" : "file").put("id", id(f, "")).put("name", f.getName());
                if (f.isFile()) entry.put("server_modified", modified(f, "yyyy-MM-dd'T'HH:mm:ss'Z'")).put("size", f.length());
                entries.put(search ? new JSONObject().put("metadata", new JSONObject().put(".tag", "metadata").put("metadata", entry)) : entry);
            }
            // Every answer is one whole page, with an empty cursor and has_more false. Dropbox
            // returns a real cursor and sets has_more when more entries remain.
            json(ex, 200, new JSONObject().put(search ? "matches" : "entries", entries).put("cursor", "").put("has_more", false));
        } else send(ex, 404, "text/plain", new byte[0]);
    }
}
