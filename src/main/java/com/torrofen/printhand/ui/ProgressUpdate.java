/*
 * Runs on the UI thread and rewrites the attachment's progress entry, keyed by taskId, with the
 * loading_progress string formatted with the reported percentage.
 */
package com.torrofen.printhand.ui;

import res.StringIds;

class ProgressUpdate implements Runnable {

    final ProgressCallback callback;

    final int progress;

    ProgressUpdate(ProgressCallback callback, int progress) {
        this.callback = callback;
        this.progress = progress;
    }

    @Override
    public void run() {
        callback.attachmentThread.linkHandler.conversation.activity.updateProgress(
                callback.attachmentThread.taskId,
                callback.attachmentThread.linkHandler.conversation.getString(StringIds.loading_progress, progress)
        );
    }
}
