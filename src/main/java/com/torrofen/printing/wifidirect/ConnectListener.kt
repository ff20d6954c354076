/*
 * Bridges the callback of WifiP2pManager.connect to a suspended coroutine: success resumes it with
 * Unit, failure resumes it with a WiFiDirectException naming the address and reason code.
 */
package com.torrofen.printing.wifidirect

import android.net.wifi.p2p.WifiP2pManager
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

class ConnectListener (private val continuation: Continuation<Unit>, private val address: String) : WifiP2pManager.ActionListener {
    override fun onSuccess() = continuation.resume(Unit)

    override fun onFailure(reason: Int) = continuation.resumeWithException(WiFiDirectPrinting.WiFiDirectException("connect to $address refused, reason $reason"))
}
