package com.torrofen.printhand.ui.wizard;

import android.net.wifi.WifiManager;
import android.os.Handler;

import com.torrofen.printhand.util.NetworkUtils;

/**
 * Runs 200 ms after the handler gets message 0 and checks whether Wi-Fi is really connected yet.
 */
class DelayedStateCheck implements Runnable {
	
	final WifiStateHandler stateHandler;
	
	DelayedStateCheck(WifiStateHandler stateHandler) {
		this.stateHandler = stateHandler;
	}
	
	@Override
	public void run() {
		// Polling stops silently once the activity is gone or finishing, or when the step is no longer added.
		if ((stateHandler.wizard.activity != null) && !stateHandler.wizard.activity.isFinishing() && stateHandler.wizard.isAdded()) {
			if (NetworkUtils.isWifiConnected(stateHandler.wizard.activity)) {
				stateHandler.wizard.applyWifiState(WifiManager.WIFI_STATE_ENABLED);
			} else {
				// not connected yet, check again later
				Handler delayHandler = stateHandler;
				// There is no retry limit: this re-checks every 200 ms until connected or one of
				// the stop conditions holds.
				delayHandler.sendEmptyMessage(0);
			}
		}
	}
}
