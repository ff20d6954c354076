/*
 * On each Wi-Fi Direct connection-change broadcast, asks the manager for the connection info and
 * completes the deferred with the group owner's host address once a group has formed. A
 * CompletableDeferred completes only once, so later broadcasts leave the first address in place.
 */
package com.torrofen.printing.wifidirect

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.net.wifi.p2p.WifiP2pInfo
import android.net.wifi.p2p.WifiP2pManager
import app.diagnostics.AppLog
import kotlinx.coroutines.CompletableDeferred

class ConnectionReceiver (
        private val manager: WifiP2pManager,
        private val channel: WifiP2pManager.Channel,
        private val groupOwner: CompletableDeferred<String>
) : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent?) {
        if (intent?.action == WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION)
            manager.requestConnectionInfo(channel) { info -> onConnectionInfo(groupOwner, info) }
    }

    private fun onConnectionInfo(groupOwner: CompletableDeferred<String>, info: WifiP2pInfo?) {
        AppLog.i("WiFiDirect", "connection changed: group formed ${info?.groupFormed}, we are owner ${info?.isGroupOwner}, owner ${info?.groupOwnerAddress?.hostAddress}")

        // Only a formed group has an owner address.
        if (info == null || !info.groupFormed)
            return

        // Only a warning: the deferred is still completed below with the reported owner address.
        if (info.isGroupOwner)
            AppLog.warn("WiFiDirect", "this device became group owner, printer address unknown")

        // A null address leaves the deferred pending, so the caller's 12 s wait runs out instead.
        info.groupOwnerAddress?.hostAddress?.let { groupOwner.complete(it) }
    }
}
