/*
 * Robolectric tests that drive the older details screens for device files, contacts and text
 * conversations inside a test host, and the permission screen that stands in for a screen when
 * access is missing. Each test grants permissions on the shadow application and seeds data: real
 * files on emulated external storage, or DeviceDataStandIn tables registered under the system
 * content authorities. It then opens the fragment with host(...), works the list, and follows the
 * started intent with previewTitle to check which preview opened. Static state of the files screen
 * and the view-model factory is reset before every test, so no test depends on the order they run
 * in.
 */
package com.torrofen.printhand.sources;

import static com.torrofen.printhand.PickerTestSupport.host;
import static com.torrofen.printhand.sources.SourcesTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Environment;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.app.AlertDialog;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.provider.ContactsContract;
import android.widget.EditText;
import android.widget.ListView;

import com.torrofen.printhand.PickerTestSupport;
import com.torrofen.printhand.PickerTestSupport.Host;
import com.torrofen.printhand.R;
import com.torrofen.printhand.ui.ActivityDetails;
import com.torrofen.printhand.ui.FragmentDetailsContacts;
import com.torrofen.printhand.ui.FragmentDetailsFiles;
import com.torrofen.printhand.ui.FragmentDetailsMessages;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import stubs.DeviceDataStandIn;

/** The older details screens of the local sources (files, contacts, messages), hosted as a details pane. */
@RunWith(RobolectricTestRunner.class)
public class OlderDetailsScreensTest {

    @Before
    public void freshScreens() throws Exception {
        // Resets the view-model factory first, so no screen reuses a model built for an earlier
        // test's data.
        PickerTestSupport.freshViewModelFactory();
        // FragmentDetailsFiles keeps its device, filter choice and search text in static fields.
        // Without this reset, a filter picked in one test would still apply in the next, and the
        // plain folder listing that the folders test checks first would not appear.
        FragmentDetailsFiles.device = null;
        FragmentDetailsFiles.filterIndex = 0;
        FragmentDetailsFiles.filterText = "";
    }

    @Test
    public void files_searchFindsAFileOnTheDeviceAndOpensItsPreview() throws Exception {
        // Granted before the screen opens, so the fragment lists storage instead of giving its
        // place to the permission screen.
        grant(Manifest.permission.READ_EXTERNAL_STORAGE);
        // Robolectric backs external storage with a temporary directory, so these files exist only
        // for this test.
        File notes = new File(Environment.getExternalStorageDirectory(), "Documents/notes");
        notes.mkdirs();
        // Two files, and only report.txt contains "rep". That is why exactly one result is
        // expected below.
        Files.write(new File(notes, "report.txt").toPath(), "Sales rose.".getBytes(StandardCharsets.UTF_8));
        Files.write(new File(notes, "list.txt").toPath(), "Milk".getBytes(StandardCharsets.UTF_8));
        Host host = host(FragmentDetailsFiles.class, "files");
        ((EditText) host.findViewById(R.id.item_search_text_h)).setText("rep");
        host.findViewById(R.id.item_search_button_h).performClick();
        // The search runs off the main thread; idling for a second lets its results be posted to
        // the list.
        idle(1000);
        // The ListView sits inside the files_list container under the platform list id, so it is
        // looked up within that container.
        ListView found = host.findViewById(R.id.files_list).findViewById(android.R.id.list);
        assertEquals(1, found.getCount());
        // The click gets a freshly bound row for position 0, the only match, and should start the
        // preview activity that previewTitle then builds.
        found.performItemClick(found.getAdapter().getView(0, null, found), 0, 0);
        assertEquals("report.txt", previewTitle(host));
    }

