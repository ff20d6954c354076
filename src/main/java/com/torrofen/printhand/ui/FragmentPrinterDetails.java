/*
 * Base of the printer list screens. newInstance returns the Windows share subclass or the nearby
 * one, which fill the list fields and route taps to onListItemClick. A picked printer goes through
 * continueWithPrinter: the drivers load, the first one is stored in ActivityPrinter, and
 * setupPrinter reports to a ProgressCallback that shows progress, makes the printer current and
 * then moves the wizard on or closes the screen. The two main-thread handlers turn numbered
 * outcomes into that same success path, the driver step or an error. State passes through
 * ActivityPrinter's static fields, so these must be set first.
 */
package com.torrofen.printhand.ui;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.torrofen.printhand.App;
import com.torrofen.printhand.R;
import com.torrofen.printhand.ui.wizard.ActivityWizard;

import java.util.List;
import java.util.UUID;

import app.printing.ResultCallback;
import init.InitResult;

/**
 * The older printer screens: the list of printers of one kind (type: wifi, bluetooth, wifidirect,
 * usb; smb for Windows shares), embedded in the setup wizard or shown on its own. A printer picked
 * is set up with its first driver; on its own the screen then closes with result 1, in the wizard
 * the wizard goes on to its driver or finish step.
 */
public class FragmentPrinterDetails extends Fragment {

	protected List foundPrinters;
	protected BaseAdapter listAdapter;
	protected ListView listView;
	/**
	 * Must be set before continueWithPrinter runs, which shows its progress here.
	 */
	protected ActivityWithProgress hostActivity;
	/** The Windows share screen's names for the host, its printers and its list's adapter. */
	protected ActivityWithProgress activity;
	protected List printers;
	protected BaseAdapter adapter;

	/**
	 * Taps go to onListItemClick with this fragment's listView, not with the AdapterView that was
	 * tapped.
	 */
	protected final AdapterView.OnItemClickListener itemClickListener =
			(parent, view, position, id) -> onListItemClick(listView, view, position, id);

	/** 0: the driver found is barred for this edition; 1: no driver found for the printer. */
	protected final Handler detailsHandler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			// Fetched at delivery time, so a message that arrives after the fragment is detached
			// finds null and does nothing.
			ActivityWithProgress host = (ActivityWithProgress) getActivity();
			// In the wizard, either code leads to the driver choice instead of an error.
			if (host instanceof ActivityWizard) {
				((ActivityWizard) host).showStep("choose_driver");
			} else if (host != null && !host.isFinishing()) {
				host.showError(getString(msg.what == 0 ? R.string.driver_not_available : R.string.driver_not_found));
			}
		}
	};

	/** 0: the printer picked is ready without a setup; 1: no driver found for it. */
	protected final Handler handler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			// Code 0 skips setup and runs the success path directly with an ok result, making
			// ActivityPrinter.selectedPrinter current.
			if (msg.what == 0) {
				new ProgressCallback("").onProgress(null, InitResult.ok());
			} else {
				// Every other code is passed on with its number, so 1 shows driver_not_found.
				detailsHandler.sendEmptyMessage(msg.what);
			}
		}
	};

	public static FragmentPrinterDetails newInstance(String type) {
		return newInstance(type, false);
	}

	public static FragmentPrinterDetails newInstance(String type, boolean embedded) {
		// Only the type "smb" gets the Windows share screen; every other type, including null,
		// gets the nearby one.
		FragmentPrinterDetails fragment = "smb".equals(type) ? new FragmentPrinterDetailsSMB() : new FragmentPrinterDetailsNearby();
		Bundle args = new Bundle();
		args.putString("type", type);
		args.putBoolean("embedded", embedded);
		fragment.setArguments(args);
		return fragment;
	}

	/** The kind of printers listed (the type the screen was made with). */
	public String getConnectionKind() {
		return getArguments() == null ? null : getArguments().getString("type");
	}

	/**
	 * Does nothing here; the tap handling comes from the screen that fills the list.
	 */
	public void onListItemClick(ListView l, View v, int position, long id) {
	}

	/** Says why the permissions are needed, with the way to the app's settings to grant them. */
	protected void showPermissionRationale(String[] permissions, int messageResId) {
		// Sends the user to this app's system details page through a package URI.
		new AlertDialog.Builder(requireContext())
				.setMessage(messageResId)
				.setPositiveButton(R.string.open_settings, (dialog, which) -> startActivity(
						new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", requireContext().getPackageName(), null))))
				.setNegativeButton(android.R.string.cancel, null)
				.show();
	}

	/** A printer added by its address (ActivityPrinter.printer and printerPort) is set up with its first driver. */
	protected void continueWithPrinter() {
		String taskId = UUID.randomUUID().toString();
		hostActivity.showProgress(taskId, getString(R.string.please_wait));
		((App) requireContext().getApplicationContext()).getDocumentEngine().loadDrivers(ActivityPrinter.printer, drivers -> {
			hostActivity.hideProgress(taskId);
			// No driver means message 1: the driver step in the wizard, or driver_not_found
			// elsewhere.
			if (drivers.isEmpty()) {
				detailsHandler.sendEmptyMessage(1);
				return;
			}
			// Always the first driver; the others are not offered.
			ActivityPrinter.printerDriver = (model.PrinterRecord) drivers.get(0);
			String setupId = UUID.randomUUID().toString();
			// Setup gets its own progress entry, which the callback updates and closes under this
			// id.
			hostActivity.showProgress(setupId, getString(R.string.please_wait));
			((App) requireContext().getApplicationContext()).getDocumentEngine().setupPrinter(ActivityPrinter.printer,
					ActivityPrinter.printerDriver, ActivityPrinter.printerPort, false, new ProgressCallback(setupId));
		});
	}

	/**
	 * Follows a printer's setup: the progress in percent, then its result; the printer set up
	 * (ActivityPrinter.selectedPrinter) becomes current. In the wizard, code 7 (the driver's pack
	 * is not installed) leads to its driver step.
	 */
	protected class ProgressCallback implements ResultCallback {
		private final String taskId;

		public ProgressCallback(String taskId) {
			this.taskId = taskId;
		}

		@Override
		public void onProgress(Integer progress, InitResult result) {
			// Looked up on every call, because setup may report after the activity has gone.
			ActivityWithProgress hostActivity = (ActivityWithProgress) getActivity();
			if (hostActivity == null) {
				return;
			}
			// Setup may report from another thread, so all UI work is posted here.
			hostActivity.runOnUiThread(() -> {
				if (hostActivity.isFinishing()) {
					return;
				}
				if (result == null) {
					// A null result marks a progress report, so 40 shows as "40%".
					hostActivity.updateProgress(taskId, progress + "%");
					return;
				}
				hostActivity.hideProgress(taskId);
				if (!result.hasError) {
					((App) hostActivity.getApplication()).getDocumentEngine().setCurrentPrinter(ActivityPrinter.selectedPrinter);
				}
				if (hostActivity instanceof ActivityWizard) {
					((ActivityWizard) hostActivity).showStep(!result.hasError ? "finish" : result.errorCode == 7 ? "driver" : "choose_driver");
				} else if (result.hasError) {
					hostActivity.onInitResult(0, result);
				} else {
					// On its own, the screen closes with result 1 after a successful setup.
					hostActivity.setResult(1);
					hostActivity.finish();
				}
			});
		}
	}

	/** The Windows share screen's name for the setup's follower. */
	protected class PrepareCallback extends ProgressCallback {
		public PrepareCallback(String taskId) {
			super(taskId);
		}
	}
}
