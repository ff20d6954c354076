package com.torrofen.printhand.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;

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
}
