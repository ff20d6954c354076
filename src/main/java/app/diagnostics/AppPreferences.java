/*
 * Returns the default SharedPreferences and keeps a single-use sign-in state in them, created by
 * newAuthState and consumed by takeAuthState.
 */
package app.diagnostics;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.UUID;

/** The app's default shared preferences, where the settings screens keep their values. */
public final class AppPreferences {
    private AppPreferences() {
    }

    public static SharedPreferences get(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    /** A new random state for a sign-in about to start, kept under key until its answer comes back. */
    public static String newAuthState(SharedPreferences prefs, String key) {
        String state = UUID.randomUUID().toString();
        // apply writes to disk later, but the in-memory preferences hold the value at once, so
        // takeAuthState sees it right away.
        prefs.edit().putString(key, state).apply();
        return state;
    }

    /** True once, when a sign-in's answer carries the state kept under key; the kept state is then dropped. */
    public static boolean takeAuthState(SharedPreferences prefs, String key, String state) {
        String expected = prefs.getString(key, null);
        // A missing kept state fails every answer; a mismatch fails but leaves the kept state in
        // place for the right answer.
        if (expected == null || !expected.equals(state)) {
            return false;
        }
        prefs.edit().remove(key).apply();
        return true;
    }
}
