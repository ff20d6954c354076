/*
 * Reads the install referrer from the received broadcast and starts an activation thread with the
 * "APPOFTHEDAY2" code when the referrer carries both the APPTURBO source tag and that campaign
 * tag. The receiver and the thread both report through one handler. Message 2 sets a flag on the
 * handler. A later message 0 stores a preference value, sets the "appTurbo" preference only if
 * message 2 came first, and marks the app as activated.
 */
package com.torrofen.printhand.licensing;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;

import com.torrofen.printhand.AppManager;
import com.torrofen.printhand.PrintHand;

import java.util.ArrayList;
import java.util.Arrays;

public class CampaignReceiver extends BroadcastReceiver {
	
	/**
	 * appTurbo belongs to this handler instance, so a message 2 affects only a message 0 that
	 * reaches this same handler.
	 */
	private final Handler handler = new Handler() {
		boolean appTurbo = false;
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(PrintHand.getContext()).edit();
				editor.putString("dynamixsofware", PrintHand.getContext().getPackageName().substring(4, 19));
				if (appTurbo){
					editor.putBoolean("appTurbo", true);
				}
				editor.commit();
				PrintHand.setActivated(true);
				break;
			case 2:
				appTurbo = true;
			default:
				break;
			}
		}
	};

	@Override
	public void onReceive(Context context, Intent intent) {
		String referrerString=intent.getStringExtra("referrer");
		if(referrerString!=null){
			String del="&";
			// An encoded referrer carries its separators as "%26", and splitting on "&" would then
			// give a single parameter.
			if(referrerString.contains("%26")){
				del="%26";
			}
			String[] parameters = referrerString.split(del);
			ArrayList<String>referrerList = new ArrayList<String>(Arrays.asList(parameters));
			boolean check=false;
			// A campaign entry counts only after an earlier source entry has set check.
			// "utm_source=APPTURBO&utm_campaign=APPOFTHEDAY2" starts activation, but the reverse
			// order starts none. Each matching campaign entry starts its own thread.
			for(String string : referrerList){
				if (string.contains("utm_source") && (string.contains("APPTURBO"))){
					handler.sendEmptyMessage(2);
					check=true;
				}
				else if(check && string.contains("utm_campaign")&& (string.contains("APPOFTHEDAY2"))){
					new AppManager.ActivationThread("APPOFTHEDAY2", null, handler).start();
				}
		    }
			
			// When no single parameter held the source tag, the whole string is tested for all
			// four markers, so they may share one parameter.
			if(check==false){
				if(referrerString.contains("utm_campaign") && (referrerString.contains("APPOFTHEDAY2")) && referrerString.contains("utm_source") && (referrerString.contains("APPTURBO"))){
					handler.sendEmptyMessage(2);
					// Message 2 is queued before the thread starts, so it is handled ahead of any
					// message the thread later sends to this handler.
					new AppManager.ActivationThread("APPOFTHEDAY2", null, handler).start();
				}
			}
		}
	}

}
