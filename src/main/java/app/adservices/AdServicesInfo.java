/*
 * Reads the S extension version from SdkExtensions through a single shared instance.
 */
package app.adservices;

import android.os.Build;
import android.os.ext.SdkExtensions;

/** Versions of the platform's SDK extensions, which carry the adservices APIs. */
public final class AdServicesInfo {
    public static final AdServicesInfo INSTANCE = new AdServicesInfo();

    private AdServicesInfo() {
    }

    /** The S extension version; 0 below API 30, where SDK extensions do not exist. */
    public final int getVersionS() {
        // SdkExtensions exists only from API 30, so older devices never touch it.
        return Build.VERSION.SDK_INT >= 30 ? SdkExtensions.getExtensionVersion(Build.VERSION_CODES.S) : 0;
    }
}
