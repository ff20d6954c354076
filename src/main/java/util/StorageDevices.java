package util;

import com.torrofen.printhand.R;

import java.util.HashMap;
import java.util.Map;

/** The titles of the older printer screens by the kind of printer they list. */
public final class StorageDevices {
    private StorageDevices() {
    }

    public static final Map<String, Integer> printerTypeTitles = new HashMap<>();

    static {
        printerTypeTitles.put("wifi", R.string.printer_type_network);
        printerTypeTitles.put("bluetooth", R.string.printer_type_bluetooth);
        printerTypeTitles.put("wifidirect", R.string.printer_type_wifidirect);
        printerTypeTitles.put("usb", R.string.printer_type_usb);
        printerTypeTitles.put("smb", R.string.printer_type_winshared);
    }
}
