/*
 * Binds each setting to a fixed preference key and default in the default shared preferences.
 * getValue returns the default when the key was never written, and setValue writes the key.
 * Nothing is cached, so a read after setValue already sees the new value. The numbers are
 * milliseconds, and the paper value is a string.
 */
package settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.Arrays;
import java.util.List;

/**
 * The advanced settings of searches, connections and transports as values to edit, each with its
 * default. They are stored in the app's settings under the keys the engine reads them by
 * (app.printing.TimeoutSettings), so a change applies to the next search or job.
 */
public class PrinterSettings {
    public final PaperValue defaultPaper;
    public final NumberValue wifiDiscoverTimeout;
    public final NumberValue bluetoothDiscoverTimeout;
    public final NumberValue wifiDirectDiscoverTimeout;
    public final NumberValue printerInitializationTimeout;
    public final NumberValue bluetoothPrinterInitializationTimeout;
    public final NumberValue wifiDirectPrinterInitializationTimeout;
    public final NumberValue bjnpConnectTimeout;
    public final NumberValue bjnpCheckTimeout;
    public final NumberValue ippTimeout;
    public final NumberValue lpdTimeout;
    public final NumberValue rawTimeout;
    public final NumberValue tplTimeout;
    public final NumberValue wprtTimeout;
    public final NumberValue usbDelay;

    /**
     * Every value object shares this, which is why NumberValue and PaperValue are inner classes
     * rather than static ones.
     */
    private final SharedPreferences prefs;

    public PrinterSettings(Context context) {
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // The default, None, is also the first of the listed values.
        defaultPaper = new PaperValue("default_paper", "None", "None", "A4", "Letter", "4\"x6\" (10x15 cm)");
        wifiDiscoverTimeout = new NumberValue("timeout_wifi_discover", 15000);
        bluetoothDiscoverTimeout = new NumberValue("timeout_bluetooth_discover", 15000);
        wifiDirectDiscoverTimeout = new NumberValue("timeout_wifidirect_discover", 5000);
        printerInitializationTimeout = new NumberValue("timeout_init_discover", 4000);
        bluetoothPrinterInitializationTimeout = new NumberValue("timeout_init_bluetooth_discover", 10000);
        wifiDirectPrinterInitializationTimeout = new NumberValue("timeout_init_wifidirect_discover", 5000);
        // 180000 ms is three minutes, far longer than any other default here.
        bjnpConnectTimeout = new NumberValue("timeout_bjnp_connect", 180000);
        bjnpCheckTimeout = new NumberValue("timeout_bjnp_check", 15000);
        ippTimeout = new NumberValue("timeout_ipp", 2000);
        lpdTimeout = new NumberValue("timeout_lpd", 15000);
        rawTimeout = new NumberValue("timeout_raw", 15000);
        tplTimeout = new NumberValue("timeout_tpl", 15000);
        wprtTimeout = new NumberValue("timeout_wrpt", 15000);
        usbDelay = new NumberValue("delay_usb", 0);
    }

    /** A number of milliseconds. */
    public class NumberValue {
        private final String key;
        private final int defaultValue;

        NumberValue(String key, int defaultValue) {
            this.key = key;
            this.defaultValue = defaultValue;
        }

        public int getValue() {
            // getInt throws ClassCastException if a value that is not an int was stored under the
            // key.
            return prefs.getInt(key, defaultValue);
        }

        public int getDefaultValue() {
            return defaultValue;
        }

        public void setValue(int value) {
            // apply updates the in-memory values at once and writes to disk in the background, so
            // getValue sees the change immediately.
            prefs.edit().putInt(key, value).apply();
        }
    }

    /** The paper new printers start with, one of its values. */
    public class PaperValue {
        private final String key;
        private final String defaultValue;
        private final List<String> values;

        PaperValue(String key, String defaultValue, String... values) {
            this.key = key;
            this.defaultValue = defaultValue;
            // Arrays.asList gives a fixed-size list, so nothing can be added to or removed from
            // what getValues returns.
            this.values = Arrays.asList(values);
        }

        public String getValue() {
            return prefs.getString(key, defaultValue);
        }

        public String getDefaultValue() {
            return defaultValue;
        }

        public List<String> getValues() {
            return values;
        }

        public void setValue(String value) {
            // The value is stored as given.
            prefs.edit().putString(key, value).apply();
        }
    }
}
