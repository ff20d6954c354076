/*
 * Routes link clicks from the conversation page: links under the cache directory start a
 * background attachment download, and any other URL goes to an app chooser as a browsable view
 * intent.
 */
package com.torrofen.printhand.ui;

import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.torrofen.printhand.gmail.Gmail;

import res.StringIds;

import java.util.UUID;

class LinkHandlerClient extends WebViewClient {

    final FragmentGmailConversation conversation;

    LinkHandlerClient(FragmentGmailConversation conversation) {
        this.conversation = conversation;
    }

    @Override
    public boolean shouldOverrideUrlLoading(final WebView view, String url) {
        // Attachment links end in "<message>-<attachment>", so a link ending "/1-2" picks
        // attachment 2 of message 1 from conversation.messages.
        if (url.startsWith(conversation.cacheUrl)) {
            String[] path = url.split("/");
            String name = path[path.length - 1];
            String[] names = name.split("-");
            int messageId = Integer.parseInt(names[0]);
            int attachmentId = Integer.parseInt(names[1]);

            Gmail.Attachment attachment = (Gmail.Attachment) conversation.messages[messageId].attachments.get(attachmentId);
            // A fresh random id keys this download's progress entry, so that overlapping downloads
            // each get their own entry.
            String taskId = UUID.randomUUID().toString();
            conversation.activity.showProgress(taskId, conversation.getString(StringIds.loading_attachment));
            conversation.loadThread = new AttachmentThread(this, attachment, taskId);
            conversation.loadThread.start();
        } else {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.addCategory(Intent.CATEGORY_BROWSABLE);
            intent.setData(Uri.parse(url));
            conversation.startActivity(Intent.createChooser(intent, null));
        }
        // Always true, so the WebView never navigates away from the conversation page itself.
        return true;
    }
}
