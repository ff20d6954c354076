package com.torrofen.printhand.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;

import app.printing.PrintStatus;

/**
 * The older screens' base: the current base (com.torrofen.printhand.BaseActivity) with the older
 * members those screens call: flags for a screen that sets its own layout, one that is set up and
 * one that awaits a result, progress messages (one, or several by id), error dialogs and the scan hook.
 */
public abstract class BaseActivity extends com.torrofen.printhand.BaseActivity {
    private static final String PROGRESS = "progress";

    /** The screen sets its whole layout itself. */
    protected boolean customLayout;
    /** The screen has set itself up. */
    protected boolean initialized;
    /** Another screen's result is awaited; the screen puts off refreshing until it comes. */
    protected boolean waitingForResult;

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

    /** The message with one OK button; the listener hears the dialog close. */
    public void showErrorDialog(String message, DialogInterface.OnDismissListener listener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, null).setOnDismissListener(listener).show();
    }

    public void showProgress(String id, String text) {
        showProgressDialog(id, text, null);
    }

    public void updateProgress(String id, String text) {
        updateProgressDialog(id, text, null);
    }

    public void hideProgress(String id) {
        dismissProgress(id);
    }

    public void showCancelableProgress(String id, String text, Runnable onCancel) {
        showCancellableProgress(id, text, onCancel);
    }

    /** The error of a job that failed, titled by the state it failed in. */
    public void showResultError(int state, PrintStatus result) {
        showErrorByCode(state, result);
    }

    /** Starts a scan; the scan screen does. */
    public void startScan() {
    }
}
