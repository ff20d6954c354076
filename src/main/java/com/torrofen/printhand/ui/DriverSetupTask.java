/*
 * Installs the user's chosen scan driver libraries off the UI thread for
 * FragmentPrinterDetailsNearbyJio, then decides whether scanning can resume. doInBackground hands
 * off to setupDrivers, whose install callbacks pass progress through publishProgress to
 * showProgress on the UI thread. onPostExecute passes the result to finishSetup, which closes the
 * progress dialog, checks that the engine loads, and then either re-enables scanning or shows an
 * installation error.
 */
package com.torrofen.printhand.ui;

import android.os.AsyncTask;

import com.torrofen.printhand.PrintHand;
import com.torrofen.printhand.R;
import com.torrofen.printhand.ui.dialog.DialogFragmentChooseScanDrivers;
import com.torrofen.printservice.ISetupCallback;
import com.torrofen.printservice.PrintersManager;
import com.torrofen.printservice.core.scan.ScanLibrary;

import java.util.Iterator;

// Installs the selected scan driver libraries in the background, then restarts the scan
class DriverSetupTask extends
		AsyncTask<Void, ProgressUpdate, com.torrofen.printservice.Result> {

	/**
	 * The owning fragment; its activity's dialogs, its actionButton and startScan are used from
	 * the UI-thread callbacks once progress arrives or setup ends.
	 */
	final FragmentPrinterDetailsNearbyJio fragment;
	final DialogFragmentChooseScanDrivers.BackendsParcel backends;

	DriverSetupTask(FragmentPrinterDetailsNearbyJio fragmentPrinterDetailsNearbyJio,
			DialogFragmentChooseScanDrivers.BackendsParcel param) {
		fragment = fragmentPrinterDetailsNearbyJio;
		backends = param;
	}

	@Override
	protected void onPreExecute() {
	}

	/**
	 * Goes through the items in order and installs only those that are selected and not yet
	 * installed. It stops at the first failed install, so later selections are never tried. For
	 * example, with three selected backends where the second fails, the first is installed, the
	 * third is skipped and SETUP_ERROR is returned. With nothing selected, or everything already
	 * installed, it returns OK.
	 */
	protected com.torrofen.printservice.Result setupDrivers(Void... res) {
		com.torrofen.printservice.Result result = com.torrofen.printservice.Result.OK;

		Iterator<DialogFragmentChooseScanDrivers.BackendItem> backendsItems = backends.getItems().iterator();

		if (backendsItems != null) {
			while (backendsItems.hasNext()) {
				final DialogFragmentChooseScanDrivers.BackendItem backend = backendsItems.next();
				if (backend.isSelected()
						&& !PrintHand.printersManager
								.isLibraryInstalled((ScanLibrary) backend.getBackend())) {
					if (!PrintHand.printersManager.installLibrary(backend.getBackend(),
								true, new ISetupCallback() {

									@Override
									public void onFinish(
											com.torrofen.printservice.Result result) {
									}

									@Override
									public void onProgress(int value) {
										// Progress updates carry null text, which makes
										// showProgress only move the open progress dialog.
										publishProgress(new ProgressUpdate(fragment, value, null));
									}

									@Override
									public void onStart() {
										// The start update carries the backend's name, which makes
										// showProgress swap in a new "processing" message for this
										// backend.
										publishProgress(new ProgressUpdate(fragment, 0, backend.getBackend().getName()));
									}

								})) {
						return com.torrofen.printservice.Result.SETUP_ERROR;
					}
				}
			}
		}
		return result;
	}

	protected void finishSetup(com.torrofen.printservice.Result result) {
		fragment.activity.hideProgressDialog();
		boolean engineIsLoaded = true;
		// The engine check can throw UnsatisfiedLinkError when the native library cannot be
		// linked; that case is reported with the library name and treated as not loaded.
		try {
			engineIsLoaded = PrintHand.printersManager.isEngineLoaded();
		} catch (final UnsatisfiedLinkError e) {
			e.printStackTrace();
			PrintersManager.reportErrorWithNote(e, "lib name = " + PrintHand.printersManager.getLibraryName());
			engineIsLoaded = false;
		}
		if (result == com.torrofen.printservice.Result.OK && engineIsLoaded) {
			fragment.actionButton.setEnabled(true);
			fragment.startScan(fragment.embedded);
		} else {
			fragment.activity.showErrorMessage(fragment.activity.getString(R.string.error_library_pack_installation));
		}
	}

	protected void showProgress(ProgressUpdate... update) {
		if (update[0].text != null) {
			fragment.activity.hideProgressDialog();
			fragment.activity.showProgressMessage(fragment.activity.getResources().getString(R.string.label_processing) + " " + update[0].text);
		} else {
			fragment.activity.updateProgress(update[0].resId.intValue());
		}
	}

	@Override
	protected com.torrofen.printservice.Result doInBackground(
			Void... params) {
		return setupDrivers(params);
	}

	@Override
	protected void onProgressUpdate(ProgressUpdate... values) {
		showProgress(values);
	}

	@Override
	protected void onPostExecute(
			com.torrofen.printservice.Result result) {
		finishSetup(result);
	}

}
