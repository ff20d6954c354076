/*
 * Serves a local folder as a OneDrive root on the routes that CloudDriveStandIn shares, and
 * demands the client secret at the token endpoint.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for the Microsoft account sign-in and the OneDrive API (see CloudDriveStandIn):
 * GET /oauth20_authorize.srf, POST /oauth20_token.srf (with the client secret),
 * GET /v1.0/drive/{root|items/id}/children, GET /v1.0/drive/root/oneDrive.search(q='text') and
 * GET /v1.0/drive/items/{id}/content. The folder it is given is the drive's root.
 */
public class OneDriveStandIn extends CloudDriveStandIn {
    private final String clientSecret;

    public OneDriveStandIn(File root, String clientId, String clientSecret) {
        super(root, clientId, null);
        this.clientSecret = clientSecret;
    }

    @Override
    protected void route(HttpExchange ex, String path, Map<String, String> params) throws Exception {
        if (path.equals("/oauth20_authorize.srf")) authorize(ex, params);
        else if (path.equals("/oauth20_token.srf")) token(ex, params, clientSecret);
        else if (!authorized(ex)) return;
        else if (path.startsWith("/v1.0/drive/root/oneDrive.search(q='")) {
            String q = path.substring("/v1.0/drive/root/oneDrive.search(q='".length(), path.length() - 2);
            list(ex, search(root, q));
        } else if (path.endsWith("/children")) {
            String id = path.substring("/v1.0/drive/".length(), path.length() - "/children".length());
            File dir = file(id.replaceFirst("^items/", ""), "root");
            File[] children = dir == null ? null : dir.listFiles();
            list(ex, children == null ? new ArrayList<>() : List.of(children));
        } else if (path.startsWith("/v1.0/drive/items/") && path.endsWith("/content")) {
            File file = file(path.substring("/v1.0/drive/items/".length(), path.length() - "/content".length()), "root");
            content(ex, file, file == null ? "" : mimeType(file));
        } else send(ex, 404, "text/plain", new byte[0]);
    }

    private void list(HttpExchange ex, List<File> files) throws Exception {
        JSONArray value = new JSONArray();
        for (File f : files) {
            JSONObject item = new JSONObject().put("id", id(f, "root")).put("name", f.getName())
                    .put("lastModifiedDateTime", modified(f, "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'"));
            if (f.isDirectory()) item.put("folder", new JSONObject());
            else item.put("file", new JSONObject().put("mimeType", mimeType(f)));
            value.put(item);
        }
        // The list is never paged: no @odata.nextLink is sent, whereas OneDrive pages large
        // folders.
        json(ex, 200, new JSONObject().put("value", value));
    }
}