    /** The device's folder lists folders first and only printable files; a folder is entered and back goes up; the images filter searches for images. */
    @Test
    public void files_foldersFirstBackGoesUpAndTheImagesFilterSearches() throws Exception {
        grant(Manifest.permission.READ_EXTERNAL_STORAGE);
        File root = Environment.getExternalStorageDirectory();
        // Root holds a Pictures folder with cat.png, a notes.txt and a tool.apk, each one byte
        // long. This gives a folder, a printable file and a file type that must be hidden.
        new File(root, "Pictures").mkdirs();
        for (String name : new String[]{"Pictures/cat.png", "notes.txt", "tool.apk"}) {
            Files.write(new File(root, name).toPath(), new byte[]{1});
        }
        Host host = host(FragmentDetailsFiles.class, "files");
        ViewGroup files = host.findViewById(R.id.files_list);
        List<String> names = names(files);
        // Passes only if the folder comes before the file and the apk is missing. The listing
        // itself is the failure message, so a wrong order shows at once.
        assertTrue(names.toString(), names.indexOf("Pictures") < names.indexOf("notes.txt") && !names.contains("tool.apk"));
        ListView list = files.findViewById(android.R.id.list);
        // Items are clicked by position with a null view; the position alone selects the folder.
        list.performItemClick(null, names.indexOf("Pictures"), 0);
        assertEquals(Arrays.asList("cat.png"), names(files));
        // The screen's root is the first child of the details pane. It is focused and sent a back
        // key-up directly, and the next check expects the root listing again.
        View screen = ((ViewGroup) host.findViewById(R.id.details_pane)).getChildAt(0);
        screen.requestFocus();
        screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        // Going back must give the same rows in the same order as the first root listing.
        assertEquals(names, names(files));

        // The filter button opens an AlertDialog whose list holds the filter choices.
        host.findViewById(R.id.files_toolbar_button_filter).performClick();
        ListView filters = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // Position 1 is the images filter, which starts a search instead of listing the current
        // folder.
        filters.performItemClick(null, 1, 1);
        idle(1000);
        // Run from the root, the image search still finds cat.png inside Pictures, and notes.txt
        // is left out. So it looks into subfolders and keeps only images.
        assertEquals(Arrays.asList("cat.png"), names(files));
    }

