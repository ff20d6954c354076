/*
 * Turns each message with code 0 into a DelayedStateCheck run 200 ms later, and together they poll
 * until Wi-Fi connects. Other codes are ignored.
 */
package com.torrofen.printhand.ui.wizard;

import android.os.Handler;
import android.os.Message;

class WifiStateHandler extends Handler {
	
	final FragmentWizardWifi wizard;
	
	WifiStateHandler(FragmentWizardWifi wizard) {
		this.wizard = wizard;
	}
	
	@Override
	public void handleMessage(Message msg) {
		switch (msg.what) {
		case 0:
			Handler delayHandler = this;
			delayHandler.postDelayed(new DelayedStateCheck(this), 200);
			break;
		}
	}
}
