/*
 * Gets the BluetoothManager system service and returns its adapter. The result is null when the
 * service is absent and also when the manager reports no adapter.
 */
package hardware;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;

/** The device's Bluetooth adapter, or null without one. */
public final class BluetoothAdapter_ {
    private BluetoothAdapter_() {
    }

    public static BluetoothAdapter get(Context context) {
        BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        return manager == null ? null : manager.getAdapter();
    }
}
