/*
 * Relays each download percentage reported by Gmail onto the UI thread as a ProgressUpdate for the
 * attachment's progress entry.
 */
package com.torrofen.printhand.ui;

import com.torrofen.printhand.gmail.Gmail;

class ProgressCallback implements Gmail.ProgressListener {

    final AttachmentThread attachmentThread;

    ProgressCallback(AttachmentThread attachmentThread) {
        this.attachmentThread = attachmentThread;
    }

    @Override
    public void onProgress(int percent) {
        attachmentThread.linkHandler.conversation.activity.runOnUiThread(new ProgressUpdate(this, percent));
    }
}
