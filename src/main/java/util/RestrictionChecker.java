package util;

import android.app.Activity;

import com.torrofen.printhand.App;
import com.torrofen.printhand.RestrictionPolicy;

/** Whether the device's managed restrictions bar the kind of printer a screen is opened for (its "type"). */
public final class RestrictionChecker {
    private RestrictionChecker() {
    }

    public static boolean isRestricted(Activity activity) {
        RestrictionPolicy policy = ((App) activity.getApplication()).getAppSettings().getRestrictions();
        String type = activity.getIntent().getStringExtra("type");
        if (type == null) {
            return false;
        }
        switch (type) {
            case "wifi": return !policy.isPrintersNetwork();
            case "bluetooth": return !policy.isPrintersBluetooth();
            case "wifidirect": return !policy.isPrintersWifiDirect();
            case "usb": return !policy.isPrintersUsb();
            case "smb": return !policy.isPrintersWindowsShared();
            default: return false;
        }
    }
}
