/*
 * Serves a local folder as My Drive on the routes that CloudDriveStandIn shares.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for Google's sign-in and the Google Drive v3 API (see CloudDriveStandIn):
 * GET /o/oauth2/v2/auth, POST /token, GET /drive/v3/files?q= (the query forms
 * "'id' in parents", "sharedWithMe" and "name contains 'text'"), GET /drive/v3/files/{id}?alt=media.
 * The folder it is given is "root" of My Drive; nothing is shared with the user.
 */
public class GoogleDriveStandIn extends CloudDriveStandIn {
    private static final String FOLDER = "application/vnd.google-apps.folder";
    private static final Pattern QUOTED = Pattern.compile("'((?:[^'\\\\]|\\\\.)*)'");

    public GoogleDriveStandIn(File root, String clientId) {
        super(root, clientId, null);
    }

    @Override
    protected void route(HttpExchange ex, String path, Map<String, String> params) throws Exception {
        if (path.equals("/o/oauth2/v2/auth")) authorize(ex, params);
        else if (path.equals("/token")) token(ex, params, null);
        else if (!authorized(ex)) return;
        else if (path.equals("/drive/v3/files")) list(ex, params.getOrDefault("q", ""));
        else if (path.startsWith("/drive/v3/files/") && "media".equals(params.get("alt"))) {
            File file = file(path.substring("/drive/v3/files/".length()), "root");
            content(ex, file, file == null ? "" : mimeType(file));
        } else send(ex, 404, "text/plain", new byte[0]);
    }

    private void list(HttpExchange ex, String q) throws Exception {
        List<String> quoted = new ArrayList<>();
        for (Matcher m = QUOTED.matcher(q); m.find(); ) quoted.add(m.group(1).replaceAll("\\\\(.)", "$1"));
        List<File> found = new ArrayList<>();
        // Any other query returns an empty list, whereas Drive evaluates its whole query language;
        // no nextPageToken is ever sent.
        if (q.contains("name contains")) {
            found.addAll(search(root, quoted.get(quoted.size() - 1)));
        } else if (q.contains("in parents")) {
            File dir = file(quoted.get(quoted.size() - 1), "root");
            File[] children = dir == null ? null : dir.listFiles();
            if (children != null) found.addAll(List.of(children));
        }
        JSONArray files = new JSONArray();
        for (File f : found) {
            files.put(new JSONObject().put("id", id(f, "root")).put("name", f.getName())
                    .put("mimeType", f.isDirectory() ? FOLDER : mimeType(f))
                    .put("modifiedTime", modified(f, "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'")));
        }
        json(ex, 200, new JSONObject().put("files", files));
    }
}
