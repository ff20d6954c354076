/*
 * Bridges the callback of discoverPeers to a suspended coroutine, resuming with Unit once
 * discovery starts or with a WiFiDirectException carrying the reason code.
 */
package com.torrofen.printing.wifidirect

import android.net.wifi.p2p.WifiP2pManager
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

class DiscoverListener (private val continuation: Continuation<Unit>) : WifiP2pManager.ActionListener {
    override fun onSuccess() = continuation.resume(Unit)
    override fun onFailure(reason: Int) = continuation.resumeWithException(WiFiDirectPrinting.WiFiDirectException("discovery not started, reason $reason"))
}
