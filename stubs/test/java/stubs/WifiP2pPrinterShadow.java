// Stands in for a Wi-Fi Direct printer nearby (no device here): a Robolectric shadow of WifiP2pManager, registered
// in robolectric.properties, on a device whose Wi-Fi Direct is on. While a peer search runs, it finds one printer
// (PRINTER_NAME at PRINTER_ADDRESS) on every scan; a connection to it forms a group that the printer owns at this
// machine's loopback address, where a test's PrinterStandIn listens. Only the calls the app's Wi-Fi Direct code
// makes; their answers come on the channel's looper, as the platform's do.
package stubs;

import android.content.Context;
import android.content.Intent;
import android.net.wifi.p2p.IWifiP2pManager;
import android.net.wifi.p2p.WifiP2pConfig;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pDeviceList;
import android.net.wifi.p2p.WifiP2pInfo;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.Binder;
import android.os.Handler;
import android.os.Looper;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

@Implements(WifiP2pManager.class)
public class WifiP2pPrinterShadow {
    public static final String PRINTER_NAME = "DIRECT-5A-Stand-in Printer";
    public static final String PRINTER_ADDRESS = "02:00:5a:00:91:00";
    /** How often a running search finds the printer again (ms). */
    private static final long SCAN_MILLIS = 500;

    private static Handler handler;
    private static boolean connected;
    private static final Runnable scan = new Runnable() {
        @Override
        public void run() {
            RuntimeEnvironment.getApplication().sendBroadcast(new Intent(WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION));
            handler.postDelayed(this, SCAN_MILLIS);
        }
    };

    @Resetter
    public static void reset() {
        handler = null;
        connected = false;
    }

    /** The device's Wi-Fi Direct is on: the platform's sticky state broadcast. */
    @Implementation
    protected void __constructor__(IWifiP2pManager service) {
        RuntimeEnvironment.getApplication().sendStickyBroadcast(new Intent(WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION)
                .putExtra(WifiP2pManager.EXTRA_WIFI_STATE, WifiP2pManager.WIFI_P2P_STATE_ENABLED));
    }

    @Implementation
    protected WifiP2pManager.Channel initialize(Context context, Looper looper, WifiP2pManager.ChannelListener listener) {
        handler = new Handler(looper);
        return new WifiP2pManager.Channel(context, looper, listener, new Binder(), null);
    }

    @Implementation
    protected void discoverPeers(WifiP2pManager.Channel channel, WifiP2pManager.ActionListener listener) {
        handler.post(listener::onSuccess);
        handler.removeCallbacks(scan);
        handler.postDelayed(scan, SCAN_MILLIS);
    }

    @Implementation
    protected void stopPeerDiscovery(WifiP2pManager.Channel channel, WifiP2pManager.ActionListener listener) {
        // The listener is never called here, though the platform reports the result to it.
        handler.removeCallbacks(scan);
    }

    @Implementation
    protected void requestPeers(WifiP2pManager.Channel channel, WifiP2pManager.PeerListListener listener) {
        WifiP2pDevice printer = new WifiP2pDevice();
        printer.deviceName = PRINTER_NAME;
        printer.deviceAddress = PRINTER_ADDRESS;
        // a printer (category 3, sub-category 1) in the Wi-Fi Alliance's OUI
        printer.primaryDeviceType = "3-0050F204-1";
        printer.status = WifiP2pDevice.AVAILABLE;
        // The printer is listed even when no search is running.
        handler.post(() -> listener.onPeersAvailable(new WifiP2pDeviceList(new ArrayList<>(List.of(printer)))));
    }

    /** The group forms at once, announced by the connection change broadcast. */
    @Implementation
    protected void connect(WifiP2pManager.Channel channel, WifiP2pConfig config, WifiP2pManager.ActionListener listener) {
        connected = true;
        handler.post(listener::onSuccess);
        // The broadcast carries none of the platform's extras, such as EXTRA_WIFI_P2P_INFO, so
        // receivers only learn the state through requestConnectionInfo. The config is ignored, so
        // any address connects.
        handler.post(() -> RuntimeEnvironment.getApplication().sendBroadcast(new Intent(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION)));
    }

    @Implementation
    protected void requestConnectionInfo(WifiP2pManager.Channel channel, WifiP2pManager.ConnectionInfoListener listener) {
        WifiP2pInfo info = new WifiP2pInfo();
        info.groupFormed = connected;
        info.groupOwnerAddress = connected ? InetAddress.getLoopbackAddress() : null;
        handler.post(() -> listener.onConnectionInfoAvailable(info));
    }

    @Implementation
    protected void cancelConnect(WifiP2pManager.Channel channel, WifiP2pManager.ActionListener listener) {
    }

    @Implementation
    protected void removeGroup(WifiP2pManager.Channel channel, WifiP2pManager.ActionListener listener) {
        // Neither the listener nor a connection change broadcast follows, whereas the platform
        // announces the group's removal.
        connected = false;
    }
}
