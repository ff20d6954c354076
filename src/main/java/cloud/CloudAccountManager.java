/*
 * Runs the OAuth authorization-code sign-in for one service. create picks the service's server
 * resource, endpoint paths and client resources; signIn opens the authorize page with a fresh
 * state; handleActivityResult checks that state and posts the code to the token endpoint, storing
 * the tokens under keys prefixed with the service name. isSignedIn only tests for an access token,
 * and CloudService reads server() and accessToken() again on every call.
 */
package cloud;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import androidx.fragment.app.Fragment;

import com.torrofen.printhand.R;

import java.io.IOException;

import app.diagnostics.AppLog;
import app.diagnostics.AppPreferences;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONObject;

/**
 * The account of one cloud service of the older cloud screen ("dropbox", "box" or "skydrive"):
 * sign-in in the browser (the service's authorize page comes back with a code, traded for tokens),
 * sign-out, and the service's calls (getService). The tokens are kept in the "CLOUD" preferences;
 * the service's address is the setting of its current picker (dropbox_server, box_server,
 * one_drive_server), else that string.
 */
public class CloudAccountManager {
    /**
     * Passed to startActivityForResult and matched in handleActivityResult to pick out the sign-in
     * answer.
     */
    public static final int REQUEST_SIGN_IN = 7301;

    final Context context;
    /**
     * Also the prefix of every preference key and the tail of the redirect uri.
     */
    final String service;
    private final int server;
    private final String authorizePath;
    private final String tokenPath;
    /**
     * String resource ids; clientSecret 0 means no client secret is sent.
     */
    private final int clientId;
    private final int clientSecret;
    private final int redirectScheme;

    private CloudAccountManager(Activity activity, String service, int server, String authorizePath, String tokenPath,
                                int clientId, int clientSecret, int redirectScheme) {
        this.context = activity.getApplicationContext();
        this.service = service;
        this.server = server;
        this.authorizePath = authorizePath;
        this.tokenPath = tokenPath;
        this.clientId = clientId;
        this.clientSecret = clientSecret;
        this.redirectScheme = redirectScheme;
    }

    public static CloudAccountManager create(String service, Activity activity) {
        // String.valueOf turns null into "null", so null and any unknown name fall to the default,
        // which builds a dropbox account whatever name was passed.
        switch (String.valueOf(service)) {
            case "box":
                return new CloudAccountManager(activity, service, R.string.box_server, "/api/oauth2/authorize", "/api/oauth2/token",
                        R.string.box_client_id, R.string.box_client_secret, R.string.box_redirect_scheme);
            case "skydrive":
                return new CloudAccountManager(activity, service, R.string.one_drive_server, "/oauth20_authorize.srf", "/oauth20_token.srf",
                        R.string.one_drive_client_id, R.string.one_drive_client_secret, R.string.one_drive_redirect_scheme);
            default:
                return new CloudAccountManager(activity, "dropbox", R.string.dropbox_server, "/oauth2/authorize", "/oauth2/token",
                        R.string.dropbox_client_id, 0, R.string.dropbox_redirect_scheme);
        }
    }

    String server() {
        // The preference key is the resource's entry name (such as dropbox_server) and its default
        // the resource's own string, so a saved setting overrides the built-in address.
        String name = context.getResources().getResourceEntryName(server);
        return AppPreferences.get(context).getString(name, context.getString(server));
    }

    private SharedPreferences prefs() {
        return context.getSharedPreferences("CLOUD", Context.MODE_PRIVATE);
    }

    String accessToken() {
        return prefs().getString(service + "_access_token", null);
    }

    private String redirectUri() {
        return context.getString(redirectScheme) + "://auth-" + service;
    }

    public boolean isSignedIn() {
        return accessToken() != null;
    }

    /** Opens the service's sign-in page; its answer comes back to the fragment's onActivityResult. */
    public void signIn(Fragment fragment) {
        // Kept under <service>_auth_state so handleActivityResult can compare it with the state
        // the page sends back.
        String state = AppPreferences.newAuthState(prefs(), service + "_auth_state");
        Uri page = Uri.parse(server() + authorizePath).buildUpon()
                .appendQueryParameter("client_id", context.getString(clientId))
                .appendQueryParameter("response_type", "code")
                .appendQueryParameter("redirect_uri", redirectUri())
                .appendQueryParameter("state", state).build();
        fragment.startActivityForResult(new Intent(Intent.ACTION_VIEW, page), REQUEST_SIGN_IN);
    }

    public void signOut() {
        // commit writes synchronously, so isSignedIn is false as soon as this returns.
        prefs().edit().remove(service + "_access_token").remove(service + "_refresh_token").commit();
    }

    /**
     * Trades the code the sign-in page came back with for tokens; the screen asks isSignedIn right
     * after, so the call (on its own thread) is waited for.
     */
    public void handleActivityResult(int requestCode, int resultCode, Intent data) {
        // Another request code, no data, no uri or no code parameter leaves code null and ends the
        // call.
        final String code = requestCode != REQUEST_SIGN_IN || data == null || data.getData() == null ? null : data.getData().getQueryParameter("code");
        // An answer whose state takeAuthState rejects is dropped before any server is contacted.
        if (code == null || !AppPreferences.takeAuthState(prefs(), service + "_auth_state", data.getData().getQueryParameter("state"))) {
            return;
        }
        // The token call is network work, which Android refuses on the main thread, hence a
        // separate thread even though the caller waits for it.
        Thread exchange = new Thread(() -> {
            FormBody.Builder form = new FormBody.Builder().add("grant_type", "authorization_code").add("code", code)
                    .add("client_id", context.getString(clientId)).add("redirect_uri", redirectUri());
            if (clientSecret != 0) {
                form.add("client_secret", context.getString(clientSecret));
            }
            try (Response response = new OkHttpClient().newCall(new Request.Builder().url(server() + tokenPath).post(form.build()).build()).execute()) {
                // A non-success reply stores nothing, leaving the account signed out.
                if (response.isSuccessful()) {
                    JSONObject tokens = new JSONObject(response.body().string());
                    // commit is synchronous, so the tokens are stored before join returns; a null
                    // refresh_token through putString removes that key.
                    prefs().edit().putString(service + "_access_token", tokens.getString("access_token"))
                            .putString(service + "_refresh_token", tokens.optString("refresh_token", null)).commit();
                }
            } catch (IOException | org.json.JSONException e) {
                AppLog.e(e);
            }
        });
        exchange.start();
        try {
            // Waits at most 30 s; a slower call lets this return while the thread goes on and may
            // store the tokens later, so isSignedIn can still read false here.
            exchange.join(30000);
        } catch (InterruptedException e) {
            // Restores the interrupt flag that catching cleared, so callers can still see it.
            Thread.currentThread().interrupt();
        }
    }

    public CloudService getService() {
        // Each call makes a new CloudService with its own HTTP client and its current folder back
        // at the top.
        return new CloudService(this);
    }
}
