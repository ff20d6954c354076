/*
 * Builds the storage device list for the files screen from the mounted volumes the StorageManager
 * reports. It falls back to the primary external storage directory when it finds none. It also
 * holds a static table from printer type keys to title string resources.
 */
package util;

import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;

import com.torrofen.printhand.R;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * The titles of the older printer screens by the kind of printer they list, and the storage
 * devices the files screen browses.
 */
public final class StorageDevices {
    private StorageDevices() {
    }

    /**
     * The mounted storage volumes, the primary one first; where the system names none, the
     * primary external storage.
     */
    public static ArrayList<StorageDevice> getDevices(Context context) {
        ArrayList<StorageDevice> devices = new ArrayList<>();
        // StorageVolume.getDirectory exists only from API level R, so older devices skip the scan
        // and always get the fallback.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            for (StorageVolume volume : context.getSystemService(StorageManager.class).getStorageVolumes()) {
                File directory = volume.getDirectory();
                // Volumes without a directory, or not in the mounted state, are left out.
                // Removable media that is unmounted therefore does not appear.
                if (directory != null && Environment.MEDIA_MOUNTED.equals(volume.getState())) {
                    devices.add(new StorageDevice(volume.getDescription(context), directory.getPath()));
                }
            }
        }
        // The fallback runs both on older devices and when no volume passed the filter, so the
        // list is never empty.
        if (devices.isEmpty()) {
            devices.add(new StorageDevice(context.getString(R.string.internal_storage), Environment.getExternalStorageDirectory().getPath()));
        }
        return devices;
    }

    /**
     * Keys are the same type strings RestrictionChecker reads from the intent. A type with no
     * entry, such as "files", gets null from get.
     */
    public static final Map<String, Integer> printerTypeTitles = new HashMap<>();

    static {
        printerTypeTitles.put("wifi", R.string.printer_type_network);
        printerTypeTitles.put("bluetooth", R.string.printer_type_bluetooth);
        printerTypeTitles.put("wifidirect", R.string.printer_type_wifidirect);
        printerTypeTitles.put("usb", R.string.printer_type_usb);
        printerTypeTitles.put("smb", R.string.printer_type_winshared);
    }
}
