package com.evernote.client.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import androidx.fragment.app.Fragment;

/**
 * Stand-in for the Evernote Android SDK's session (the SDK is not served; its Thrift API client,
 * com.evernote:evernote-api, is): the signed-in account's token and note store address, kept in
 * the app's preferences, the sign-in (EvernoteOAuthActivity, a plain stand-in that hands back a
 * token) and the note store clients. The service's address is the setting evernote_server, else
 * the app's string of that name.
 */
public final class EvernoteSession {
    public enum EvernoteService {
        SANDBOX,
        PRODUCTION
    }

    public static final int REQUEST_CODE_OAUTH = 14390;
    private static final String PREFS = "evernote_session";

    private static EvernoteSession instance;
    private final Context context;
    private final String consumerKey;
    private final ClientFactory clientFactory = new ClientFactory(this);

    private EvernoteSession(Context context, String consumerKey) {
        this.context = context.getApplicationContext();
        this.consumerKey = consumerKey;
    }

    /** The one session; a later call's arguments are ignored, as the SDK does. */
    public static synchronized EvernoteSession getInstance(Context ctx, String consumerKey, String consumerSecret, EvernoteService service) {
        if (instance == null || instance.context != ctx.getApplicationContext()) {
            instance = new EvernoteSession(ctx, consumerKey);
        }
        return instance;
    }

    static String serviceAddress(Context context) {
        String address = PreferenceManager.getDefaultSharedPreferences(context).getString("evernote_server", null);
        return address != null ? address
                : context.getString(context.getResources().getIdentifier("evernote_server", "string", context.getPackageName()));
    }

    private SharedPreferences prefs() {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /** Keeps what the sign-in handed back. */
    static void persist(Context context, String token, String noteStoreUrl) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                .putString("auth_token", token).putString("note_store_url", noteStoreUrl).commit();
    }

    public boolean isLoggedIn() {
        return getAuthToken() != null;
    }

    public String getAuthToken() {
        return prefs().getString("auth_token", null);
    }

    String getNoteStoreUrl() {
        return prefs().getString("note_store_url", null);
    }

    public void logOut(Context ctx) throws InvalidAuthenticationException {
        if (!isLoggedIn()) {
            throw new InvalidAuthenticationException("Must not call when already logged out");
        }
        prefs().edit().clear().commit();
    }

    /** Opens the sign-in; its result comes back to the fragment with REQUEST_CODE_OAUTH. */
    public void authenticate(Activity activity, Fragment fragment) {
        Intent intent = new Intent(activity, EvernoteOAuthActivity.class)
                .putExtra(EvernoteOAuthActivity.EXTRA_CONSUMER_KEY, consumerKey);
        fragment.startActivityForResult(intent, REQUEST_CODE_OAUTH);
    }

    public ClientFactory getClientFactory() {
        return clientFactory;
    }
}
