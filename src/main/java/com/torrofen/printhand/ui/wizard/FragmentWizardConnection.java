/*
 * First wizard step: it picks how the printer is connected and routes Next to the matching step,
 * while Back closes the whole wizard. Each option is visible only if the app's capabilities allow
 * it. Bluetooth and Wi-Fi Direct need runtime permissions first. checkPermissionsAndContinue
 * either moves on at once or requests them, and onRequestPermissionsResult completes the move
 * using the remembered selectedConnection.
 */
package com.torrofen.printhand.ui.wizard;

import android.Manifest;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.Toast;

import util.PermissionUtils;

import com.torrofen.printhand.App;
import com.torrofen.printhand.R;

import com.torrofen.printhand.PrinterCapabilities;

public class FragmentWizardConnection extends FragmentWizard {

	/**
	 * Step key waiting on permissions; it is kept in a field because the grant arrives later, in
	 * onRequestPermissionsResult.
	 */
	private String selectedConnection;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		inflateLayout(inflater, container, savedInstanceState, R.layout.fragment_wizard_connection);
		stepNumberText.setText("#1");
		backButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				wizardActivity.finish();
			}
		});
		return rootView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Relies on rootView already set by inflateLayout in onCreateView.
		final RadioButton wifi = (RadioButton) rootView.findViewById(R.id.wifi);
		final RadioButton bluetooth = (RadioButton) rootView.findViewById(R.id.bluetooth);
		final RadioButton wifiDirect = (RadioButton) rootView.findViewById(R.id.wifidirect);
		final RadioButton withCable = (RadioButton) rootView.findViewById(R.id.with_cable);
		final RadioButton printServer = (RadioButton) rootView.findViewById(R.id.print_server);
		final RadioButton viaUsb = (RadioButton) rootView.findViewById(R.id.via_usb);
		final RadioButton somewhereElse = (RadioButton) rootView.findViewById(R.id.somewhere_else);
		PrinterCapabilities capabilities = ((App) requireContext().getApplicationContext()).getCapabilities();

		wifi.setVisibility(capabilities.hasWifi() ? View.VISIBLE : View.GONE);
		bluetooth.setVisibility(capabilities.hasBluetooth() ? View.VISIBLE : View.GONE);
		wifiDirect.setVisibility(capabilities.hasWifiDirect() ? View.VISIBLE : View.GONE);
		// Cable is offered with either Wi-Fi or SMB because the computer step it leads to routes
		// to both.
		withCable.setVisibility(capabilities.hasWifi() || capabilities.hasSmb() ? View.VISIBLE : View.GONE);
		printServer.setVisibility(capabilities.hasWifi() ? View.VISIBLE : View.GONE);
		viaUsb.setVisibility(capabilities.hasUsb() ? View.VISIBLE : View.GONE);
		somewhereElse.setVisibility(capabilities.hasRemote() ? View.VISIBLE : View.GONE);

		nextButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Wi-Fi and print server share the "wifi" step. "bluetooth" and "wifidirect" serve
				// as both the option and the step key, so selectedConnection is passed straight to
				// showStep.
				if (wifi.isChecked() || printServer.isChecked()) {
					wizardActivity.showStep("wifi");
				} else if (bluetooth.isChecked()) {
					selectedConnection = "bluetooth";
					checkPermissionsAndContinue();
				} else if (wifiDirect.isChecked()) {
					selectedConnection = "wifidirect";
					checkPermissionsAndContinue();
				} else if (withCable.isChecked()) {
					wizardActivity.showStep("computer");
				} else if (viaUsb.isChecked()) {
					wizardActivity.showStep("usb");
				} else if (somewhereElse.isChecked()) {
					wizardActivity.showStep("remote");
				} else {
					Toast.makeText(wizardActivity, R.string.choose_printer_connection_capabilities, Toast.LENGTH_SHORT).show();
				}
			}
		});
		// FragmentWizardInstallOur stores "WIFI" as this step's argument, so coming back here
		// pre-selects Wi-Fi.
		if ("WIFI".equals(getStepArgument())) {
			wifi.setChecked(true);
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// 34556 must match the code passed to requestPermissions below. While the permissions are still missing,
		// the step is not left.
		if (requestCode == 34556 && PermissionUtils.isGranted(requireContext(), permissions)) {
			wizardActivity.showStep(selectedConnection);
		}
	}

	private void checkPermissionsAndContinue() {
		// Example: bluetooth on API 31 or later requests BLUETOOTH_SCAN and BLUETOOTH_CONNECT.
		// Bluetooth on API 30, and wifidirect on any version, request ACCESS_FINE_LOCATION.
		String[] permissions = selectedConnection.equals("bluetooth") && Build.VERSION.SDK_INT >= 31
			? new String[]{Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT}
			: new String[]{Manifest.permission.ACCESS_FINE_LOCATION};
		if (PermissionUtils.isGranted(requireContext(), permissions)) {
			wizardActivity.showStep(selectedConnection);
		} else {
			// The fragment's own requestPermissions is used so the result is delivered to this
			// fragment's onRequestPermissionsResult.
			requestPermissions(permissions, 34556);
		}
	}
}
