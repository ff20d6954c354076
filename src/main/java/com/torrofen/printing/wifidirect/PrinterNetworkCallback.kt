/*
 * Settles the deferred network of a network request: the first available network completes it, and
 * onUnavailable fails it with a WiFiDirectException naming the SSID.
 */
package com.torrofen.printing.wifidirect

import android.net.ConnectivityManager
import android.net.Network
import app.diagnostics.AppLog
import kotlinx.coroutines.CompletableDeferred

class PrinterNetworkCallback (private val networkPromise: CompletableDeferred<Network>, private val ssid: String) : ConnectivityManager.NetworkCallback() {
    override fun onAvailable(network: Network) {
        networkPromise.complete(network)
    }

    /**
     * Reached when the request's timeout passes without a match.
     */
    override fun onUnavailable() {
        networkPromise.completeExceptionally(WiFiDirectPrinting.WiFiDirectException("the phone did not join \"$ssid\": declined, wrong password, or the printer is out of range"))
    }

    /**
     * The deferred is already complete by then, so a loss is only logged.
     */
    override fun onLost(network: Network) {
        AppLog.i("WiFiDirect", "the printer's network \"$ssid\" was lost")
    }
}
