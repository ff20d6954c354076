/*
 * Shows the Wi-Fi or Windows-sharing step of the setup wizard and switches between a prompt to
 * enable Wi-Fi and a printer list once Wi-Fi is usable. onResume applies the current Wi-Fi state
 * and registers a receiver for Wi-Fi state broadcasts, and onPause unregisters it. When the radio
 * turns on, the receiver does not show the list at once. It hands off to WifiStateHandler, which
 * polls every 200 ms through DelayedStateCheck until a connection exists and then calls
 * applyWifiState with the enabled state.
 */
package com.torrofen.printhand.ui.wizard;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.text.method.LinkMovementMethod;
import android.text.method.MovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.FragmentTransaction;

import com.torrofen.printhand.util.NetworkUtils;

import com.torrofen.printhand.R;
import com.torrofen.printhand.ui.FragmentPrinterDetails;

public class FragmentWizardWifi extends FragmentWizard {

	protected View dontSeePrinterButton;
	protected TextView statusText;
	protected String[] statusTexts;
	
	/**
	 * Created with the no-argument Handler constructor, so it uses the Looper of the thread that
	 * constructs this fragment, and the delayed checks and applyWifiState run on that thread.
	 */
	protected Handler handler = new WifiStateHandler(this);
	
	protected boolean smbMode;
	/**
	 * Set when the user taps the linked text. Nothing in this class clears it, so after that the
	 * list stays visible whatever the Wi-Fi state.
	 */
	protected boolean detailsRequested;
	
	protected View listPanel;
	protected TextView wizardText;
	protected BroadcastReceiver wifiStateReceiver;
	
	/**
	 * Last state applied or reported. Each broadcast is compared against it to detect moves into
	 * or out of WIFI_STATE_ENABLED.
	 */
	protected int wifiState;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		inflateContent(inflater, container, savedInstanceState, R.layout.fragment_wizard_wifi_smb);
		statusTexts = getResources().getStringArray(R.array.wifi_statuses);
		// The step name "smb" selects the Windows-sharing texts and step numbers; any other name
		// gives the Wi-Fi ones.
		smbMode = "smb".equals(getStepName());
		dontSeePrinterButton = rootView.findViewById(R.id.dont_see_my_printer_button);
		
		statusText = (TextView)rootView.findViewById(R.id.wizard_wifi_status_text);
		
		((TextView)rootView.findViewById(R.id.wizard_step_title)).setText(smbMode ? R.string.windows_printing : R.string.wifi_printing);
		wizardText = (TextView)rootView.findViewById(R.id.wizard_text);
		
		listPanel = rootView.findViewById(R.id.list_panel);
		
		dontSeePrinterButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				activity.showStep(smbMode ? "smb_no_printer" : "wifi_no_printer");
			}
			
		});
		backButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				goBack();
			}
		});
		
		wifiStateReceiver = new BroadcastReceiver() {
			
			@Override
			public void onReceive(Context context, Intent intent) {
				int wifiState = readWifiState();
				// Example: with the stored state DISABLED and a broadcast of ENABLED, polling
				// starts and the stored state is left unchanged until DelayedStateCheck finds a
				// connection and applies it.
				if (wifiState == WifiManager.WIFI_STATE_ENABLED && FragmentWizardWifi.this.wifiState != WifiManager.WIFI_STATE_ENABLED) {
					// wait until the connection is actually up before showing the printer list
					Handler delayHandler = handler;
					delayHandler.sendEmptyMessage(0);
					return;
				}
				// Leaving the enabled state is applied at once, so the list is hidden again unless
				// details were already requested.
				if (wifiState != WifiManager.WIFI_STATE_ENABLED && FragmentWizardWifi.this.wifiState == WifiManager.WIFI_STATE_ENABLED) {
					applyWifiState(wifiState);
					return;
				}
				// Any other change, such as ENABLING after DISABLED, only updates the status line
				// and the stored state.
				setStatusText(wifiState);
				FragmentWizardWifi.this.wifiState = wifiState;
			}
			
		};
		
		return rootView;
	}
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		wifiStateReceiver = null;
	}
	
	@Override
	public void onPause() {
		super.onPause();
		// Pairs with the registration in onResume().
		activity.unregisterReceiver(wifiStateReceiver);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		applyWifiState(readWifiState());
		activity.registerReceiver(wifiStateReceiver, new IntentFilter("android.net.wifi.WIFI_STATE_CHANGED"));
	}
	
	final void applyWifiState(int wifiState) {
		this.wifiState = wifiState;
		// Details (printer list and no-printer button) show when Wi-Fi is enabled or the user
		// asked for them; otherwise the enable prompt and status line show.
		boolean showDetails = detailsRequested || wifiState == WifiManager.WIFI_STATE_ENABLED;
		
		stepNumberText.setText(smbMode ? "#2.4" : "#2.1");
		
		CharSequence mainText = getResources().getString(smbMode ? (showDetails ? R.string.printer_needs_connect_to_windows_computer_and_shared_text : R.string.ask_enable_wifi_and_note) :
			(showDetails ? R.string.wifi_printer_needs_same_network_text_and_detected_wifi_printers_ : R.string.ask_enable_wifi_and_note));
		
		if (!showDetails) {
			MovementMethod movementMethod = wizardText.getMovementMethod();
			// A ClickableSpan only reacts to taps when the TextView has a LinkMovementMethod, so
			// one is set if it is not already there.
			if ((movementMethod == null) || !(movementMethod instanceof LinkMovementMethod)) {
				wizardText.setMovementMethod(LinkMovementMethod.getInstance());
			}
			// The "***" marker in the prompt gets blue, underlined, clickable styling. A tap sets
			// detailsRequested and reapplies the stored state, which then takes the details
			// branch.
			mainText = NetworkUtils.applySpans(mainText, "***", new ForegroundColorSpan(0xFF4444FF), new UnderlineSpan(), //$NON-NLS-1$
					new ClickableSpan() {

						@Override
						public void onClick(View widget) {
							detailsRequested = true;
							applyWifiState(FragmentWizardWifi.this.wifiState);
						}
					});
		}
		wizardText.setText(mainText, TextView.BufferType.SPANNABLE);
		setStatusText(wifiState);
		statusText.setVisibility(showDetails ? View.GONE : View.VISIBLE);
		dontSeePrinterButton.setVisibility(showDetails ? View.VISIBLE : View.GONE);
		listPanel.setVisibility(showDetails ? View.VISIBLE : View.GONE);
		// Each call with details visible puts a new FragmentPrinterDetails into the details
		// container, replacing any earlier one. commitAllowingStateLoss lets this run from
		// broadcast or delayed callbacks even after state has been saved.
		if (showDetails) {
			FragmentPrinterDetails details = FragmentPrinterDetails.newInstance(smbMode ? "smb" : "wifi", true);
			FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
			transaction.replace(R.id.details, details);
			transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
			transaction.commitAllowingStateLoss();
		}
	}
	
	private void setStatusText(int wifiState) {
		// The state constant is used directly as an index, so wifi_statuses needs an entry for
		// every WifiManager state value, 0 through 4.
		statusText.setText(statusTexts[wifiState]);
	}
	
	private int readWifiState() {
		WifiManager manager = (WifiManager)activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		return manager.getWifiState();
	}
	
}
