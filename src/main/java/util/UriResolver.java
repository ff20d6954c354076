/*
 * Maps cloud source names to icons and answers network questions through ConnectivityManager. The
 * transport checks scan every network the manager knows of. isNetworkAvailable looks only at the
 * active network's capabilities.
 */
package util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;

import com.torrofen.printhand.R;

import java.util.HashMap;
import java.util.Map;

/** What the preview shows about where a document came from, and which networks are up. */
public final class UriResolver {
    /** Icon of each cloud source, by the source name a preview is started with. */
    public static final Map<String, Integer> sourceIcons = new HashMap<>();

    static {
        // Keys are the source names a preview is started with. A name with no entry gets null, so
        // callers must handle a missing icon.
        sourceIcons.put("google_docs", R.drawable.icon_gdrive);
        sourceIcons.put("box", R.drawable.icon_box);
        sourceIcons.put("dropbox", R.drawable.icon_dropbox);
        sourceIcons.put("skydrive", R.drawable.icon_skydrive);
        sourceIcons.put("evernote", R.drawable.icon_evernote);
    }

    private UriResolver() {
    }

    /**
     * True if any known network uses Wi-Fi, even when another network is the active one.
     */
    public static boolean isWifiConnected(Context context) {
        return hasTransport(context, NetworkCapabilities.TRANSPORT_WIFI);
    }

    public static boolean isEthernetConnected(Context context) {
        return hasTransport(context, NetworkCapabilities.TRANSPORT_ETHERNET);
    }

    public static boolean isMobileConnected(Context context) {
        return hasTransport(context, NetworkCapabilities.TRANSPORT_CELLULAR);
    }

    /** Whether the active network reaches the Internet. */
    public static boolean isNetworkAvailable(Context context) {
        // Only the active network counts. With no manager, no active network or no capabilities,
        // the answer is false.
        NetworkCapabilities capabilities = activeCapabilities(context);
        return capabilities != null && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
    }

    /**
     * Checks each network's capabilities and returns true at the first one with the transport.
     * Networks whose capabilities are null are skipped.
     */
    private static boolean hasTransport(Context context, int transport) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Without a ConnectivityManager every transport check reports false instead of failing.
        if (manager == null) {
            return false;
        }
        for (Network network : manager.getAllNetworks()) {
            NetworkCapabilities capabilities = manager.getNetworkCapabilities(network);
            if (capabilities != null && capabilities.hasTransport(transport)) {
                return true;
            }
        }
        return false;
    }

    private static NetworkCapabilities activeCapabilities(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null here makes isNetworkAvailable return false rather than treat a missing active
        // network as online.
        if (manager == null || manager.getActiveNetwork() == null) {
            return null;
        }
        return manager.getNetworkCapabilities(manager.getActiveNetwork());
    }
}
