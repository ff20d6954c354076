/*
 * Wraps the inherited progress and dialog helpers in a simpler API for screens and their
 * fragments, and queues work until the screen is resumed. Overloads with a default id let callers
 * show and hide one progress without tracking ids. Print and setup failures both end in the same
 * code-based error display.
 */
package com.torrofen.printhand.ui;

import android.app.AlertDialog;

import com.torrofen.printhand.BaseActivity;
import com.torrofen.printhand.PrinterFooter;
import com.torrofen.printhand.R;

import java.util.ArrayList;
import java.util.List;

import app.printing.PrintStatus;

import init.InitResult;

/**
 * Base of the screens that show progress and errors for work done by their fragments: progress
 * dialogs keyed by a request id, error and message dialogs, the printer chooser. It works through
 * the progress queue and dialogs of BaseActivity.
 */
public abstract class ActivityWithProgress extends BaseActivity {

    /** The id of the progress shown by showProgress(String), which hideProgress() closes. */
    protected static final String DEFAULT_PROGRESS_ID = "activity_progress";

    /** Work waiting for the screen to be resumed, run in order by onResume. */
    private final List<Runnable> pendingWhenReady = new ArrayList<>();
    /**
     * True between onResume and onPause. runWhenReady reads it to choose between running at once
     * and queueing.
     */
    private boolean ready;

    private PrinterSelector printerSelector;

    /** Opens the chooser of the app's printers (a list of printers when there are none yet). */
    public class PrinterSelector {
        public void open() {
            PrinterFooter.showChooser(ActivityWithProgress.this, false);
        }
    }

    public PrinterSelector getPrinterSelector() {
        // The selector is created on first request and reused afterwards.
        if (printerSelector == null) {
            printerSelector = new PrinterSelector();
        }
        return printerSelector;
    }

    public void showProgress(String id, String text) {
        showProgressDialog(id, text);
    }

    public void showProgress(String text) {
        showProgress(DEFAULT_PROGRESS_ID, text);
    }

    public void updateProgress(String id, String text) {
        updateProgressDialog(id, text);
    }

    public void hideProgress(String id) {
        dismissProgress(id);
    }

    public void hideProgress() {
        hideProgress(DEFAULT_PROGRESS_ID);
    }

    public void showError(String message) {
        showErrorMessage(message);
    }

    /** The error of a failed print, shown with the title of its state (0, 1, 2). */
    public void showError(int errorState, PrintStatus status) {
        showErrorByCode(errorState, status);
    }

    /** The error of a failed setup or start-up step, shown with the title of its state. */
    public void showError(int errorState, InitResult result) {
        // A setup result becomes a failed PrintStatus carrying its code and message, so both kinds
        // of error share one display path.
        showErrorByCode(errorState, PrintStatus.failure(result.errorCode, result.errorMessage));
    }

    /** Shows the error of a result that failed; a successful result shows nothing. */
    public void onInitResult(int errorState, InitResult result) {
        // A null result is ignored, just like a successful one.
        if (result != null && result.hasError) {
            showError(errorState, result);
        }
    }

    public void showMessage(String message) {
        // The first check avoids posting for a closing screen. The second repeats it on the UI
        // thread, because the screen may finish before the posted work runs.
        if (isFinishing() || isDestroyed()) {
            return;
        }
        runOnUiThread(() -> {
            if (!isFinishing() && !isDestroyed()) {
                new AlertDialog.Builder(this)
                        .setMessage(message)
                        .setPositiveButton(R.string.ok, null)
                        .show();
            }
        });
    }

    /**
     * Runs the work now when the screen is resumed, otherwise once it is; work for a screen that
     * finishes first is dropped.
     */
    public void runWhenReady(Runnable work) {
        // Queued work waits for the next onResume and then runs in the order it was submitted.
        if (ready) {
            work.run();
        } else {
            pendingWhenReady.add(work);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        ready = true;
        // The list is copied and cleared before running. Work that calls runWhenReady again
        // therefore runs at once, since ready is already true, rather than changing the list being
        // iterated.
        List<Runnable> work = new ArrayList<>(pendingWhenReady);
        pendingWhenReady.clear();
        for (Runnable runnable : work) {
            runnable.run();
        }
    }

    @Override
    protected void onPause() {
        // ready is cleared before super.onPause, so work submitted during pause handling waits for
        // the next resume.
        ready = false;
        super.onPause();
    }
}
