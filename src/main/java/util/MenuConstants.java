package util;

import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Build;
import android.provider.Settings;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.CharacterStyle;

/**
 * Helpers for texts that mark parts of themselves for styling.
 */
public final class MenuConstants {
    private MenuConstants() {
    }

    /**
     * Gives the span to each part of the text between a pair of markers and removes the markers.
     * For example, "Version [b]1.0[b]" with marker "[b]" becomes "Version 1.0" with "1.0" spanned.
     * A marker without a partner is left in the text.
     */
    public static CharSequence applySpan(CharSequence text, String marker, CharacterStyle span) {
        SpannableStringBuilder result = new SpannableStringBuilder(text);
        boolean first = true;
        while (true) {
            int start = result.toString().indexOf(marker);
            if (start < 0) {
                break;
            }
            int end = result.toString().indexOf(marker, start + marker.length());
            if (end < 0) {
                break;
            }
            result.delete(end, end + marker.length());
            result.delete(start, start + marker.length());
            // The first pair gets the span itself; each further pair gets a copy, since one span
            // object can cover only one range.
            Object style = first ? span : CharacterStyle.wrap(span);
            first = false;
            result.setSpan(style, start, end - marker.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return result;
    }

    /** Whether the device's location is on. */
    public static boolean isLocationEnabled(Context context) {
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        return manager != null && manager.isLocationEnabled();
    }

    /** From Android 13 a network search asks for nearby devices, not for the location. */
    public static boolean isLocationOptional(Context context) {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU;
    }

    public static boolean hasGpsProvider(Context context) {
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        return manager != null && manager.getAllProviders().contains(LocationManager.GPS_PROVIDER);
    }

    /** Whether the location settings can be opened for the user to turn it on. */
    public static boolean isGpsToggleAvailable(Context context) {
        return new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS).resolveActivity(context.getPackageManager()) != null;
    }

    public static boolean isWifiConnected(Context context) {
        return UriResolver.isWifiConnected(context);
    }

    public static boolean isEthernetConnected(Context context) {
        return UriResolver.isEthernetConnected(context);
    }

    public static boolean hasWifi(Context context) {
        return context.getPackageManager().hasSystemFeature(android.content.pm.PackageManager.FEATURE_WIFI);
    }

    /** Whether the Wi-Fi settings can be opened for the user to set Wi-Fi up. */
    public static boolean canManageWifi(Context context) {
        return new Intent(Settings.ACTION_WIFI_SETTINGS).resolveActivity(context.getPackageManager()) != null;
    }
}
