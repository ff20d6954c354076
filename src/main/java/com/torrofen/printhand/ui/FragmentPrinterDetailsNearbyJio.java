/*
 * Lists printers found nearby over one transport: Wi‑Fi, scanner-only Wi‑Fi, Bluetooth, Wi‑Fi
 * Direct or USB, chosen in onCreateView from getPrinterType. A static discovery object, taken from
 * ActivityPrinter per transport, runs the scan and posts messages to handler, which refills the
 * printers list, the scanning label and the empty view. scanForMode creates a scan, reattaches to
 * one already running, or rescans on request, after checkConnectivity has confirmed the radio is
 * on. Tapping a printer runs the same checks, then connectToPrinter requests drivers and either
 * uses a ready driver or starts printer setup. In scanner mode, missing scan libraries are offered
 * on resume and installed by DriverSetupTask before scanning starts.
 */
package com.torrofen.printhand.ui;

import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.torrofen.ErrorReporter;
import com.torrofen.printhand.PrintHand;
import com.torrofen.printhand.PrinterSetupHandler;
import com.torrofen.printhand.R;
import com.torrofen.printhand.ui.dialog.DialogFragmentChooseScanDrivers;
import com.torrofen.printhand.ui.dialog.DialogFragmentPrinterManualSetup;
import com.torrofen.printhand.ui.dialog.MessageDialogBuilder;
import com.torrofen.printhand.ui.widget.PrinterListAdapter;
import com.torrofen.printhand.ui.wizard.WizardPrinterFragment;
import com.torrofen.printhand.util.AppConfig;
import com.torrofen.printhand.util.ListUtils;
import com.torrofen.printhand.util.ListViewUtils;
import com.torrofen.printhand.util.NetworkUtils;
import com.torrofen.printhandutils.WifiConfigUtils;
import com.torrofen.printhandutils.WifiDirectUtils;
import com.torrofen.printservice.IConnectionType;
import com.torrofen.printservice.IDriver;
import com.torrofen.printservice.IDriversCallback;
import com.torrofen.printservice.IPrinter;
import com.torrofen.printservice.Result;
import com.torrofen.printservice.ResultType;
import com.torrofen.printservice.core.Printer;
import com.torrofen.printservice.core.scan.ScanBackend;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

public class FragmentPrinterDetailsNearbyJio extends FragmentPrinterDetailsBase {

	/**
	 * Set once in onCreateView; every transport-specific branch in this class switches on it.
	 */
	private Nearby mode;
	/**
	 * Static, so it outlives any one fragment instance and a scan that is still running can be
	 * picked up by the next one. onCreateView reloads it from ActivityPrinter's discovery for the
	 * transport, and scanForMode creates it when it is null.
	 */
	private static ActivityPrinter.PrinterDiscovery scanner;

	private View rootView;
	Button actionButton;
	private Button manualSetupButton;
	private View scanningView;
	private TextView scanningText;
	private View emptyView;
	/**
	 * Set when the scan libraries are not ready at creation; onResume clears it and opens the
	 * driver chooser once.
	 */
	boolean showDriverDialogOnResume = false;
	
	private enum Nearby {
		WIFI, BLUETOOTH, WIFIDIRECT, USB, SCANWIFI;
	}
	
	/**
	 * Passes skipCheck=false, so a new scan or a rescan first goes through checkConnectivity.
	 */
	void startScan(boolean userRequested) {
		scanForMode(userRequested, false);
	}
	
