/*
 * Turns messages posted by the printer registry into UI updates on the BaseActivity that hosts
 * FragmentSettingsDetailsPrinters. A message is dropped when the fragment is detached or its
 * activity is gone or finishing, so results that arrive after the screen closes do nothing.
 * Depending on msg.what, it reloads the list, reports a driver result or error, asks whether to
 * install a driver, updates progress or shows a progress dialog. Confirming the install prompt
 * leads through callInstallDriver to the registry's installDriver. That call passes the fragment's
 * same handler, so its replies come back here.
 */
package com.torrofen.printhand.ui;

import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;

import com.torrofen.printhand.App;
import com.torrofen.printhand.R;

import dialogs.ConfirmDialogBuilder;

import printing.PrintResultCode;

class PrinterHandler extends Handler {
    final FragmentSettingsDetailsPrinters printers;

    PrinterHandler(FragmentSettingsDetailsPrinters printers) {
        this.printers = printers;
    }

    @Override
    public void handleMessage(Message msg) {

        // This guard runs before requireActivity, which would throw if the fragment were detached.
        if ((printers.getActivity() == null) || printers.getActivity().isFinishing() || !printers.isAdded()) {
            return;
        }

        final BaseActivity activity = (BaseActivity) printers.requireActivity();

        switch (msg.what) {
            // Both codes end the operation the same way: hide progress, then rebuild the list from
            // the registry.
            case 10:
            case 14:
                activity.hideProgressDialog();
                printers.loadPrinters();
                break;

            case 15:
                activity.hideProgressDialog();
                if (printers.adapter != null) printers.adapter.notifyDataSetChanged();
                // When obj is not a PrintResultCode, the error text appends the "message" string
                // from the message's data bundle.
                if (msg.obj instanceof PrintResultCode) activity.showDriverResult((PrintResultCode) msg.obj);
                else activity.showMessage(printers.getString(R.string.driver_setup_error_text) + "\n\n"
                        + msg.getData().getString("message"));
                break;

            case 11:
                ConfirmDialogBuilder builder = new ConfirmDialogBuilder(activity, printers.getString(R.string.ask_install_driver_text),
                        R.string.install,
                        new InstallDriverListener(this, activity),
                        R.string.cancel);
                // The prompt cannot be cancelled, so the user must choose install or cancel.
                builder.setCancelable(false).show();
                activity.hideProgressDialog();
                break;

            case 12:
                // Reads the int stored under "percent"; if the key is missing, the value is 0.
                activity.updateProgress(msg.getData().getInt("percent"));
                break;

            case 13:
                activity.showProgressDialog(printers.getString(R.string.processing));
                break;

        }

    }

    /**
     * Static entry point that lets InstallDriverListener reach the private installDriver.
     */
    public static void callInstallDriver(PrinterHandler handler, BaseActivity activity, DialogInterface dialog, int which) {
        handler.installDriver(activity, dialog, which);
    }

    private void installDriver(BaseActivity activity, DialogInterface dialog, int which) {
        dialog.cancel();
        // The printer, driver and connection come from ActivityPrinter's static fields, so those
        // must be set before this runs.
        activity.showProgressDialog(printers.getString(R.string.processing));
        ((App) printers.requireContext().getApplicationContext()).getPrinterRegistry()
                .installDriver(ActivityPrinter.selectedPrinter, ActivityPrinter.selectedDriver, ActivityPrinter.selectedConnection, true,
                        printers.handler);
    }
}
