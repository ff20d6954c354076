/*
 * Tests the contacts picker. Before each test a contacts provider with three contacts is
 * registered. Once READ_CONTACTS is granted, the picker lists them. Marked contacts come back as a
 * Uri that ContactsDocument.read turns into a document and the contacts preview shows. The menu's
 * sort, name display and phone filter are checked on the same data, and without the permission
 * only the banner shows.
 */
package com.torrofen.printhand.sources;

import static com.torrofen.printhand.sources.SourcesTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Activity;
import android.net.Uri;
import android.provider.ContactsContract;

import androidx.recyclerview.widget.RecyclerView;

import com.torrofen.printhand.ContactsPickerActivity;
import com.torrofen.printhand.R;
import com.torrofen.printhand.ui.ActivityPreviewContacts;

import document.ContactsDocument;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubs.DeviceDataStandIn;

/** Contacts picked in the contacts picker become a contacts document and its preview. */
@RunWith(RobolectricTestRunner.class)
public class ContactsPickerTest {
    /**
     * MIME types that tag each data row as a phone number or an email, as the contacts provider
     * does.
     */
    private static final String PHONE = ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE;
    private static final String EMAIL = ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE;

    @Before
    public void contacts() {
        // Tables are registered by path: contacts and data, a route for the per-contact data path
        // whose group captures the lookup key, and a per-contact photo table.
        DeviceDataStandIn provider = DeviceDataStandIn.register(ContactsContract.AUTHORITY)
                .table("/contacts", "contacts", "lookup TEXT, display_name TEXT, display_name_alt TEXT, has_phone_number INTEGER")
                .table("/data", "data", "lookup TEXT, mimetype TEXT, data1 TEXT, data2 INTEGER, data3 TEXT, data4 TEXT,"
                        + " data5 TEXT, data6 TEXT, data7 TEXT, data8 TEXT, data9 TEXT, data10 TEXT, data11 TEXT,"
                        + " data12 TEXT, data13 TEXT, data14 TEXT, data15 TEXT")
                .route("/contacts/lookup/([^/]+)/data", "data lookup")
                .table("/contacts/lookup/([^/]+)/photo", "photo lookup", "lookup TEXT, data15 BLOB");
        // k1 has only a phone, k2 only an email and k3 both, which is what the phone filter and
        // the field groups rely on.
        contact(provider, "k1", "Ann Lee", "Lee, Ann", "+1 555 0101", null);
        contact(provider, "k2", "Bob Stone", "Stone, Bob", null, "bob@example.org");
        contact(provider, "k3", "Cy Young", "Young, Cy", "+1 555 0103", "cy@example.org");
    }

    @Test
    public void contacts_twoMarkedContactsBecomeTheContactsPreview() throws Exception {
        grant(Manifest.permission.READ_CONTACTS);
        Activity picker = Robolectric.buildActivity(ContactsPickerActivity.class).setup().get();
        idle(1000);
        RecyclerView list = picker.findViewById(R.id.contacts_list);
        assertEquals(3, list.getAdapter().getItemCount());
        // The action bar stays hidden and the title plain until a contact is marked.
        assertFalse(shown(picker, R.id.action_holder));
        assertEquals("Contacts", picker.getTitle().toString());
        // Contacts are marked through each row's photo; rows 0 and 2 are k1 and k3 in the default
        // order.
        row(list, 0).findViewById(R.id.photo).performClick();
        row(list, 2).findViewById(R.id.photo).performClick();
        assertTrue(shown(picker, R.id.action_holder));
        assertEquals("2 selected", picker.getTitle().toString());

        // select_all is clicked after marking, yet the document holds only the two marked
        // contacts, in list order.
        picker.findViewById(R.id.select_all).performClick();
        idle(2000);
        Uri uri = new ContactsPickerActivity.ContactsPickerContract().parseResult(Activity.RESULT_OK, result(picker));
        ContactsDocument document = ContactsDocument.read(picker, uri);
        assertEquals(2, document.getContacts().size());
        assertEquals("Ann Lee", document.getContacts().get(0).getPrimaryName());
        assertEquals("Cy Young", document.getContacts().get(1).getPrimaryName());
        // k3's groups come phone first and email second, each with its own title and values.
        ContactsDocument.FieldGroup phones = document.getContacts().get(1).getGroups().get(0);
        assertEquals("Phone numbers", phones.getTitle());
        assertEquals("+1 555 0103", phones.getFields().get(0).getValue());
        assertEquals("cy@example.org", document.getContacts().get(1).getGroups().get(1).getFields().get(0).getValue());

        Activity caller = caller();
        ActivityPreviewContacts.startContactsPreview(caller, "contacts", uri);
        assertEquals("2 contacts", previewTitle(caller));
    }

    @Test
    public void contacts_withoutPermission_showsThePermissionBanner() throws Exception {
        Activity picker = Robolectric.buildActivity(ContactsPickerActivity.class).setup().get();
        idle(500);
        assertTrue(shown(picker, R.id.permission_container));
        assertFalse(shown(picker, R.id.contacts_list));
    }

    /** Sort order, the name shown and the phone filter, as the menu sets them. */
    @Test
    public void contacts_sortShowAsAndPhoneFilter() throws Exception {
        grant(Manifest.permission.READ_CONTACTS);
        Activity picker = Robolectric.buildActivity(ContactsPickerActivity.class).setup().get();
        idle(1000);
        RecyclerView list = picker.findViewById(R.id.contacts_list);
        // Both sort items are clicked in turn. The assertions expect rows showing the alternative
        // name, last name first, running from Young down to Lee.
        org.robolectric.Shadows.shadowOf(picker).clickMenuItem(R.id.sort_last_name_desc);
        org.robolectric.Shadows.shadowOf(picker).clickMenuItem(R.id.sort_last_name);
        idle(300);
        assertEquals("Young, Cy", text(row(list, 0), R.id.name_text));
        assertEquals("Lee, Ann", text(row(list, 2), R.id.name_text));

        // The phone filter drops k2, which has no phone, and leaves two rows with k1 at the
        // bottom.
        org.robolectric.Shadows.shadowOf(picker).clickMenuItem(R.id.filter_phone);
        idle(300);
        assertEquals(2, list.getAdapter().getItemCount());
        assertEquals("Lee, Ann", text(row(list, 1), R.id.name_text));
    }

    /** A small square photo, as the contacts provider keeps one. */
    private static byte[] png() {
        // An 8 by 8 solid blue bitmap is PNG-compressed into memory, and the bytes are stored in
        // each contact's photo row.
        android.graphics.Bitmap bitmap = android.graphics.Bitmap.createBitmap(8, 8, android.graphics.Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(android.graphics.Color.BLUE);
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        bitmap.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    private static void contact(DeviceDataStandIn provider, String key, String name, String alt, String phone, String email) {
        // Every contact gets a photo row, and has_phone_number is set from whether a phone is
        // passed, so the flag always agrees with the data rows.
        provider.row("photo", "lookup", key, "data15", png());
        provider.row("contacts", "lookup", key, "display_name", name, "display_name_alt", alt, "has_phone_number", phone != null ? 1 : 0);
        if (phone != null) provider.row("data", "lookup", key, "mimetype", PHONE, "data1", phone, "data2", 2);
        if (email != null) provider.row("data", "lookup", key, "mimetype", EMAIL, "data1", email, "data2", 1);
    }
}