	/**
	 * Returns true only when the caller may scan now. It returns false when a dialog was shown
	 * instead, or when the Ethernet path has already started the scan itself, so the caller does
	 * not scan twice. Every caller passes true as userRequested and its own flag as allowScan, and
	 * allowScan becomes the userRequested of any scan started from here.
	 */
	private boolean checkConnectivity(final boolean userRequested, final boolean allowScan) {
		switch (mode) {
		case WIFI:
		case SCANWIFI:
			// Wi‑Fi counts as usable when it is connected or merely available; a connected
			// Ethernet link is only considered for user-requested checks.
			if (!(NetworkUtils.isWifiConnected(activity)
					|| NetworkUtils.isWifiAvailable(activity))) {
				if (userRequested && NetworkUtils.isEthernetConnected(activity)) {
					if (AppConfig.allowEthernetWithoutWifi()) {
						scanForMode(allowScan, true);
						return false;
					} else {
						MessageDialogBuilder dialog = new MessageDialogBuilder(
								activity,
								getResources().getString(
										R.string.label_ethernet_enabled_wifi_required),
								R.string.button_ok, new OnClickListener() {

									@Override
									public void onClick(
											DialogInterface arg0, int arg1) {
										WifiConfigUtils
												.openWifiSettings(activity, 0);
									}
								}, R.string.button_cancel);
						// The "don't show" choice is stored under the same key as the Ethernet
						// dialog in onPrinterItemClick, so one choice covers both scanning and
						// connecting. onSkip scans with the check skipped.
						dialog.setDontShowOption(
								getResources().getString(
										R.string.label_check_dontshow)
										+ ", " + getResources().getString(R.string.button_scan_anyway).toLowerCase(),
								"dont_show_ethernet_check_dialog",
								new MessageDialogBuilder.OnSkipListener() {

									@Override
									public void onSkip() {
										scanForMode(allowScan, true);
									}
								}).setCancelable(false)
								.setNeutralButton(R.string.button_scan_anyway, new OnClickListener() {
									
									@Override
									public void onClick(DialogInterface dialog, int which) {
										scanForMode(allowScan, true);																			
										dialog.cancel();
									}
								}).show();
					}
				} else {
					new MessageDialogBuilder(
							activity,
							getResources().getString(
									R.string.label_wifi_required),
							R.string.button_ok, new OnClickListener() {

								@Override
								public void onClick(DialogInterface arg0,
										int arg1) {
									WifiConfigUtils
											.openWifiSettings(activity, 0);
								}
							}, R.string.button_cancel).show();
				}
				return false;
			}
			break;
		case BLUETOOTH:
			if (!NetworkUtils.isBluetoothEnabled(activity)) {
				// The "enginasion" edition only gets an OK that closes the dialog; other editions
				// get a button that opens the Bluetooth settings through a chooser.
				if (PrintHand.getEdition().equals("enginasion")) {
					MessageDialogBuilder dialog = new MessageDialogBuilder(
							activity,
							getResources().getString(
									R.string.label_bluetooth_required),
							R.string.button_ok, new OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.cancel();
								}
							}, 0);
					dialog.show();					
				} else {
					MessageDialogBuilder dialog = new MessageDialogBuilder(
							activity,
							getResources().getString(
									R.string.label_bluetooth_required),
							R.string.button_ok, new OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									startActivity(Intent.createChooser(
											new Intent(
													Settings.ACTION_BLUETOOTH_SETTINGS),
											getResources()
													.getString(
															R.string.error_open_bluetooth_settings)));
								}
							}, R.string.button_cancel);
					dialog.show();
				}
				return false;
			} 
			break;
		case WIFIDIRECT:
			if (!WifiDirectUtils.isWifiDirectEnabled()) {
				MessageDialogBuilder dialog = new MessageDialogBuilder(
						activity,
						getResources().getString(
								R.string.label_wifidirect_required),
						R.string.button_ok, new OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								startActivity(Intent
										.createChooser(
												new Intent(
														Settings.ACTION_WIFI_SETTINGS),
												getResources()
														.getString(
																R.string.error_open_wifi_settings)));
							}
						}, R.string.button_cancel);
				dialog.show();
				return false;
			}
			break;
		}
		return true;
	}

	/**
	 * Receives messages from the discovery: 0 brings the found list in obj, 1 clears the list and
	 * marks it as scanning, 2 marks the scan as finished, 3 brings an error Result in obj, and
	 * 9999 only refreshes the list selection. Exceptions in cases 0 to 2 are reported, not
	 * rethrown.
	 */
	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				try {
					clearPrinters();
					// In scanner mode only printers for which Printer.isScanner is true are kept,
					// and the cast requires each discovered IPrinter to be a Printer. For example,
					// if 5 devices are found and 2 are scanners, the list shows 2.
					if (mode == Nearby.SCANWIFI) {
						List<IPrinter> found = new ArrayList<IPrinter>();
						for (IPrinter printer : (List<IPrinter>) msg.obj) {
							if (((Printer) printer).isScanner()) found.add(printer);
						}
						if (found.size() > 0) printers.addAll(found);
					} else {
						printers.addAll((List<IPrinter>) msg.obj);
					}
					adapter.notifyDataSetChanged();
					if (embedded) {
						// In the embedded layout the list selection is refreshed 100 ms later,
						// posted to this same handler.
						postDelayed(new Runnable() {

							@Override
							public void run() {
								ListViewUtils.refreshSelection((ListView) rootView
										.findViewById(android.R.id.list));
							}
						}, 100);
					}
					updateScanStatus();
				} catch (Exception e) {
					ErrorReporter.report(e);
				}
				break;
			case 1:
				try {
					clearPrinters();
					adapter.notifyDataSetChanged();
					if (embedded) {
						postDelayed(new Runnable() {

							@Override
							public void run() {
								ListViewUtils.refreshSelection((ListView) rootView
										.findViewById(android.R.id.list));
							}
						}, 100);
					}
					updateScanStatus();
					updateEmptyState(true);
					break;
				} catch (Exception e) {
					ErrorReporter.report(e);
				}
				break;
			case 2:
				try {
					updateScanStatus();
					if (embedded) {
						postDelayed(new Runnable() {

							@Override
							public void run() {
								ListViewUtils.refreshSelection((ListView) rootView
										.findViewById(android.R.id.list));
							}
						}, 100);
					}
					updateEmptyState(false);
					// Case 2 arrives once scanning is over, so an empty list at this point means
					// nothing was found; showNoPrintersDialog decides whether a dialog actually
					// appears.
					if (printers.size() == 0) {
						showNoPrintersDialog();
					}
				} catch (Exception e) {
					ErrorReporter.report(e);
				}
				break;
			case 3:
				// A disabled Wi‑Fi Direct error inside the printer wizard is passed to the parent
				// fragment, only while that fragment is added; outside the wizard it shows the
				// activity's dialog. Any other error is shown through showResultError. The scan
				// status is refreshed in every case.
				if (((Result) msg.obj).getType().equals(
						ResultType.ERROR_WIFIDIRECT_DISABLED)) {
					Fragment fragment = getParentFragment();
					if (fragment != null
							&& fragment instanceof WizardPrinterFragment) {
						if (fragment.isAdded()) {
							((WizardPrinterFragment) fragment)
									.setWifiDirectEnabled(false);
						}
					} else {
						showWifiDirectDialog();
					}
				} else {
					try {
						activity
								.showResultError((Result) msg.obj);
					} catch (Exception e) {
						ErrorReporter.report(e);
					}
				}
				updateScanStatus();
				break;
			case 9999:
				if (embedded) {
					postDelayed(new Runnable() {

						@Override
						public void run() {
							ListViewUtils.refreshSelection((ListView) rootView
									.findViewById(android.R.id.list));
						}
					}, 100);
				}
				break;
			}
		}
	};
	
	/**
	 * Stores the printer, and later its transport and driver, in ActivityPrinter's static fields;
	 * setup and onResume read them from there. The first connection type and the first driver for
	 * that type are picked. For example, with types [A, B] and drivers {A: [d1, d2]}, transport A
	 * and driver d1 are used. A ready driver sends driverHandler message 0, a driver that is not
	 * ready starts setupPrinter through setupHandler, and a type with no drivers sends message 1.
	 * A printer with no connection types gets nothing after onStart.
	 */
	private void connectToPrinter(final IPrinter printer) {
		ActivityPrinter.printer = printer;
		
		IDriversCallback callback = new IDriversCallback() {

			@Override
			public void onStart() {
				setupHandler.start();
			}

			@Override
			public void onDriversLoaded(
					LinkedHashMap<IConnectionType, List<IDriver>> settings) {
				List<IConnectionType> item = ActivityPrinter.printer.getConnectionTypes();
				if (item != null && item.size() > 0) {
					ActivityPrinter.transport = ActivityPrinter.printer
							.getConnectionTypes().get(0);
					List<IDriver> options = settings
							.get(ActivityPrinter.transport);
					if (options != null
							&& options.size() > 0) {
						ActivityPrinter.driver = settings.get(
								ActivityPrinter.transport).get(0);
						if (ActivityPrinter.driver
								.isReady()) {
							driverHandler.sendEmptyMessage(0);
						} else {
							PrintHand.printersManager.setupPrinter(
									ActivityPrinter.printer,
									ActivityPrinter.driver,
									ActivityPrinter.transport,
									false, setupHandler);
							// Marks app-wide that a printer setup is under way.
							PrintHand.printerSetupStarted = true;
						}
					} else {
						driverHandler.sendEmptyMessage(1);
					}
				}
			}
		};	
		
		PrintHand.printersManager.requestDrivers(ActivityPrinter.printer, callback);
		
	}
	
	private void updateEmptyState(boolean scanning) {
		// Does nothing once the activity is gone or finishing, or before the list exists.
		if (activity == null || activity.isFinishing() || printers == null) return;
		// The list is hidden only when the scan is over and the list is empty. The empty text also
		// needs the scanning view to be gone: a finished scan with 0 printers shows it, and a scan
		// in progress never does.
		boolean empty = !scanning && printers.size() == 0;
		emptyView.setVisibility(empty && scanningView.getVisibility() == View.GONE ? View.VISIBLE : View.GONE);
		rootView.findViewById(android.R.id.list).setVisibility(empty ? View.GONE : View.VISIBLE);
	}
	
	/**
	 * For each transport there are three cases. With no discovery, it checks connectivity unless
	 * skipCheck is set, then creates the discovery and starts it. With status 1, a scan is
	 * running, so only the handler is reattached. Otherwise the discovery is idle or finished, and
	 * it rescans only when userRequested and the check passes or is skipped. Scanner mode shares
	 * the Wi‑Fi branch, and USB has no connectivity check.
	 */
	private void scanForMode(boolean userRequested, boolean skipCheck) {
		switch (mode) {
		case WIFI:
		case SCANWIFI:
			if (scanner == null) {
				if (!skipCheck && !checkConnectivity(true, userRequested)) return;
				scanner = ActivityPrinter.createWifiDiscovery(handler);
				// A config switch chooses between the two Wi‑Fi discovery methods, both for a
				// first scan and for a rescan.
				if (AppConfig.useAlternativeWifiDiscovery()) {
					PrintHand.printersManager.discoverWifiPrintersAlternative(scanner);
				} else {
					PrintHand.printersManager.discoverWifiPrinters(scanner);
				}
			} else if (scanner.status == 1) {
				// a scan is already running: only reattach the handler
				scanner.setHandler(handler);
			} else if (userRequested && (skipCheck || checkConnectivity(true, userRequested))) {
				// The handler is reattached before rediscovery so results reach this fragment
				// instance rather than an earlier one.
				scanner.setHandler(handler);
				if (AppConfig.useAlternativeWifiDiscovery()) {
					PrintHand.printersManager.discoverWifiPrintersAlternative(scanner);
				} else {
					PrintHand.printersManager.discoverWifiPrinters(scanner);
				}
			}
			break;
		case BLUETOOTH:
			if (scanner == null) {
				if (!skipCheck && !checkConnectivity(true, userRequested)) return;
				scanner = ActivityPrinter.createBluetoothDiscovery(handler);
				PrintHand.printersManager.discoverBluetoothPrinters(scanner);
			} else if (scanner.status == 1) {
				scanner.setHandler(handler);
			} else if (userRequested && (skipCheck || checkConnectivity(true, userRequested))) {
				scanner.setHandler(handler);
				PrintHand.printersManager.discoverBluetoothPrinters(scanner);
			}
			break;
		case WIFIDIRECT:
			if (scanner == null) {
				if (!skipCheck && !checkConnectivity(true, userRequested)) return;
				scanner = ActivityPrinter.createWifiDirectDiscovery(handler);
				PrintHand.printersManager.discoverWifiDirectPrinters(scanner);
			} else if (scanner.status == 1) {
				scanner.setHandler(handler);
			} else if (userRequested && (skipCheck || checkConnectivity(true, userRequested))) {
				scanner.setHandler(handler);
				PrintHand.printersManager.discoverWifiDirectPrinters(scanner);
			}
			break;
		case USB:
			if (scanner == null) {
				scanner = ActivityPrinter.createUsbDiscovery(handler);
				PrintHand.printersManager.discoverUsbPrinters(scanner);
			} else if (scanner.status == 1) {
				scanner.setHandler(handler);
			} else if (userRequested) {
				scanner.setHandler(handler);
				PrintHand.printersManager.discoverUsbPrinters(scanner);
			}
			break;
		}
	}
	
	/**
	 * Updates the label, the action button and the spinner from the discovery's status and the
	 * current list size. It does nothing while detached, because getResources needs an attached
	 * fragment. While scanning, the action button is disabled; when finished, it is enabled again
	 * and the spinner is hidden.
	 */
	private void updateScanStatus() {
		if (scanner == null) return;
		if (isAdded()) {
			int size = 0;
			if (printers != null) {
				size = printers.size();
			}
			// status 0: idle, 1: scanning, 2: scan finished
			switch (scanner.status) {
			case 0:
				scanningText.setText(String.format(getResources().getString(R.string.label_printers_found), size));
				break;
			case 1:
				try {
					actionButton.setEnabled(false);
					scanningView.setVisibility(View.VISIBLE);
					scanningText.setText(String.format(getResources().getString(R.string.label_scanning), size));
				} catch (Exception e) {
					e.printStackTrace();
					ErrorReporter.report(e);
				}
				break;
			case 2:
				try {
					actionButton.setEnabled(true);
					scanningView.setVisibility(View.GONE);
					scanningText.setText(String.format(getResources().getString(R.string.label_printers_found), size));
				} catch (Exception e) {
					e.printStackTrace();
					ErrorReporter.report(e);
				}
				break;
			}
		}
	}
	
	private void showNoPrintersDialog() {
		// Scanner mode sets no text here and keeps the resource id 0.
		int text = 0;
		switch (mode) {
		case WIFI:
			text = R.string.dialog_no_wifi_printers_text;
			break;
		case BLUETOOTH:
			text = R.string.dialog_no_bt_printers_text;
			break;
		case USB:
			text = R.string.dialog_no_usb_printers_text;
			break;
		case WIFIDIRECT:
			text = R.string.dialog_no_bt_printers_text;
			break;
		}
		// Only a standalone, visible fragment shows the dialog; the embedded layout relies on its
		// empty view instead.
		if (!embedded && isVisible())										
			new MessageDialogBuilder(activity,
					getResources().getString(
							R.string.label_no_printers_found)
							+ "\n\n"
							+ getResources().getString(
									text,
									getResources().getString(
											R.string.app_name)),
					R.string.button_ok,	new OnClickListener() {
						
						@Override
						public void onClick(
								DialogInterface dialog, int which) {
							dialog.cancel();
						}
					}, 0).show();
	}
	
	private void showWifiDirectDialog() {
		if (isAdded()) {
			activity.showWifiDirectDialog();
		}
	}

	@Override
	public void onPrinterItemClick(ListView listView, View view, int position, long id) {
		// Applies the same transport checks as checkConnectivity, but connects instead of
		// scanning. The dialog callbacks read printers.get(pos) when they are clicked, so they use
		// the list as it is at that moment.
		final String fmode = getPrinterType();
		final int pos = position;
		if (("wifi".equals(fmode) || "scanwifi".equals(fmode))
				&& !(NetworkUtils.isWifiConnected(getActivity())
						|| NetworkUtils
								.isWifiAvailable(getActivity()))) {
			// Without Wi‑Fi, a connected Ethernet link either connects at once, when the config
			// allows it, or asks first, offering "connect anyway".
			if (NetworkUtils.isEthernetConnected(activity)) {
				if (AppConfig.allowEthernetWithoutWifi()) {
					connectToPrinter(printers.get(position));
				} else {
					MessageDialogBuilder dialog = new MessageDialogBuilder(
							activity,
							getResources().getString(
									R.string.label_ethernet_enabled_wifi_required),
							R.string.button_ok, new OnClickListener() {

								@Override
								public void onClick(
										DialogInterface arg0, int arg1) {
									WifiConfigUtils.openWifiSettings(
											activity, 0);
								}
							}, R.string.button_cancel);
					dialog.setDontShowOption(getResources().getString(R.string.label_check_dontshow)
							+ ", " + getResources().getString(R.string.button_connect_anyway).toLowerCase(),
									"dont_show_ethernet_check_dialog", new MessageDialogBuilder.OnSkipListener() {
										
										@Override
										public void onSkip() {
											connectToPrinter(printers.get(pos));
										}
									})
									.setCancelable(false)
									.setNeutralButton(R.string.button_connect_anyway, new OnClickListener() {
										
										@Override
										public void onClick(DialogInterface dialog, int which) {
											connectToPrinter(printers.get(pos));
											dialog.cancel();
										}
									}).show();
				}
			} else {
				new MessageDialogBuilder(activity,
						getResources().getString(
								R.string.label_wifi_required),
						R.string.button_ok, new OnClickListener() {

							@Override
							public void onClick(DialogInterface arg0,
									int arg1) {
								WifiConfigUtils.openWifiSettings(
										activity, 0);
							}
						}, R.string.button_cancel).show();
			}
		} else if ("bluetooth".equals(fmode)
				&& !NetworkUtils.isBluetoothEnabled(activity)) {
			if (PrintHand.getEdition().equals("enginasion")) {
				MessageDialogBuilder dialog = new MessageDialogBuilder(
						activity,
						getResources().getString(
								R.string.label_bluetooth_required),
						R.string.button_ok, new OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.cancel();
							}
						}, 0);
				dialog.show();					
			} else {
				MessageDialogBuilder dialog = new MessageDialogBuilder(
						activity,
						getResources().getString(
								R.string.label_bluetooth_required),
						R.string.button_ok, new OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								startActivity(Intent.createChooser(
										new Intent(
												Settings.ACTION_BLUETOOTH_SETTINGS),
										getResources()
												.getString(
														R.string.error_open_bluetooth_settings)));
							}
						}, R.string.button_cancel);
				dialog.show();
			}

		} else if ("wifidirect".equals(fmode)
				&& !WifiDirectUtils.isWifiDirectEnabled()) {
			// Unlike the handler, this always uses the activity's Wi‑Fi Direct dialog, even inside
			// the wizard.
			showWifiDirectDialog();
		} else {
			connectToPrinter(printers.get(position));
		}
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request code 1 is the code given to the driver chooser in onResume. Its "backends_data"
		// extra starts DriverSetupTask behind a progress dialog; a null parcel starts nothing.
		switch (requestCode) {

		case 1:
			DialogFragmentChooseScanDrivers.BackendsParcel backends = (DialogFragmentChooseScanDrivers.BackendsParcel) data
					.getSerializableExtra("backends_data");
			if (backends != null) {
				activity.showProgressDialog();
				DriverSetupTask mTask = new DriverSetupTask(this,
						backends);
				mTask.execute();
			}
			break;
		}

		super.onActivityResult(requestCode, resultCode, data);
	}


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		// Without a container no view is built, and none of the fields below are set.
		if (container == null) {
			return null;
		}

		activity = (ActivityBase) getActivity();
		rootView = inflater.inflate(R.layout.fragment_printer_details_nearby,
				container, false);
		listView = (ListView) rootView.findViewById(android.R.id.list);
		listView.setOnItemClickListener(itemClickListener);
		listView.setOnItemLongClickListener(itemLongClickListener);
		manualSetupButton = (Button) rootView
				.findViewById(R.id.button_manual_setup);

		// The embedded flag selects the reload button in the bottom panel or the per-mode scan
		// button in the top panel. It is also passed to startScan as userRequested for the
		// automatic scan.
		embedded = isEmbedded();
		
		String fmode = getPrinterType();
		
		// "business" shares Wi‑Fi mode, and any type not listed falls back to USB.
		if ("wifi".equals(fmode)
				|| "business".equals(fmode)) {
			mode = Nearby.WIFI;
			// The manual setup button appears only in Wi‑Fi mode, and only when manual setup is
			// neither disabled nor hidden and the alternative discovery is off.
			if (!(AppConfig.isManualSetupDisabled()
					|| AppConfig.isManualSetupHidden() || AppConfig.useAlternativeWifiDiscovery())) {
				manualSetupButton.setVisibility(View.VISIBLE);
			}
		} else if ("scanwifi".equals(fmode)) {
			mode = Nearby.SCANWIFI;
		} else if ("bluetooth".equals(fmode)) {
			mode = Nearby.BLUETOOTH;
		} else if ("wifidirect".equals(fmode)) {
			mode = Nearby.WIFIDIRECT;
		} else {
			mode = Nearby.USB;
		}
		if (embedded) {
			actionButton = (Button) rootView.findViewById(R.id.button_reload);
			rootView.findViewById(R.id.top_panel).setVisibility(View.GONE);
			rootView.findViewById(R.id.bottom_panel).setVisibility(
					View.VISIBLE);
		} else {
			actionButton = (Button) rootView.findViewById(R.id.button_scan);

			String scanLabelValue = "";
			switch (mode) {
			case WIFI:
				scanLabelValue += getResources().getString(R.string.label_scan_wifi);
				break;
			case BLUETOOTH:
				scanLabelValue += getResources().getString(R.string.label_scan_bluetooth);
				break;
			case WIFIDIRECT:
				scanLabelValue += getResources().getString(R.string.label_scan_wifidirect);
				break;
			case USB:
				scanLabelValue += getResources().getString(R.string.label_scan_usb);
				break;
			case SCANWIFI:
				scanLabelValue += getResources().getString(R.string.label_scan_wifi_scanners);
			}
			actionButton.setText(scanLabelValue);
		}

		actionButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
					startScan(true);
			}
		});
		manualSetupButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				(new DialogFragmentPrinterManualSetup())
						.show(getFragmentManager(),
								"DialogFragmentPrinterManualSetup");
			}
		});

		// Reuses the activity-level discovery for this transport, so results and status from an
		// earlier scan carry over; scanner mode shares the Wi‑Fi discovery.
		switch (mode) {
		case WIFI:
		case SCANWIFI:
			scanner = ActivityPrinter.wifiDiscovery;
			break;
		case BLUETOOTH:
			scanner = ActivityPrinter.bluetoothDiscovery;
			break;
		case WIFIDIRECT:
			scanner = ActivityPrinter.wifiDirectDiscovery;
			break;
		case USB:
			scanner = ActivityPrinter.usbDiscovery;
			break;
		}
		scanningView = rootView.findViewById(R.id.scanning);
		scanningText = (TextView) rootView.findViewById(R.id.scanning_text);
		emptyView = rootView.findViewById(R.id.text_empty);

		// Stays false if the readiness check throws, which in scanner mode sends the user to the
		// driver chooser.
		boolean scannerReady = false;
		try {
			ScanBackend backend = ScanBackend
					.getInstance(PrintHand.getContext());
			scannerReady = PrintHand.printersManager.isLibraryReady(backend,
					true);
		} catch (final Exception e) {
			e.printStackTrace();
			ErrorReporter.report(e);
		}

		setupHandler = new PrinterSetupHandler(setupListener);

		// Only a first creation, with no saved state, builds the list and adapter, preloads
		// earlier results and starts scanning.
		if (savedInstanceState == null) {
			printers = ListUtils.newList();

			if (scanner != null) {
				if (mode == Nearby.SCANWIFI) {
					List<IPrinter> found = new ArrayList<IPrinter>();
					for (IPrinter printer : scanner.getPrinters()) {
						if (((Printer) printer).isScanner()) found.add(printer);
					}
					if (found.size() > 0) printers.addAll(found);
				} else if (mode != Nearby.WIFIDIRECT) {
					printers.addAll(scanner.getPrinters());
				}
			}

			adapter = new PrinterListAdapter(activity, printers);
			listView.setAdapter(adapter);
			if (mode == Nearby.SCANWIFI) {
				try {
					if (scannerReady) {
						showDriverDialogOnResume = false;
						// startScan(embedded) lets only the embedded layout rescan a finished
						// discovery automatically; the standalone layout only creates a scan or
						// reattaches to one.
						startScan(embedded);
					} else {
						showDriverDialogOnResume = true;
						actionButton.setEnabled(false);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else {
				startScan(embedded);
			}
			if (embedded)
				handler.sendEmptyMessage(9999);
		}
		return rootView;
	}

	@Override
	public void onPause() {
		// Wi‑Fi Direct results are dropped on pause, so the list shows only what a later scan
		// finds.
		if (mode == Nearby.WIFIDIRECT) {
			clearPrinters();
			adapter.notifyDataSetChanged();
			scanningText.setText("");
		}
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		updateEmptyState(false);
		
		// The chooser targets this fragment with request code 1, so its result comes back through
		// onActivityResult.
		if (showDriverDialogOnResume) {
			clearPrinters();
			showDriverDialogOnResume = false;
			DialogFragmentChooseScanDrivers dialog = DialogFragmentChooseScanDrivers.newInstance();
			FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
			dialog.setTargetFragment(FragmentPrinterDetailsNearbyJio.this, 1);
			fragmentTransaction.add(dialog, "scanDriverDialog");
			fragmentTransaction.commit();
		}
		
		// The pending flag is cleared before the connection check, so if Wi‑Fi Direct is not
		// connected on this resume the setup is dropped rather than retried on the next one.
		if (mode == Nearby.WIFIDIRECT && pendingWifiDirectSetup) {
			pendingWifiDirectSetup = false;
			if (WifiDirectUtils.isWifiDirectConnected(activity)) {
				PrintHand.printersManager.setupPrinter(
						ActivityPrinter.printer, ActivityPrinter.driver,
						ActivityPrinter.transport, true, setupHandler);
			}
		}
	}

}
