/*
 * Runs on the UI thread only after every download attempt has failed, and shows the
 * failed_to_get_attachment message through the activity.
 */
package com.torrofen.printhand.ui;

import res.StringIds;

class ShowErrorTask implements Runnable {

    final AttachmentThread attachmentThread;

    ShowErrorTask(AttachmentThread attachmentThread) {
        this.attachmentThread = attachmentThread;
    }

    @Override
    public void run() {
        attachmentThread.linkHandler.conversation.activity.showError(
                attachmentThread.linkHandler.conversation.getString(StringIds.failed_to_get_attachment));
    }
}
