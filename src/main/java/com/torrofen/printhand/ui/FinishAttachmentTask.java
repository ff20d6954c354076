/*
 * Runs on the UI thread once the download loop ends, whether or not it succeeded, and removes the
 * progress entry for the thread's taskId.
 */
package com.torrofen.printhand.ui;

class FinishAttachmentTask implements Runnable {

    final AttachmentThread attachmentThread;

    FinishAttachmentTask(AttachmentThread attachmentThread) {
        this.attachmentThread = attachmentThread;
    }

    @Override
    public void run() {
        attachmentThread.linkHandler.conversation.activity.hideProgress(attachmentThread.taskId);
    }
}
