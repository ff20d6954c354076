/*
 * Checks the permission to read accounts and can start the system request for it.
 */
package com.torrofen.printhand.util;

import android.Manifest;
import android.app.Activity;

import util.PermissionUtils;

/** The permission to read the device's accounts. */
public final class AccountUtil {
	private AccountUtil() {
	}

	/** Whether the app may read the device's accounts; when it may not and ask is set, the user is asked. */
	public static boolean hasAccountsPermission(Activity activity, boolean ask) {
		boolean granted = PermissionUtils.isGranted(activity, Manifest.permission.GET_ACCOUNTS);
		if (!granted && ask) {
			// The user's answer arrives later in the activity's onRequestPermissionsResult with
			// request code 0; this call still returns false.
			activity.requestPermissions(new String[] {Manifest.permission.GET_ACCOUNTS}, 0);
		}
		return granted;
	}
}
