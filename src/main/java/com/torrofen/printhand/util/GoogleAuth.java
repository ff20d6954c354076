/*
 * Wraps GoogleAuthHelper's sign-in start and result handling for callers that need the tokens on
 * the UI thread.
 */
package com.torrofen.printhand.util;

import android.app.Activity;
import android.content.Intent;
import android.util.Pair;

import androidx.fragment.app.Fragment;

import helpers.GoogleAuthHelper;

/** Google sign-in (GoogleAuthHelper) under the names the wizard's account step calls it by. */
public class GoogleAuth extends GoogleAuthHelper {

	public interface AuthCallback {
		/** Gets (access token, refresh token), or null when the sign-in failed; on the UI thread. */
		void onResult(Pair<String, String> tokens);
	}

	public static void requestAuthorization(Fragment fragment, String scope) {
		startSignIn(fragment, scope);
	}

	/** Whether the result is the sign-in's answer, whose tokens then go to the callback. */
	@SuppressWarnings("unchecked")
	public static boolean handleActivityResult(int requestCode, Intent data, Activity activity, AuthCallback callback) {
		// Any other request code, or an intent without a data URI, is left to the caller, which
		// then handles the result itself.
		if (requestCode != REQUEST_SIGN_IN || data == null || data.getData() == null) {
			return false;
		}
		// Whatever thread the helper answers on, the callback is posted to the activity's UI
		// thread.
		handleSignInResult(requestCode, data, activity, tokens -> activity.runOnUiThread(() -> callback.onResult(tokens)));
		return true;
	}
}
