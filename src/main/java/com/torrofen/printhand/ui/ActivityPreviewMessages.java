/*
 * Previews SMS/MMS conversations as a MessagesLayout. onCreate shows a progress dialog and runs
 * loadMessages on renderExecutor, which turns the intent into one URI and loads a TrayList from
 * it. It then posts showMessagesPreview to uiHandler, which closes the dialog, names the document
 * by item count and installs the layout.
 */
package com.torrofen.printhand.ui;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Telephony;

import com.torrofen.printhand.ui.widget.ConversationItem;

import java.util.UUID;

import menu.drawableIds;
import menu.ResourceIds;

import source.TrayList;

import layout.MessagesLayout;

public class ActivityPreviewMessages extends PrintPreviewActivity {

    private void showMessagesPreview(String progressUuid, TrayList trayList) {
        dismissProgress(progressUuid);

        // The title counts the loaded tray items, e.g. 3 items formatted into messagesCountFormat.
        documentName = String.format(getResources().getString(ResourceIds.messagesCountFormat), trayList.getItems().size());

        setPrintTask(new MessagesLayout(getApplication(), trayList, getSource()));
    }

    private void loadMessages(String progressUuid) {
        Uri uri = getIntent().getData();
        // The older messages screen hands over the marked conversations themselves.
        Object[] conversations = (Object[]) getIntent().getSerializableExtra("data");
        // A data URI, when present, takes precedence and the conversations extra is ignored.
        if (uri == null && conversations != null) {
            // Thread ids are joined with commas, e.g. threads 5 and 9 give threads=5,9 on the
            // Threads content URI.
            StringBuilder threads = new StringBuilder();
            for (Object conversation : conversations) {
                threads.append(threads.length() > 0 ? "," : "").append(((ConversationItem) conversation).threadId);
            }
            uri = Telephony.Threads.CONTENT_URI.buildUpon().appendQueryParameter("threads", threads.toString()).build();
        }
        // With neither a data URI nor the "data" extra, null is passed to the loader.
        TrayList trayList = TrayList.loader.load(uri);
        uiHandler.post(() -> showMessagesPreview(progressUuid, trayList));
    }

    public static void startMessagesPreview(Context context, String progressUuid, Uri uri) {
        Intent intent = PrintPreviewActivity.newIntent(context, ActivityPreviewMessages.class, progressUuid);
        context.startActivity(intent.setData(uri));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        defaultIcon = drawableIds.iconMessages;
        final String progressUuid = UUID.randomUUID().toString();
        showProgressDialog(progressUuid, getString(ResourceIds.loadingMessage));
        renderExecutor.execute(() -> loadMessages(progressUuid));
    }
}
