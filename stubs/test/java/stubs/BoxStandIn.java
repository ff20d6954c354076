package stubs;

import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for Box's sign-in and its content API (see CloudDriveStandIn):
 * GET /api/oauth2/authorize (redirects to the client's registered redirect URI),
 * POST /api/oauth2/token (with the client secret), GET /2.0/folders/{id}/items,
 * GET /2.0/search?query= and GET /2.0/files/{id}/content. The folder it is given is folder "0".
 */
public class BoxStandIn extends CloudDriveStandIn {
    private final String clientSecret;

    public BoxStandIn(File root, String clientId, String clientSecret, String redirectUri) {
        super(root, clientId, redirectUri);
        this.clientSecret = clientSecret;
    }

    @Override
    protected void route(HttpExchange ex, String path, Map<String, String> params) throws Exception {
        if (path.equals("/api/oauth2/authorize")) authorize(ex, params);
        else if (path.equals("/api/oauth2/token")) token(ex, params, clientSecret);
        else if (!authorized(ex)) return;
        else if (path.equals("/2.0/search")) list(ex, search(root, params.getOrDefault("query", "")));
        else if (path.startsWith("/2.0/folders/") && path.endsWith("/items")) {
            File dir = file(path.substring("/2.0/folders/".length(), path.length() - "/items".length()), "0");
            File[] children = dir == null ? null : dir.listFiles();
            list(ex, children == null ? new ArrayList<>() : List.of(children));
        } else if (path.startsWith("/2.0/files/") && path.endsWith("/content")) {
            File file = file(path.substring("/2.0/files/".length(), path.length() - "/content".length()), "0");
            content(ex, file, file == null ? "" : mimeType(file));
        } else send(ex, 404, "text/plain", new byte[0]);
    }

    private void list(HttpExchange ex, List<File> files) throws Exception {
        JSONArray entries = new JSONArray();
        for (File f : files) {
            String name = f.getName();
            JSONObject entry = new JSONObject().put("type", f.isDirectory() ? "folder" : "file").put("id", id(f, "0")).put("name", name)
                    .put("modified_at", modified(f, "yyyy-MM-dd'T'HH:mm:ssZ"));
            if (f.isFile()) entry.put("extension", name.contains(".") ? name.substring(name.lastIndexOf('.') + 1) : "");
            entries.put(entry);
        }
        // Any offset or limit asked for is ignored and all items come back in one page, unlike
        // Box, which pages them.
        json(ex, 200, new JSONObject().put("entries", entries).put("total_count", files.size()).put("offset", 0).put("limit", 1000));
    }
}