    /**
     * Reads the file name of every adapter row, binding each row afresh instead of reading
     * laid-out children. Rows count even if they would not fit on screen.
     */
    private static List<String> names(ViewGroup files) throws InterruptedException {
        // A short idle first lets a pending folder change or search result reach the adapter
        // before the count is read.
        idle(200);
        ListView list = files.findViewById(android.R.id.list);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) {
            names.add(text(list.getAdapter().getView(i, null, list), R.id.file_name));
        }
        return names;
    }

    @Test
    public void contacts_twoMarkedContactsOpenTheContactsPreview() throws Exception {
        // Only contacts access is granted. The screen should go straight to the list, unlike the
        // refusal test at the end.
        grant(Manifest.permission.READ_CONTACTS);
        // Each table path is matched as a pattern. Rows are added below under the first word of
        // the table name: contacts, data or photo. The photo path matches with or without the
        // lookup segment.
        DeviceDataStandIn provider = DeviceDataStandIn.register(ContactsContract.AUTHORITY)
                .table("/contacts", "contacts", "_id INTEGER, lookup TEXT, display_name TEXT, display_name_alt TEXT,"
                        + " sort_key TEXT, sort_key_alt TEXT, has_phone_number INTEGER")
                .table("/contacts/lookup/([^/]+)/data", "data lookup", "lookup TEXT, mimetype TEXT, data1 TEXT, data2 INTEGER,"
                        + " data3 TEXT, data4 TEXT, data5 TEXT, data6 TEXT, data7 TEXT, data8 TEXT, data9 TEXT, data10 TEXT,"
                        + " data11 TEXT, data12 TEXT, data13 TEXT, data14 TEXT, data15 TEXT")
                .table("/contacts/(?:lookup/)?([^/]+)/photo", "photo lookup", "lookup TEXT, data15 BLOB");
        // Each person has a display name and a last-name-first form. The sort keys copy them, so
        // the list order follows the names.
        String[][] people = {{"Ann Lee", "Lee, Ann"}, {"Bob Stone", "Stone, Bob"}, {"Cy Young", "Young, Cy"}};
        for (int i = 0; i < people.length; i++) {
            // Contact ids run 1 to 3 and lookup keys run k0 to k2. Each contact's phone row and
            // photo row join it through that key.
            provider.row("contacts", "_id", i + 1, "lookup", "k" + i, "display_name", people[i][0], "display_name_alt", people[i][1],
                    "sort_key", people[i][0], "sort_key_alt", people[i][1], "has_phone_number", 1);
            // One phone number per contact; in ContactsContract's phone kind, data2 is the number
            // type and 2 marks a mobile number.
            provider.row("data", "lookup", "k" + i, "mimetype", ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE,
                    "data1", "+1 555 010" + i, "data2", 2);
            // An 8 by 8 bitmap, compressed to PNG and stored as the photo blob. The screen then
            // has a real image to decode for every contact.
            Bitmap photo = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            photo.compress(Bitmap.CompressFormat.PNG, 100, png);
            provider.row("photo", "lookup", "k" + i, "data15", png.toByteArray());
        }
        Host host = host(FragmentDetailsContacts.class, "contacts");
        // The list loads asynchronously; half a second is allowed before counting rows.
        idle(500);
        ListView list = host.findViewById(android.R.id.list);
        assertEquals(3, list.getCount());
        // Taps toggle marks. Marking the first and third rows gives two of three.
        list.performItemClick(null, 0, 0);
        list.performItemClick(null, 2, 2);
        // The counter is read from the whole window instead of the details pane, so it is found
        // wherever the layout places it.
        assertEquals("2 of 3 marked", text(host.getWindow().getDecorView(), R.id.text_marked));
        host.findViewById(R.id.button_print_2).performClick();
        // The preview title counts the marked contacts, so it reads 2 and not 3.
        assertEquals("2 contacts", previewTitle(host));
    }

    @Test
    public void messages_markedConversationsOpenTheMessagesPreview() throws Exception {
        // Conversations also resolve names through contacts, so both permissions are granted.
        grant(Manifest.permission.READ_SMS, Manifest.permission.READ_CONTACTS);
        // The mms-sms authority serves the conversation list and canonical addresses. The digit
        // group in the address path selects the row by its _id.
        DeviceDataStandIn threads = DeviceDataStandIn.register("mms-sms")
                .table("/conversations", "threads", "_id INTEGER, message_count INTEGER, recipient_ids TEXT, date INTEGER,"
                        + " read INTEGER, snippet TEXT, snippet_cs INTEGER, error INTEGER")
                .table("/canonical-address/(\\d+)", "canonical _id", "_id INTEGER, address TEXT");
        // The sms table is registered at the authority's root path, with an empty pattern.
        DeviceDataStandIn sms = DeviceDataStandIn.register("sms")
                .table("", "sms", "thread_id INTEGER, address TEXT, type INTEGER, date INTEGER, body TEXT");
        // Two conversations, ids 11 and 12, have recipient ids 1 and 2, which match the canonical
        // address rows. Each holds one received message, dated 1000 and 2000.
        for (int id = 1; id <= 2; id++) {
            threads.row("canonical", "_id", id, "address", "+1555010" + id);
            threads.row("threads", "_id", 10 + id, "message_count", 1, "recipient_ids", id, "date", 1000 * id, "read", 1,
                    "snippet", "Text " + id, "snippet_cs", 0, "error", 0);
            sms.row("sms", "thread_id", 10 + id, "address", "+1555010" + id, "type", 1, "date", 1000 * id, "body", "Text " + id);
        }
        Host host = host(FragmentDetailsMessages.class, "messages");
        ListView list = host.findViewById(android.R.id.list);
        assertEquals(2, list.getCount());
        // Printing with nothing marked must start no activity. The assertion below checks that the
        // start queue is empty.
        host.findViewById(R.id.button_print).performClick();
        assertEquals(null, shadowOf(host).getNextStartedActivity());
        // Marks one conversation by its first row, so one conversation of one message is printed.
        list.performItemClick(null, 0, 12);
        host.findViewById(R.id.button_print).performClick();
        assertEquals("Messages: 1", previewTitle(host));
    }

    /** A conversation without recipients is listed all the same. */
    @Test
    public void messages_conversationWithoutRecipientsIsListed() throws Exception {
        grant(Manifest.permission.READ_SMS, Manifest.permission.READ_CONTACTS);
        // The only conversation has a null recipient_ids and no canonical address table is
        // registered. The screen must still list it rather than drop it or fail.
        DeviceDataStandIn.register("mms-sms").table("/conversations", "threads", "_id INTEGER, message_count INTEGER,"
                + " recipient_ids TEXT, date INTEGER, read INTEGER, snippet TEXT, snippet_cs INTEGER, error INTEGER")
                .row("threads", "_id", 11, "message_count", 1, "recipient_ids", null, "date", 1000, "read", 1,
                        "snippet", "Text", "snippet_cs", 0, "error", 0);
        Host host = host(FragmentDetailsMessages.class, "messages");
        assertEquals(1, ((ListView) host.findViewById(android.R.id.list)).getCount());
    }

    /** The permission screen as ActivityDetails shows it for another screen: the system no longer asks, so it opens the settings. */
    @Test
    public void permissionRequired_grantedInTheSettingsGoesOnToTheScreenItStoodFor() throws Exception {
        // The intent the permission screen stands for targets the test host. Only its component is
        // compared later.
        Intent next = new Intent(RuntimeEnvironment.getApplication(), Host.class);
        // ActivityDetails gets the permission_denied type, the missing permission, the rationale
        // text and the intent to resume with. setup() takes it through create, start and resume.
        ActivityController<ActivityDetails> controller = Robolectric.buildActivity(ActivityDetails.class,
                new Intent(RuntimeEnvironment.getApplication(), ActivityDetails.class).putExtra("type", "permission_denied")
                        .putExtra("permissions", new String[]{Manifest.permission.READ_CONTACTS})
                        .putExtra("rationale", R.string.contacts_access_required_to_print_contacts).putExtra("old_intent", next)).setup();
        ActivityDetails details = controller.get();
        assertEquals("Permission required", details.getSupportActionBar().getTitle().toString());
        assertEquals("Access to contacts is needed to print your contacts.", text(details.getWindow().getDecorView(), R.id.rationale_text));
        Button button = details.findViewById(R.id.permission_button);
        // No rationale flag is set for the permission, unlike the refusal test below. So the
        // screen treats the system as no longer asking and offers the settings.
        assertEquals("Open settings", button.getText().toString());
        button.performClick();
        // This pops the settings intent from the start queue, so the next one read is whatever the
        // screen starts after the grant.
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(details).getNextStartedActivity().getAction());

        // Access is granted as if in settings. Pausing and resuming lets the screen check again,
        // start the stored intent and finish itself.
        grant(Manifest.permission.READ_CONTACTS);
        controller.pause().resume();
        assertEquals(next.getComponent(), shadowOf(details).getNextStartedActivity().getComponent());
        assertTrue(details.isFinishing());
    }

    /** Granted in the system dialog, the screen goes on once, though it resumes after the answer. */
    @Test
    public void permissionRequired_grantedInTheDialogGoesOnOnce() throws Exception {
        Intent next = new Intent(RuntimeEnvironment.getApplication(), Host.class);
        String[] permissions = {Manifest.permission.READ_CONTACTS};
        ActivityController<ActivityDetails> controller = Robolectric.buildActivity(ActivityDetails.class,
                new Intent(RuntimeEnvironment.getApplication(), ActivityDetails.class).putExtra("type", "permission_denied")
                        .putExtra("permissions", permissions).putExtra("rationale", R.string.contacts_access_required_to_print_contacts)
                        .putExtra("old_intent", next)).setup();
        // The grant is applied before the result is delivered. The resume that follows then also
        // finds the permission held, and could start the intent a second time.
        grant(Manifest.permission.READ_CONTACTS);
        // The request code and grant are delivered straight to the fragment shown in
        // details_content, as the system dialog's answer would be.
        controller.get().getSupportFragmentManager().findFragmentById(R.id.details_content)
                .onRequestPermissionsResult(34556, permissions, new int[]{PackageManager.PERMISSION_GRANTED});
        controller.pause().resume();
        assertEquals(next.getComponent(), shadowOf(controller.get()).getNextStartedActivity().getComponent());
        // The queue is empty after one start. The answer and the later resume together launch the
        // next screen only once.
        assertEquals(null, shadowOf(controller.get()).getNextStartedActivity());
    }

    /** Refused once, the contacts screen gives its place to the permission screen, which asks again. */
    @Test
    public void permissionRequired_refusedContactsAccessIsAskedForAgain() throws Exception {
        // Contacts access is not granted, so opening the screen makes a first permission request.
        Host host = host(FragmentDetailsContacts.class, "contacts");
        // The first request object is kept so that a later request can be told apart by identity.
        Object firstRequest = shadowOf(host).getLastRequestedPermission();
        // With the rationale flag set, the permission screen asks in the app ("Grant permission")
        // instead of sending the user to settings.
        shadowOf(host.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.READ_CONTACTS, true);
        String[] permissions = {Manifest.permission.READ_CONTACTS};
        // The refusal is delivered to the fragment in the details pane, which replaces itself with
        // the permission screen.
        host.getSupportFragmentManager().findFragmentById(R.id.details_pane)
                .onRequestPermissionsResult(34556, permissions, new int[]{PackageManager.PERMISSION_DENIED});
        idle(100);
        Button button = host.findViewById(R.id.permission_button);
        assertEquals("Grant permission", button.getText().toString());
        button.performClick();
        // A different request object proves the button asked again instead of reusing the first
        // request.
        assertTrue(firstRequest != shadowOf(host).getLastRequestedPermission());
        assertEquals(Manifest.permission.READ_CONTACTS, shadowOf(host).getLastRequestedPermission().requestedPermissions[0]);
    }
}
