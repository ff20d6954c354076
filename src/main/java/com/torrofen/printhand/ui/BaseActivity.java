/*
 * Adds the older screens' convenience methods on top of ActivityWithProgress, mostly as thin
 * forwards. These include resource-id and default-id variants of progress, message and error
 * display, dialog builders for errors and network choices, and a pack install that throws on
 * failure. It also holds state flags that subclasses set and read. Several methods alias one
 * another; for example, showProgressDialog(String) goes through showProgressMessage to the default
 * progress id.
 */
package com.torrofen.printhand.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;

import com.torrofen.printhand.App;
import com.torrofen.printhand.PrintHand;

import com.torrofen.printhand.R;

import java.io.IOException;

import app.printing.PrintStatus;
import printing.PrintResultCode;

/**
 * Base of the older screens: the progress and messages of ActivityWithProgress, with the older
 * members those screens call: flags for a screen that sets its own layout and one that is set up,
 * a progress message, an error dialog, the library (pack) installs and network prompts, one that awaits
 * a result, and the scan hook.
 */
public abstract class BaseActivity extends ActivityWithProgress {

    /** The screen sets its whole layout itself. */
    protected boolean customLayout;
    /** The screen has set itself up. */
    protected boolean initialized;
    /** Another screen's result is awaited; the screen puts off refreshing until it comes. */
    protected boolean waitingForResult;

    /** Shown as the progress that hideProgress() closes. */
    public void showProgressMessage(String message) {
        showProgress(message);
    }

    public void dismissProgress() {
        hideProgress();
    }

    /** The message with one OK button, which calls the listener. */
    public void showErrorDialog(int message, DialogInterface.OnClickListener listener) {
        // Back presses and outside taps do not close this dialog, so the OK button and its
        // listener are the only way out.
        new AlertDialog.Builder(this).setMessage(message).setCancelable(false).setPositiveButton(android.R.string.ok, listener).show();
    }

    public void showMessage(int messageResId) {
        showMessage(getString(messageResId));
    }

    /** The error text of messageResId, followed by the detail message when there is one. */
    public void showError(int messageResId, String message) {
        // A null or empty detail shows only the resource text. Otherwise resource "Failed" and
        // detail "timeout" read "Failed: timeout".
        showError(message == null || message.isEmpty() ? getString(messageResId) : getString(messageResId) + ": " + message);
    }

    /**
     * Installs the pack a library key names (its first "|" field) through the pack manager and
     * waits for it; throws with the pack manager's reason when it fails.
     */
    public void installLibrary(String key, boolean augment, boolean showErrors) throws IOException {
        // Only the text before the first "|" names the pack, so "pdf|x|y" installs "pdf". A key
        // without "|" is used whole.
        String pack = key.split("\\|")[0];
        // The install call's boolean decides success. On failure, the loader's status text for the
        // same pack becomes the exception message.
        if (!PrintHand.driverManager.install(pack, false, null)) {
            throw new IOException(((App) getApplication()).getLibraryLoader().getStatusText(pack));
        }
    }

    /** Asks to switch a network on: Wi-Fi, or the mobile data settings when that choice is given. */
    public void showNetworkChoiceDialog(int messageResId, DialogInterface.OnClickListener wifiListener,
                                        DialogInterface.OnClickListener mobileListener, int wifiLabelResId,
                                        int mobileLabelResId, boolean cancelable) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setMessage(messageResId)
                .setCancelable(cancelable)
                .setPositiveButton(wifiLabelResId, wifiListener);
        // The neutral button is added only when a mobile listener is given. The Cancel button,
        // which only closes the dialog, is always added.
        if (mobileListener != null) {
            builder.setNeutralButton(mobileLabelResId, mobileListener);
        }
        builder.setNegativeButton(android.R.string.cancel, null).show();
    }

    /** The message with one OK button; the listener hears the dialog close. */
    public void showErrorDialog(String message, DialogInterface.OnDismissListener listener) {
        // Unlike the resource-id variant, this dialog stays cancelable, and the listener fires on
        // every dismissal, not only on OK.
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, null).setOnDismissListener(listener).show();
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

    public void showProgressDialog(String text) {
        showProgressMessage(text);
    }

    public void hideProgressDialog() {
        dismissProgress();
    }

    /** The percentage done of the progress showProgressDialog opened. */
    public void updateProgress(int percent) {
        // This targets DEFAULT_PROGRESS_ID, the dialog that showProgressDialog(String) opens, and
        // resets its text to the processing string.
        updateProgressDialog(DEFAULT_PROGRESS_ID, getString(R.string.processing), percent);
    }

    public void showDriverResult(PrintResultCode result) {
        // The result's message follows the driver setup error text after a blank line.
        showMessage(getString(R.string.driver_setup_error_text) + "\n\n" + result.message);
    }
}
