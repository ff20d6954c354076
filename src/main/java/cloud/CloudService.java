/*
 * Puts the three services' REST calls behind one listing and one download method, choosing the URL
 * shape by the account's service name on every call. listFiles runs list on a worker thread and
 * replays the outcome on the main looper; list goes through call, which adds the bearer token and
 * turns HTTP errors into exceptions, and maps each item to a CloudFile with its path.
 * currentFolder is plain state kept for the screen.
 */
package cloud;

import android.os.Handler;
import android.os.Looper;

import com.torrofen.cloudapi.exception.CloudAuthException;
import com.torrofen.cloudapi.exception.CloudException;
import com.torrofen.printhand.R;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import cloudlistener.CloudListener;
import cloudlistener.CloudRequest;
import cloudlistener.CloudResult;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The calls of a signed-in cloud account (see CloudAccountManager): a folder's entries, a file's
 * bytes, through the service's API (Dropbox v2, Box 2.0, OneDrive v1.0), and the folder the screen
 * shows.
 */
public class CloudService {
    private final CloudAccountManager account;
    /**
     * One client shared by every call of this instance.
     */
    private final OkHttpClient client = new OkHttpClient();
    private final Handler ui = new Handler(Looper.getMainLooper());
    private CloudFile currentFolder;

    CloudService(CloudAccountManager account) {
        this.account = account;
        // The top folder's id differs by service; its path is "/" for all three.
        String root = account.service.equals("box") ? "0" : account.service.equals("skydrive") ? "root" : "";
        currentFolder = new CloudFile(root, "", CloudFile.Type.FOLDER, "/");
    }

    public CloudFile getCurrentFolder() {
        return currentFolder;
    }

    public void setCurrentFolder(CloudFile folder) {
        currentFolder = folder;
    }

    public String getName() {
        int title = account.service.equals("box") ? R.string.box : account.service.equals("skydrive") ? R.string.one_drive : R.string.dropbox;
        return account.context.getString(title);
    }

    /** Forgets the account's tokens: the next listing asks to sign in. */
    public void resetAuth() {
        account.signOut();
    }

    /** Lists the folder on its own thread; the listener hears each entry and the end on the UI thread. */
    public void listFiles(final CloudFile folder, final CloudListener listener) {
        // The HTTP call blocks, so it runs off the main thread; only the callbacks go back to it.
        new Thread(() -> {
            try {
                List<CloudFile> entries = list(folder);
                // All entries and OK go out in one posted task, so the listener never sees part of
                // a list followed by an error.
                ui.post(() -> {
                    for (CloudFile entry : entries) {
                        listener.onItem(entry);
                    }
                    listener.onComplete(CloudResult.OK);
                });
            } catch (CloudException e) {
                // A CloudAuthException lands here too, being a CloudException, so the listener can
                // test the type to ask for sign-in.
                ui.post(() -> {
                    listener.onError(new CloudRequest(folder), e);
                    listener.onComplete(CloudResult.ERROR);
                });
            }
        }).start();
    }

    private List<CloudFile> list(CloudFile folder) throws CloudException {
        // Ensures one slash between parent and name: "/" stays "/", "/Docs" becomes "/Docs/".
        String parent = folder.getPath().endsWith("/") ? folder.getPath() : folder.getPath() + "/";
        List<CloudFile> entries = new ArrayList<CloudFile>();
        try {
            JSONArray items;
            if (account.service.equals("box")) {
                // Box and OneDrive list with GET on the folder id, Dropbox POSTs a JSON body with
                // the id as path; each reply keeps its items under a different key.
                items = call(new Request.Builder().url(account.server() + "/2.0/folders/" + folder.getFileId() + "/items")).getJSONArray("entries");
            } else if (account.service.equals("skydrive")) {
                items = call(new Request.Builder().url(account.server() + "/v1.0/drive/items/" + folder.getFileId() + "/children")).getJSONArray("value");
            } else {
                items = call(new Request.Builder().url(account.server() + "/2/files/list_folder")
                        .post(RequestBody.create(new JSONObject().put("path", folder.getFileId()).toString(), MediaType.get("application/json"))))
                        .getJSONArray("entries");
            }
            for (int i = 0; i < items.length(); i++) {
                JSONObject item = items.getJSONObject(i);
                // The folder marker differs by service: ".tag" for Dropbox, "type" for Box (read
                // when ".tag" is absent), a "folder" object for OneDrive; anything else is a FILE.
                boolean isFolder = "folder".equals(item.optString(".tag", item.optString("type"))) || item.has("folder");
                entries.add(new CloudFile(item.getString("id"), item.getString("name"), isFolder ? CloudFile.Type.FOLDER : CloudFile.Type.FILE,
                        parent + item.getString("name")));
            }
        } catch (IOException | org.json.JSONException e) {
            // IO and JSON failures become CloudException so listFiles has one type to catch, with
            // the original kept as cause.
            throw new CloudException(e.getMessage(), e);
        }
        return entries;
    }

    private JSONObject call(Request.Builder request) throws IOException, CloudException, org.json.JSONException {
        try (Response response = client.newCall(request.header("Authorization", "Bearer " + account.accessToken()).build()).execute()) {
            // 401 is singled out so a refused token can be told apart from other failures.
            if (response.code() == 401) {
                throw new CloudAuthException(response.message());
            }
            if (!response.isSuccessful()) {
                throw new IOException(response.code() + " " + response.message());
            }
            return new JSONObject(response.body().string());
        }
    }

    /** Saves the file's bytes into the file given. */
    public void download(CloudFile file, File into) throws IOException {
        Request.Builder request;
        if (account.service.equals("box")) {
            request = new Request.Builder().url(account.server() + "/2.0/files/" + file.getFileId() + "/content");
        } else if (account.service.equals("skydrive")) {
            request = new Request.Builder().url(account.server() + "/v1.0/drive/items/" + file.getFileId() + "/content");
        } else {
            // Dropbox takes the file path in the Dropbox-API-Arg header and a POST with an empty
            // body.
            request = new Request.Builder().url(account.server() + "/2/files/download")
                    .header("Dropbox-API-Arg", new JSONObject(java.util.Map.of("path", file.getFileId())).toString())
                    .post(RequestBody.create(new byte[0]));
        }
        // Unlike call, a 401 here surfaces as a plain IOException.
        try (Response response = client.newCall(request.header("Authorization", "Bearer " + account.accessToken()).build()).execute()) {
            if (!response.isSuccessful()) {
                throw new IOException(response.code() + " " + response.message());
            }
            // The whole body is held in memory, then written; Files.write creates the file or
            // truncates an existing one.
            Files.write(into.toPath(), response.body().bytes());
        }
    }
}
