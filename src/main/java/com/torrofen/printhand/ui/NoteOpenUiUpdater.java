/*
 * Runs on the UI thread after a note load: it closes the progress entry for the same requestId,
 * shows any recorded error and clears the flag.
 */
package com.torrofen.printhand.ui;

class NoteOpenUiUpdater implements Runnable {

    final NoteLoaderThread loaderThread;

    NoteOpenUiUpdater(NoteLoaderThread loaderThread) {
        this.loaderThread = loaderThread;
    }

    @Override
    public void run() {
        loaderThread.fragment.host.hideProgress(loaderThread.requestId);
        if (loaderThread.fragment.hasPendingError) {
            loaderThread.fragment.host.showMessage(loaderThread.fragment.getString(loaderThread.fragment.errorResId));
        }
        loaderThread.fragment.hasPendingError = false;
    }
}
