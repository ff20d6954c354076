/*
 * Builds a print preview of an email thread named by the intent's data URI. onCreate shows a
 * progress dialog tagged with a fresh UUID and runs loadEmail on renderExecutor. The thread is
 * loaded off the main thread and handed to uiHandler. There, showEmailPreview dismisses that same
 * dialog by its UUID, sets the title and subtitle, and installs an EmailLayout as the print task.
 */
package com.torrofen.printhand.ui;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.format.DateUtils;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import menu.drawableIds;
import menu.ResourceIds;

import source.EmailThread;

import layout.EmailLayout;

public class ActivityPreviewGmail extends PrintPreviewActivity {

    private void showEmailPreview(String progressUuid, EmailThread emailThread) {
        dismissProgress(progressUuid);

        // A HashSet collapses repeated senders, so a thread of five mails from two people lists
        // two entries, in no fixed order.
        Set< String> senders = new HashSet< String>();
        for(EmailThread.EmailMessage m: emailThread.getMessages()) {
            // An empty name gives the bare address; otherwise the entry reads "Name <address>".
            senders.add((m.getSender().getName().isEmpty() ? m.getSender().getAddress() : m.getSender().getName() + " <" + m.getSender().getAddress() + ">"));
        }
        String scnd = TextUtils.join(", ", senders);
        // Title and date come from the first message only; an empty thread leaves documentName and
        // subtitle as they were.
        if (!emailThread.getMessages().isEmpty()) {
            documentName = emailThread.getMessages().get(0).getSubject();
            subtitle = scnd + ", " + DateUtils.formatDateTime(this, emailThread.getMessages().get(0).getTimestamp(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_SHOW_TIME);
        }

        setPrintTask(new EmailLayout(getApplication(), emailThread, getSource()));
    }

    private void loadEmail(String progressUuid) {
        EmailThread emailThread = EmailThread.loader.load(getIntent().getData());
        uiHandler.post(() -> showEmailPreview(progressUuid, emailThread));
    }

    public static void startGmailPreview(Context context, String progressUuid, Uri uri) {
        Intent intent = PrintPreviewActivity.newIntent(context, ActivityPreviewGmail.class, progressUuid);
        context.startActivity(intent.setData(uri));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        defaultIcon = drawableIds.iconGmail;
        final String progressUuid = UUID.randomUUID().toString();
        showProgressDialog(progressUuid, getString(ResourceIds.loadingMessage));
        renderExecutor.execute(() -> loadEmail(progressUuid));
    }
}
