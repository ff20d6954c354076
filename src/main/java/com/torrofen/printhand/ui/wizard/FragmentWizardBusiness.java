/*
 * Shows the business-printer step. Online, it shows a printer list with a details pane; offline,
 * it shows a no-internet message and a wireless-settings button. onResume applies the current
 * connectivity and registers a connectivity broadcast receiver, which onPause unregisters. The
 * receiver and a delayed handler recheck both go through applyOnlineState, which records the
 * result in the shared online field. Going online also puts a new FragmentPrinterDetails into the
 * details container.
 */
package com.torrofen.printhand.ui.wizard;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.FragmentTransaction;

import com.torrofen.printhand.R;
import com.torrofen.printhand.ui.FragmentPrinterDetails;
import com.torrofen.printhand.util.NetworkUtils;

public class FragmentWizardBusiness extends FragmentWizard {
	
	protected View settingsButton;
	protected View dontSeePrinterButton;
	protected TextView wizardText;
	protected View listPanel;
	protected TextView onlineStatusText;
	protected BroadcastReceiver receiver;
	/**
	 * Only message 0 is handled. It schedules a recheck 200 ms later instead of trusting the
	 * broadcast. The recheck is skipped once the fragment is detached or the activity is
	 * finishing, because applyOnlineState reads resources and views that need an attached
	 * fragment.
	 */
	protected Handler handler = new Handler() {
		
		public void handleMessage(android.os.Message msg) {
			if (msg.what == 0) {
				// Re-check connectivity shortly after it was reported back
				postDelayed(new Runnable() {
					
					public void run() {
						if (wizardActivity != null && !wizardActivity.isFinishing() && isAdded()) {
							applyOnlineState(isNetworkAvailable());
						}
					}
				}, 200);
			}
		};
		
	};
	/**
	 * Last connectivity state that was applied or observed; the receiver compares each broadcast
	 * against it to decide whether to redraw.
	 */
	boolean online;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		inflateLayout(inflater, container, savedInstanceState, R.layout.fragment_wizard_business);
		receiver = new BroadcastReceiver() {
			
			@Override
			public void onReceive(Context context, Intent intent) {
				// Example: with online false, a broadcast reporting connected sends message 0, so
				// the UI switches 200 ms later after a second check. With online true, a
				// disconnected report applies the offline UI at once. An unchanged state only
				// refreshes the field and leaves the views alone.
				boolean current = isNetworkAvailable();
				if (current && !online) {
					handler.sendEmptyMessage(0);
				} else if (!current && online) {
					applyOnlineState(current);
				} else {
					online = current;
				}
			}
		};
		settingsButton = rootView.findViewById(R.id.settings_button);
		dontSeePrinterButton = rootView.findViewById(R.id.dont_see_my_printer_button);
		onlineStatusText = (TextView) rootView.findViewById(R.id.wizard_online_status_text);
		wizardText = (TextView) rootView.findViewById(R.id.wizard_text);
		listPanel = rootView.findViewById(R.id.list_panel);
		settingsButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				wizardActivity.startActivity(new Intent(Settings.ACTION_WIRELESS_SETTINGS));
			}
		});
		dontSeePrinterButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				wizardActivity.showStep("business_no_printer");
			}
		});
		backButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				goBack();
			}
		});
		return rootView;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		receiver = null;
	}

	@Override
	public void onPause() {
		super.onPause();
		// Pairs with the registration in onResume, so the same receiver object must be passed to both.
		wizardActivity.unregisterReceiver(receiver);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Applied before registering so the views match the current state even if no broadcast
		// arrives.
		applyOnlineState(isNetworkAvailable());
		wizardActivity.registerReceiver(receiver, new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE"));
	}
	
	public boolean isNetworkAvailable() {
		return NetworkUtils.isConnected(wizardActivity);
	}
	
	/**
	 * Each visibility pair is inverted. Online shows the list and the "don't see my printer"
	 * button; offline shows the status text and the settings button. Every online call commits a
	 * new details fragment that replaces whatever is in R.id.details.
	 */
	private void applyOnlineState(boolean online) {
		this.online = online;
		stepNumberText.setText("#2.7");
		wizardText.setText(getResources().getString(online ? R.string.remote_printers_description_text_and_found_printers_ : R.string.no_internet_text));
		showConnectivityOff(online);
		onlineStatusText.setVisibility(online ? View.GONE : View.VISIBLE);
		settingsButton.setVisibility(online ? View.GONE : View.VISIBLE);
		dontSeePrinterButton.setVisibility(online ? View.VISIBLE : View.GONE);
		listPanel.setVisibility(online ? View.VISIBLE : View.GONE);
		if (online) {
			FragmentPrinterDetails details = (FragmentPrinterDetails) getChildFragmentManager().findFragmentById(R.id.details);
			details = FragmentPrinterDetails.newInstance("business", true);
			FragmentTransaction fragmentTransaction = getChildFragmentManager().beginTransaction();
			fragmentTransaction.replace(R.id.details, details);
			fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
			fragmentTransaction.commit();
		}
	}
	
	private void showConnectivityOff(boolean online) {
		onlineStatusText.setText(getResources().getString(R.string.connectivity_service_off));
	}
	
}
