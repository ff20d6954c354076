package com.torrofen.printhand.ui;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.torrofen.printhand.R;

import java.util.UUID;

import document.ContactsDocument;
import layout.ContactsLayout;

/**
 * Shows the contacts a contacts pick exported for printing, titled by how many contacts it holds.
 */
public class ActivityPreviewContacts extends PrintPreviewActivity {

    public static void startContactsPreview(Context context, String source, Uri uri) {
        Intent intent = PrintPreviewActivity.newIntent(context, ActivityPreviewContacts.class, source);
        context.startActivity(intent.setData(uri));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final String progressUuid = UUID.randomUUID().toString();
        showProgressDialog(progressUuid, getString(R.string.loading));
        renderExecutor.execute(() -> {
            ContactsDocument document = ContactsDocument.read(this, getIntent().getData());
            uiHandler.post(() -> {
                dismissProgress(progressUuid);
                int count = document.getContacts().size();
                documentName = getResources().getQuantityString(R.plurals.contacts_count, count, count);
                setPrintTask(new ContactsLayout(document, getSource()));
            });
        });
    }
}
