/*
 * Downloads one mail attachment off the UI thread, with up to three attempts, then opens it in the
 * in-app preview screen chosen by its MIME type. Progress reaches the screen through
 * ProgressCallback. When the loop ends, FinishAttachmentTask always hides the progress entry keyed
 * by taskId, and ShowErrorTask is added only if no attempt succeeded.
 */
package com.torrofen.printhand.ui;

import android.net.Uri;

import com.torrofen.printhand.gmail.Gmail;

import app.diagnostics.AppLog;

class AttachmentThread extends Thread {

    final LinkHandlerClient linkHandler;

    final Gmail.Attachment attachment;

    /**
     * Key of the progress entry that LinkHandlerClient shows before this thread starts; every UI
     * task posted from here uses it.
     */
    final String taskId;

    AttachmentThread(LinkHandlerClient linkHandler, Gmail.Attachment attachment, String taskId) {
        this.linkHandler = linkHandler;
        this.attachment = attachment;
        this.taskId = taskId;
    }

    @Override
    public void run() {
        boolean successfull = false;
        for (int i = 0; i < 3; i++) {
            try {
                linkHandler.conversation.gmail.downloadAttachment(attachment, new ProgressCallback(this));
                Uri uri = Uri.parse("file://" + linkHandler.conversation.gmail.getAttachmentPath(attachment));
                // Prefix matching means "image/png" or "text/html; charset=utf-8" still match; any
                // type matched by none of these falls through to the PDF viewer.
                if (attachment.mimeType.startsWith("image/")) {
                    ActivityPreviewImages.startWithUri(linkHandler.conversation.requireContext(), "gmail", uri);
                } else if (attachment.mimeType.startsWith("text/html")) {
                    ActivityPreviewHtml.startHtmlPreview(linkHandler.conversation.requireContext(), "gmail", uri);
                } else if (attachment.mimeType.startsWith("text/plain")) {
                    ActivityPreviewText.start2(linkHandler.conversation.requireContext(), "gmail", uri);
                } else {
                    ActivityPreviewFilesPDF.show(linkHandler.conversation.requireActivity(), "gmail", uri);
                }
                successfull = true;
                break;
            } catch (Gmail.GmailAuthException e) {
                AppLog.e(e);
                // An auth failure re-authenticates and lets the loop try again; if authenticate
                // throws NullPointerException, the remaining attempts are dropped.
                try {
                    linkHandler.conversation.gmail.authenticate(linkHandler.conversation.activity);
                } catch (NullPointerException e1) {
                    AppLog.e(e1);
                    break;
                }
            } catch (Gmail.GmailException e) {
                AppLog.e(e);
                // Other Gmail failures wait one second before the next attempt; an interruption
                // only cuts the wait short.
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e2) {
                }
            }
        }
        linkHandler.conversation.activity.runOnUiThread(new FinishAttachmentTask(this));
        if (!successfull) {
            linkHandler.conversation.activity.runOnUiThread(new ShowErrorTask(this));
        }
        linkHandler.conversation.loadThread = null;
    }
}
