/*
 * Loads the current folder for the explorer fragment off the UI thread, then hands the result to
 * FolderUiUpdater on the UI thread. The list is only fetched when resetList is true and the
 * session is logged in, and it fills the fragment's shared fileList through loadFolder. Failures
 * are recorded in the fragment's hasPendingError and errorResId fields for the updater to report.
 */
package com.torrofen.printhand.ui;

import android.app.Activity;

import com.torrofen.printhand.R;
import app.diagnostics.AppLog;
import model.DriveItem;

class FolderLoaderThread extends FragmentExplorerEvernote.CancelableThread {

    final FragmentExplorerEvernote fragment;
    final FragmentDetailsEvernote details;
    final boolean resetList;

    FolderLoaderThread(FragmentExplorerEvernote fragment, boolean resetList, FragmentDetailsEvernote details) {
        fragment.super();
        this.fragment = fragment;
        this.resetList = resetList;
        this.details = details;
    }

    @Override
    public void run() {
        if (resetList) {
            if (fragment.isLoggedIn()) {
                try {
                    fragment.loadFolder(fragment.currentDir);
                } catch (Exception e) {
                    AppLog.e(e);
                    fragment.hasPendingError = true;
                    fragment.errorResId = R.string.evernote_error;
                }
                // A load cancelled by reload or stopLoader returns here without touching the
                // screen.
                if (cancelled) {
                    return;
                }
                // Outside the root a type 9 entry is put first, which onListItemClick turns into a
                // return to the root.
                if (!"root".equals(fragment.currentDir)) {
                    fragment.fileList.add(0, new DriveItem(fragment.currentDir, "..", 9));
                }
            }
        }

        Activity activity = fragment.getActivity();

        if (activity != null && !activity.isFinishing()) {
            activity.runOnUiThread(new FolderUiUpdater(this, activity));
        }
    }
}
