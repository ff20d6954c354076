/*
 * Runs a Google OAuth 2 authorization-code sign-in. startSignIn saves a fresh state value in the
 * app's preferences and opens the authorization page in a browser. handleSignInResult checks the
 * returned state, then exchanges the code for tokens on a new thread and hands them to the
 * callback. refreshAccessToken later trades a stored refresh token for a new access token. Every
 * endpoint and the client id are read through address(), so the same override rule applies to all
 * of them.
 */
package helpers;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.util.Pair;

import androidx.fragment.app.Fragment;

import com.google.api.client.auth.oauth2.AuthorizationCodeRequestUrl;
import com.google.api.client.auth.oauth2.AuthorizationCodeTokenRequest;
import com.google.api.client.auth.oauth2.RefreshTokenRequest;
import com.google.api.client.auth.oauth2.TokenResponse;
import com.google.api.client.http.GenericUrl;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.gson.GsonFactory;
import com.torrofen.printhand.R;

import java.io.IOException;
import java.util.Collections;

import app.diagnostics.AppLog;
import app.diagnostics.AppPreferences;

/**
 * Google sign-in for the Google screens: the authorization page opens in the browser, which comes
 * back to the app with a code on the redirect address; the code is exchanged for an access and a
 * refresh token at the token address. The addresses and the client id are string resources; a
 * setting of the same name as the resource takes its place.
 */
public class GoogleAuthHelper {

    /**
     * Both startSignIn overloads use this request code, and handleSignInResult ignores results
     * that carry any other code.
     */
    public static final int REQUEST_SIGN_IN = 14391;

    private static final String STATE_KEY = "google_auth_state";

    public interface SignInCallback {
        /** Gets (access token, refresh token), or null when the sign-in failed. */
        void onResult(Pair pair);
    }

    public static void startSignIn(Fragment fragment, String scope) {
        fragment.startActivityForResult(signInIntent(fragment.requireContext(), scope), REQUEST_SIGN_IN);
    }

    public static void startSignIn(Activity activity, String scope) {
        activity.startActivityForResult(signInIntent(activity, scope), REQUEST_SIGN_IN);
    }

    private static Intent signInIntent(Context context, String scope) {
        // The state is stored under STATE_KEY before the browser opens, so the redirect can later
        // be matched against it by takeAuthState.
        String state = AppPreferences.newAuthState(AppPreferences.get(context), STATE_KEY);
        String url = new AuthorizationCodeRequestUrl(address(context, R.string.google_auth_url), address(context, R.string.google_client_id))
                .setScopes(Collections.singletonList(scope))
                .setRedirectUri(redirectUri(context))
                .setState(state)
                .build();
        return new Intent(Intent.ACTION_VIEW, Uri.parse(url));
    }

    /**
     * Takes the redirect that ends the sign-in. A result without data (the browser going back)
     * is not an answer; a redirect without a code is a refused sign-in. The callback runs on the
     * thread that asked for the tokens.
     */
    public static void handleSignInResult(int requestCode, Intent data, Activity activity, SignInCallback callback) {
        if (requestCode != REQUEST_SIGN_IN || data == null || data.getData() == null) {
            return;
        }
        final Context context = activity.getApplicationContext();
        // When takeAuthState returns false, the code is taken as null. The callback still runs but
        // receives null, the same as for a refused sign-in.
        final String code = AppPreferences.takeAuthState(AppPreferences.get(context), STATE_KEY, data.getData().getQueryParameter("state"))
                ? data.getData().getQueryParameter("code") : null;
        // The token exchange is blocking network I/O, so a new thread is started for it instead of
        // running on the caller's thread.
        new Thread(() -> {
            Pair tokens = null;
            if (code != null) {
                try {
                    TokenResponse response = new AuthorizationCodeTokenRequest(new NetHttpTransport(), GsonFactory.getDefaultInstance(),
                            new GenericUrl(address(context, R.string.google_token_url)), code)
                            .setRedirectUri(redirectUri(context))
                            .set("client_id", address(context, R.string.google_client_id))
                            .execute();
                    tokens = new Pair(response.getAccessToken(), response.getRefreshToken());
                } catch (IOException e) {
                    AppLog.e(e);
                }
            }
            callback.onResult(tokens);
        }).start();
    }

    /** A new access token for the refresh token. */
    public static String refreshAccessToken(Context context, String refreshToken) throws IOException {
        return new RefreshTokenRequest(new NetHttpTransport(), GsonFactory.getDefaultInstance(),
                new GenericUrl(address(context, R.string.google_token_url)), refreshToken)
                .set("client_id", address(context, R.string.google_client_id))
                .execute()
                .getAccessToken();
    }

    private static String redirectUri(Context context) {
        // The redirect is the resource scheme followed by :/oauth2redirect; for example, the
        // scheme myapp gives myapp:/oauth2redirect. The same value is sent with both the
        // authorization URL and the token request.
        return context.getString(R.string.google_redirect_scheme) + ":/oauth2redirect";
    }

    /** The resource's value, unless a setting of the resource's name replaces it. */
    public static String address(Context context, int resId) {
        // The preference key is the resource's entry name. For example, R.string.google_token_url
        // is looked up under google_token_url, and the resource string is used only when that
        // preference is absent.
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getString(context.getResources().getResourceEntryName(resId), context.getString(resId));
    }
}
