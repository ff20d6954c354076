/*
 * Applies a finished folder load on the UI thread. It shows the path caption, wraps the fragment's
 * fileList in a new ExplorerAdapter and hides the scanning indicator. It then re-enables the
 * parent's reload control and shows any error the loader recorded.
 */
package com.torrofen.printhand.ui;

import android.app.Activity;
import android.widget.TextView;

import com.torrofen.printhand.R;

class FolderUiUpdater implements Runnable {

    final FolderLoaderThread loaderThread;

    final Activity activity;

    FolderUiUpdater(FolderLoaderThread loaderThread, Activity activity) {
        this.loaderThread = loaderThread;
        this.activity = activity;
    }

    @Override
    public void run() {
        TextView selectedPath = (TextView) activity.findViewById(R.id.files_caption_device);
        if (selectedPath != null) {
            selectedPath.setText(loaderThread.fragment.currentDirName);
        }
        loaderThread.fragment.adapter = new com.torrofen.printhand.ui.widget.ExplorerAdapter(
                loaderThread.fragment.host, loaderThread.fragment.fileList);
        loaderThread.fragment.setListAdapter(loaderThread.fragment.adapter);
        // Saved scroll and check state is only restored on a non-reset reload, when fileList came
        // back from the saved bundle and still matches it.
        if (!loaderThread.resetList && loaderThread.fragment.listState != null) {
            loaderThread.fragment.listView.onRestoreInstanceState(loaderThread.fragment.listState);
        }
        loaderThread.fragment.setScanningVisible(false);
        if (loaderThread.details != null) {
            loaderThread.details.setReloadEnabled(true);
        }
        if (loaderThread.fragment.hasPendingError) {
            loaderThread.fragment.host.showMessage(loaderThread.fragment.getString(loaderThread.fragment.errorResId));
            // Clearing the flag keeps the same error from being shown again after the next load.
            loaderThread.fragment.hasPendingError = false;
        }
    }
}
