/*
 * Answers permission questions for a fragment or a context. isGranted compares each permission
 * with the package manager's granted result. canRequest looks for a permission that is both
 * missing and one the fragment would show a rationale for.
 */
package util;

import android.content.Context;
import android.content.pm.PackageManager;

import androidx.fragment.app.Fragment;

/** Whether the app holds permissions. */
public final class PermissionUtils {
    private PermissionUtils() {
    }

    /**
     * Whether the system can still be asked for the permissions: once the user has refused one,
     * the system offers the request again only while it would show a rationale for it.
     */
    public static boolean canRequest(Fragment fragment, String[] permissions) {
        // Returns true at the first permission that is still missing and would get a rationale.
        // Granted permissions are passed over, and an empty array gives false.
        for (String permission : permissions) {
            if (!isGranted(fragment.requireContext(), permission) && fragment.shouldShowRequestPermissionRationale(permission)) {
                return true;
            }
        }
        return false;
    }

    public static boolean isGranted(Context context, String permission) {
        return context.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * True only if every permission is granted. The loop stops at the first missing one, so an
     * empty array gives true.
     */
    public static boolean isGranted(Context context, String[] permissions) {
        for (String permission : permissions) {
            if (!isGranted(context, permission)) {
                return false;
            }
        }
        return true;
    }
}
