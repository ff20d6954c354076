/*
 * Passes a driver dialog button click to the static PrinterHandler.callInstallDriver, along with
 * the handler and activity captured when the dialog was built.
 */
package com.torrofen.printhand.ui;

import android.content.DialogInterface;

/** The install button of the printers settings' driver question. */
class InstallDriverListener implements DialogInterface.OnClickListener {
    private final PrinterHandler handler;
    private final BaseActivity activity;

    InstallDriverListener(PrinterHandler handler, BaseActivity activity) {
        this.handler = handler;
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // The dialog and the index of the button pressed are passed on unchanged.
        PrinterHandler.callInstallDriver(handler, activity, dialog, which);
    }
}
