/*
 * Fills the mms-sms, sms and mms authorities with three conversations before each test, then
 * drives MessagesPickerActivity through a pick from the home screen, the permission banner,
 * sorting and search. Conversation 11 holds two SMS and one MMS from a day ago, 12 one SMS from
 * now and 13 one SMS from two days ago, so the orders and counts in the assertions follow from
 * those rows. The picker's result is a Uri whose threads parameter lists the picked conversation
 * ids, and TrayList.loader reads it back into messages.
 */
package com.torrofen.printhand.sources;

import static com.torrofen.printhand.sources.SourcesTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.app.SearchManager;
import android.database.Cursor;
import android.net.Uri;
import android.view.MenuItem;

import androidx.appcompat.view.ActionMode;
import androidx.appcompat.view.menu.MenuBuilder;
import androidx.recyclerview.widget.RecyclerView;

import com.torrofen.printhand.MessagesPickerActivity;
import com.torrofen.printhand.R;
import com.torrofen.printhand.ui.ActivityMain;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;

import source.TrayList;

import stubs.DeviceDataStandIn;

/** Conversations picked in the messages picker open the messages preview with their texts. */
@RunWith(RobolectricTestRunner.class)
public class MessagesPickerTest {
    /**
     * One day in milliseconds: 24 × 60 × 60 × 1000 = 86,400,000.
     */
    private static final long DAY = 86_400_000L;

    @Before
    public void messages() {
        // All dates are offsets from a single now, so their order holds whatever the clock reads.
        long now = System.currentTimeMillis();
        DeviceDataStandIn threads = DeviceDataStandIn.register("mms-sms")
                .table("/conversations", "threads", "_id INTEGER, recipient_ids TEXT, snippet TEXT, snippet_cs INTEGER,"
                        + " message_count INTEGER, date INTEGER")
                .table("/canonical-address/(\\d+)", "canonical _id", "_id INTEGER, address TEXT");
        // Canonical address ids 1 to 3 are the values that each thread's recipient_ids names.
        threads.row("canonical", "_id", 1, "address", "+15550101");
        threads.row("canonical", "_id", 2, "address", "+15550202");
        threads.row("canonical", "_id", 3, "address", "+15550303");
        // Thread 12 is newest, 11 is a day old and 13 is two days old, so a newest-first list
        // reads 12, 11, 13.
        threads.row("threads", "_id", 11, "recipient_ids", "1", "snippet", "See you", "snippet_cs", 0, "message_count", 2, "date", now - DAY);
        threads.row("threads", "_id", 12, "recipient_ids", "2", "snippet", "Thanks", "snippet_cs", 0, "message_count", 1, "date", now);
        threads.row("threads", "_id", 13, "recipient_ids", "3", "snippet", "Hello", "snippet_cs", 0, "message_count", 1, "date", now - 2 * DAY);
        DeviceDataStandIn sms = DeviceDataStandIn.register("sms")
                .table("", "sms", "thread_id INTEGER, address TEXT, type INTEGER, date INTEGER, body TEXT");
        // Thread 11's two SMS sit one minute before and exactly at now − DAY, and the MMS added
        // below falls 30 seconds between them.
        sms.row("sms", "thread_id", 11, "address", "+15550101", "type", 1, "date", now - DAY - 60_000, "body", "Dinner at 8?");
        sms.row("sms", "thread_id", 11, "address", "+15550101", "type", 2, "date", now - DAY, "body", "See you");
        sms.row("sms", "thread_id", 12, "address", "+15550202", "type", 1, "date", now, "body", "Thanks");
        sms.row("sms", "thread_id", 13, "address", "+15550303", "type", 1, "date", now - 2 * DAY, "body", "Hello");
        // A received MMS between the two SMS of conversation 11: its row (date in seconds), sender and text part.
        DeviceDataStandIn mms = DeviceDataStandIn.register("mms")
                .table("", "pdu", "_id INTEGER, msg_box, thread_id INTEGER, retr_txt, sub, ct_l, ct_t, m_cls, m_id, resp_txt, tr_id, ct_cls,"
                        + " d_rpt, m_type, v, pri, rr, read_status, rpt_a, retr_st, st, date, d_tm, exp, m_size, sub_cs, retr_txt_cs")
                .route("/(\\d+)", "pdu _id")
                .table("/(\\d+)/addr", "addr msg_id", "msg_id INTEGER, address, charset, type INTEGER")
                .table("/(\\d+)/part", "part mid", "_id, mid INTEGER, chset, cd, cid, cl, ct, fn, name, text");
        // The pdu date is in seconds, divided by 1000, while SMS dates are in milliseconds; the
        // expected order puts the MMS between the two SMS by time.
        mms.row("pdu", "_id", 5, "msg_box", 1, "thread_id", 11, "m_type", 132, "date", (now - DAY - 30_000) / 1000);
        mms.row("addr", "msg_id", 5, "address", "+15550101", "charset", 106, "type", 137);
        // The plain text part gives the MMS its body.
        mms.row("part", "_id", 1, "mid", 5, "ct", "text/plain", "text", "Photo attached");
    }

