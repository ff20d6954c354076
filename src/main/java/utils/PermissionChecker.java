/*
 * Checks runtime permissions through ContextCompat. hasAllPermissions requires every permission in
 * the array to be granted.
 */
package utils;

import android.content.Context;
import android.content.pm.PackageManager;

import androidx.core.content.ContextCompat;

/** Whether runtime permissions are granted to the app. */
public final class PermissionChecker {

    private PermissionChecker() {
    }

    public static boolean hasPermission(Context context, String permission) {
        // Compares with PERMISSION_GRANTED, so any other result counts as not granted.
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Stops at the first missing permission. An empty array gives true.
     */
    public static boolean hasAllPermissions(Context context, String[] permissions) {
        for (String permission : permissions) {
            if (!hasPermission(context, permission)) {
                return false;
            }
        }
        return true;
    }
}
