/*
 * Turns each peers-changed broadcast into a requestPeers call and hands the current device list to
 * onPeers, ignoring other actions. Every change delivers the whole list again, so onPeers sees
 * known devices repeatedly.
 */
package com.torrofen.printing.wifidirect

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.net.wifi.p2p.WifiP2pDevice
import android.net.wifi.p2p.WifiP2pManager

class PeersReceiver (
        private val manager: WifiP2pManager,
        private val channel: WifiP2pManager.Channel,
        private val onPeers: (Collection<WifiP2pDevice>) -> Unit
) : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent?) {
        if (intent?.action == WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION)
            manager.requestPeers(channel) { list -> 
                onPeers(list.deviceList)
            }
    }
}
