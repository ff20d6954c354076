/*
 * Wraps the default shared preferences with one getter per setting. Every getter reads the stored
 * value when it is called, falls back to a fixed default, and keeps nothing. Some getters are
 * aliases that read another getter's key.
 */
package app.printing;

import android.app.Application;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.function.IntSupplier;

/**
 * The advanced settings of searches, connections and transports, read from the app's settings
 * at each call, so a change made in the settings screen applies to the next search or job. The
 * keys and defaults are those of the advanced settings. The protocol timeouts are also handed to
 * the transports as suppliers (rawTimeout, lpdTimeout, ...), which read them when a job is sent.
 */
public class TimeoutSettings {
    private final SharedPreferences prefs;

    /**
     * These bound method references capture only this; prefs is read when getAsInt runs, after the
     * constructor has set it, so each call sees the latest stored value.
     */
    public final IntSupplier rawTimeout = this::getRawTimeout;
    public final IntSupplier lpdTimeout = this::getLpdTimeout;
    public final IntSupplier ippTimeout = this::getIppTimeout;
    public final IntSupplier bjnpTimeout = this::getBjnpTimeout;
    public final IntSupplier wprtTimeout = this::getWprtTimeout;

    public TimeoutSettings(Application application) {
        this.prefs = PreferenceManager.getDefaultSharedPreferences(application);
    }

    private int get(String key, int defaultValue) {
        // The values are read with getInt, so these keys must be saved as ints.
        return prefs.getInt(key, defaultValue);
    }

    /** The paper preselected for new printers: "None", "A4", "Letter" or the 4"x6" photo size. */
    public String getDefaultPaper() {
        return prefs.getString("default_paper", "None");
    }

    public int getWifiSearchTimeout() {
        return get("timeout_wifi_discover", 15000);
    }

    public int getBluetoothSearchTimeout() {
        return get("timeout_bluetooth_discover", 15000);
    }

    public int getWifiDirectSearchTimeout() {
        return get("timeout_wifidirect_discover", 5000);
    }

    /** The search that finds a saved network printer again before it prints. */
    public int getWifiInitTimeout() {
        return get("timeout_init_discover", 4000);
    }

    public int getBluetoothInitTimeout() {
        return get("timeout_init_bluetooth_discover", 10000);
    }

    public int getWifiDirectInitTimeout() {
        return get("timeout_init_wifidirect_discover", 5000);
    }

    /** The search run to find a saved network printer (or desktop server) again. */
    public int getDiscoveryTimeout() {
        // This is an alias that reads timeout_init_discover, so the init search and this search
        // always share one value.
        return getWifiInitTimeout();
    }

    /** The search run to find a saved Wi-Fi Direct printer again. */
    public int getWifiDirectTimeout() {
        // This is an alias of the Wi-Fi Direct init timeout and reads the key
        // timeout_init_wifidirect_discover.
        return getWifiDirectInitTimeout();
    }

    /** The search run to find a saved Bluetooth printer again. */
    public int getDriverTimeout() {
        // This is an alias of the Bluetooth init timeout and reads the key
        // timeout_init_bluetooth_discover.
        return getBluetoothInitTimeout();
    }

    public int getIppTimeout() {
        return get("timeout_ipp", 2000);
    }

    public int getLpdTimeout() {
        return get("timeout_lpd", 15000);
    }

    public int getRawTimeout() {
        return get("timeout_raw", 15000);
    }

    public int getBjnpTimeout() {
        // This default of 180000 is the largest here, against 15000 for most transports.
        return get("timeout_bjnp_connect", 180000);
    }

    public int getWprtTimeout() {
        return get("timeout_wrpt", 15000);
    }

    public int getTplTimeout() {
        return get("timeout_tpl", 15000);
    }

    /** The PrideVia transports use the TPL timeout. */
    public int getPrideViaTimeout() {
        return getTplTimeout();
    }

    /** The pause in milliseconds between blocks sent to a USB printer. */
    public int getUsbDelay() {
        // The default is zero, so blocks go out back to back unless a delay is set.
        return get("delay_usb", 0);
    }

    public int getUsbTimeout() {
        return get("timeout_usb", 15000);
    }

    /** Pages are sent in bands of 1024 rows rather than whole, which needs less memory. */
    public boolean useSmallBands() {
        // This is false unless the setting was saved as true, so whole pages are the default.
        return prefs.getBoolean("small_bands", false);
    }
}