    /** From the home screen: the app starts after the stand-in, so it sees the device's messages provider and shows the tile. */
    @Test
    @LazyApplication(LazyLoad.ON)
    public void messages_twoMarkedConversationsOpenTheMessagesPreview() throws Exception {
        grant(Manifest.permission.READ_SMS, Manifest.permission.READ_CONTACTS);
        ActivityMain main = Robolectric.buildActivity(ActivityMain.class).setup().get();
        main.findViewById(R.id.menu_container).findViewWithTag("messages").performClick();
        Intent pick = Shadows.shadowOf(main).getNextStartedActivity();
        // The picker is built from the intent that the messages tile started.
        MessagesPickerActivity picker = Robolectric.buildActivity(MessagesPickerActivity.class, pick).setup().get();
        idle(1000);
        RecyclerView list = picker.findViewById(R.id.items);
        // Three rows, one per conversation, with the newest, thread 12, first.
        assertEquals(3, list.getAdapter().getItemCount());
        assertEquals("+15550202", text(row(list, 0), R.id.companions_name));
        // A click on a row's photo marks that row, and marking starts the action mode read below.
        row(list, 0).findViewById(R.id.photo).performClick();
        row(list, 1).findViewById(R.id.photo).performClick();

        // actionMode is read from the picker by reflection through field().
        ActionMode mode = (ActionMode) field(picker, "actionMode");
        assertEquals("2 selected", mode.getTitle().toString());
        MenuItem print = mode.getMenu().findItem(R.id.select);
        ((MenuBuilder) mode.getMenu()).performItemAction(print, 0);
        idle(1000);

        Uri uri = new MessagesPickerActivity.PickerContract().parseResult(Activity.RESULT_OK, result(picker));
        // The ids follow the list's order: 12, then 11.
        assertEquals("12,11", uri.getQueryParameter("threads"));
        Shadows.shadowOf(main).receiveResult(pick, Activity.RESULT_OK, result(picker));
        // Four messages: one in thread 12, plus two SMS and one MMS in thread 11.
        assertEquals("Messages: 4", previewTitle(main));
        List<String> bodies = new ArrayList<>();
        for (TrayList.Item item : TrayList.loader.load(uri).getItems()) bodies.add(item.getAddress() + " " + item.getBody().trim());
        // Thread 12 comes first, then thread 11 by time: SMS at now − DAY − 60 s, MMS at − 30 s,
        // SMS at now − DAY.
        assertEquals(Arrays.asList("+15550202 Thanks", "+15550101 Dinner at 8?", "+15550101 Photo attached", "+15550101 See you"), bodies);
    }

    @Test
    public void messages_withoutPermission_showsThePermissionBanner() throws Exception {
        // Only READ_CONTACTS is granted, so READ_SMS is missing when the picker starts.
        grant(Manifest.permission.READ_CONTACTS);
        Activity picker = Robolectric.buildActivity(MessagesPickerActivity.class).setup().get();
        idle(500);
        assertTrue(shown(picker, R.id.permissions));
        assertFalse(shown(picker, R.id.items));
    }

    /** Oldest-first and name sorts, then a search that keeps the matching conversation and is saved as a suggestion. */
    @Test
    public void messages_sortAndSearch_queryIsSavedAsSuggestion() throws Exception {
        grant(Manifest.permission.READ_SMS, Manifest.permission.READ_CONTACTS);
        ActivityController<MessagesPickerActivity> controller = Robolectric.buildActivity(MessagesPickerActivity.class).setup();
        MessagesPickerActivity picker = controller.get();
        idle(1000);
        RecyclerView list = picker.findViewById(R.id.items);
        // Oldest first puts thread 13, two days old, at row 0.
        Shadows.shadowOf(picker).clickMenuItem(R.id.sort_date_older_first);
        idle(300);
        assertEquals("+15550303", text(row(list, 0), R.id.companions_name));
        // The names here are addresses, so descending order puts the one ending 0303 first and the
        // one ending 0101 last.
        Shadows.shadowOf(picker).clickMenuItem(R.id.sort_companion_name_desc);
        idle(300);
        assertEquals("+15550303", text(row(list, 0), R.id.companions_name));
        assertEquals("+15550101", text(row(list, 2), R.id.companions_name));

        // newIntent delivers the search to the running picker, and only the conversation whose
        // address contains 0202 is kept.
        controller.newIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "0202"));
        idle(300);
        assertEquals(1, list.getAdapter().getItemCount());
        // The query is read back as the first row of the suggestions provider, which shows it was
        // saved.
        try (Cursor saved = picker.getContentResolver().query(
                Uri.parse("content://com.torrofen.printhand.messages.suggestions/suggestions"), null, null, null, null)) {
            assertTrue(saved.moveToFirst());
            assertEquals("0202", saved.getString(saved.getColumnIndexOrThrow("query")));
        }
    }

    private static Object field(Object owner, String name) throws Exception {
        // getDeclaredField finds only fields declared on the owner's own class, and setAccessible
        // allows a private field to be read.
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }
}
