package com.torrofen.printhand.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;

import com.torrofen.printhand.R;

import printing.PrintResultCode;

/**
 * The older screens' base: the current base (com.torrofen.printhand.BaseActivity) with the older
 * members those screens call: flags for a screen that sets its own layout and one that is set up,
 * a progress message and an error dialog.
 */
public abstract class BaseActivity extends com.torrofen.printhand.BaseActivity {
    private static final String PROGRESS = "progress";

    /** The screen sets its whole layout itself. */
    protected boolean customLayout;
    /** The screen has set itself up. */
    protected boolean initialized;

    public void showProgressMessage(String message) {
        showProgressDialog(PROGRESS, message, null);
    }

    public void hideProgress() {
        dismissProgress(PROGRESS);
    }

    public void dismissProgress() {
        dismissProgress(PROGRESS);
    }

    /** The message with one OK button, which calls the listener. */
    public void showErrorDialog(int message, DialogInterface.OnClickListener listener) {
        new AlertDialog.Builder(this).setMessage(message).setCancelable(false).setPositiveButton(android.R.string.ok, listener).show();
    }

    public void showProgressDialog(String text) {
        showProgressMessage(text);
    }

    public void hideProgressDialog() {
        dismissProgress();
    }

    /** The percentage done of the progress showProgressDialog opened. */
    public void updateProgress(int percent) {
        updateProgressDialog(PROGRESS, getString(R.string.processing), percent);
    }

    public void showMessage(String message) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, null).show();
    }

    public void showDriverResult(PrintResultCode result) {
        showMessage(getString(R.string.driver_setup_error_text) + "\n\n" + result.message);
    }
}
