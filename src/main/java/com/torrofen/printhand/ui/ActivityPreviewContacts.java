/*
 * Previews contacts for printing from either an exported URI or a list of contact ids. A URI is
 * read in the background and shown directly. Ids are first queried and exported through the
 * picker's view model. The resulting URI then enters the same showing step, and one progress id
 * spans both paths until the preview appears.
 */
package com.torrofen.printhand.ui;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;

import androidx.lifecycle.ViewModelProvider;

import com.torrofen.printhand.ContactsPickerActivity;
import com.torrofen.printhand.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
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
        int[] ids = getIntent().getIntArrayExtra("data");
        // The ids are used only when there is no data URI. If both are present the URI wins, and
        // with neither, showContacts receives null.
        if (getIntent().getData() == null && ids != null) {
            exportMarkedContacts(progressUuid, ids);
        } else {
            showContacts(progressUuid, getIntent().getData());
        }
    }

    private void showContacts(String progressUuid, Uri uri) {
        renderExecutor.execute(() -> {
            ContactsDocument document = ContactsDocument.read(this, uri);
            uiHandler.post(() -> {
                dismissProgress(progressUuid);
                int count = document.getContacts().size();
                documentName = getResources().getQuantityString(R.plurals.contacts_count, count, count);
                setPrintTask(new ContactsLayout(document, getSource()));
            });
        });
    }

    /**
     * The older contacts screen hands over the ids of the marked contacts (and whether names go
     * last name first): they are exported as the contacts picker exports its pick.
     */
    private void exportMarkedContacts(String progressUuid, int[] ids) {
        // The model is scoped to this activity. Each pending intent it publishes hands its data
        // URI to showContacts under the same progress id.
        ContactsPickerActivity.ContactsViewModel model = new ViewModelProvider(this).get(ContactsPickerActivity.ContactsViewModel.class);
        // A true display_order extra selects "last_name"; false or a missing extra sets null.
        model.getShowAs().setValue(getIntent().getBooleanExtra("display_order", false) ? "last_name" : null);
        model.getPendingIntent().observe(this, result -> showContacts(progressUuid, result.getData()));
        renderExecutor.execute(() -> {
            // Each id is bound as a string argument with its own "?" placeholder, so three ids
            // give "_ID IN (?,?,?)".
            String[] args = new String[ids.length];
            for (int i = 0; i < ids.length; i++) {
                args[i] = String.valueOf(ids[i]);
            }
            String[] marks = new String[ids.length];
            Arrays.fill(marks, "?");
            List<ContactsPickerActivity.Contact> contacts = new ArrayList<>();
            try (Cursor cursor = getContentResolver().query(ContactsContract.Contacts.CONTENT_URI, new String[]{ContactsContract.Contacts.LOOKUP_KEY,
                            ContactsContract.Contacts.DISPLAY_NAME, ContactsContract.Contacts.DISPLAY_NAME_ALTERNATIVE, ContactsContract.Contacts.HAS_PHONE_NUMBER},
                    ContactsContract.Contacts._ID + " IN (" + String.join(",", marks) + ")", args, null)) {
                // A null cursor yields an empty list instead of an exception. Try-with-resources
                // closes a non-null cursor even if reading fails.
                while (cursor != null && cursor.moveToNext()) {
                    // Columns are read by position in the projection: lookup key, display name,
                    // alternative name, then has-phone as 1 or 0.
                    contacts.add(new ContactsPickerActivity.Contact(cursor.getString(0), cursor.getString(1), cursor.getString(2), cursor.getInt(3) == 1, false));
                }
            }
            // The export starts on the UI thread, which is also where the model's observer fires.
            uiHandler.post(() -> model.exportContacts(contacts));
        });
    }
}
