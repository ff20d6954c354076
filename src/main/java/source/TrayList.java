/*
 * Loads the SMS and MMS of several conversations from the platform's message store into one flat
 * list. Loader.load takes the thread ids from the pick URI, queries each conversation's SMS in
 * date order and adds its MMS through addMms. It then sorts that conversation by date before
 * appending it, so the conversations keep the picked order.
 */
package source;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.Telephony;

import com.google.android.mms.pdu.PduHeaders;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import app.diagnostics.AppLog;
import com.torrofen.printhand.PrintHand;
import com.torrofen.utils.mms.MmsReader;

/**
 * The text messages (SMS, and the text of MMS) of the conversations a messages pick chose, oldest
 * first within each conversation, conversations in the order picked.
 */
public class TrayList {
    /** Loads the messages a pick result names. */
    public static final Loader loader = new Loader();

    /**
     * Conversations follow one another in the list; within one conversation the items ascend by
     * date in milliseconds.
     */
    private final List<Item> items;

    public TrayList(List<Item> items) {
        this.items = items;
    }

    public List<Item> getItems() {
        return items;
    }

    /** One message: who it was from or to, whether it was sent, when, and its text. */
    public static class Item {
        private final long threadId;
        private final String address;
        /**
         * True for SMS of the sent type and for MMS in the sent box; every other type or box
         * counts as received.
         */
        private final boolean sent;
        /**
         * Milliseconds since the epoch for both SMS and MMS.
         */
        private final long date;
        private final String body;

        public Item(long threadId, String address, boolean sent, long date, String body) {
            this.threadId = threadId;
            this.address = address;
            this.sent = sent;
            this.date = date;
            this.body = body;
        }

        public long getThreadId() {
            return threadId;
        }

        public String getAddress() {
            return address;
        }

        public boolean isSent() {
            return sent;
        }

        public long getDate() {
            return date;
        }

        public String getBody() {
            return body;
        }
    }

    /**
     * Reads the SMS and MMS of the conversations listed in the pick result's "threads" parameter
     * (thread ids joined by commas) from the platform's message store.
     */
    public static class Loader {
        public TrayList load(Uri uri) {
            Context context = PrintHand.getContext();
            List<Item> items = new ArrayList<Item>();
            String threads = uri != null ? uri.getQueryParameter("threads") : null;
            // No URI or no threads parameter gives an empty list.
            if (threads == null || threads.isEmpty()) {
                return new TrayList(items);
            }
            // Ids are trimmed, so "12, 15" reads threads 12 and 15.
            for (String thread : threads.split(",")) {
                List<Item> conversation = new ArrayList<Item>();
                String[] columns = {Telephony.Sms.ADDRESS, Telephony.Sms.TYPE, Telephony.Sms.DATE, Telephony.Sms.BODY};
                try (Cursor cursor = context.getContentResolver().query(Telephony.Sms.CONTENT_URI, columns,
                        Telephony.Sms.THREAD_ID + " = ?", new String[]{thread.trim()}, Telephony.Sms.DATE + " ASC")) {
                    while (cursor != null && cursor.moveToNext()) {
                        // Columns are read by their index in the columns array: address, type,
                        // date, body.
                        conversation.add(new Item(Long.parseLong(thread.trim()), cursor.getString(0),
                                cursor.getInt(1) == Telephony.Sms.MESSAGE_TYPE_SENT, cursor.getLong(2), cursor.getString(3)));
                    }
                    // MMS go into the same list as the SMS, so the sort below interleaves the two
                    // kinds.
                    addMms(context, Long.parseLong(thread.trim()), conversation);
                } catch (Exception e) {
                    // A failure in one conversation, including one from addMms, is logged; the
                    // items it had already collected are kept, and the later conversations still
                    // load.
                    AppLog.error(e);
                }
                // The SMS arrive in date order but the MMS do not. Collections.sort is stable, so
                // an SMS and an MMS with equal dates keep the SMS first.
                Collections.sort(conversation, (a, b) -> Long.compare(a.date, b.date));
                items.addAll(conversation);
            }
            return new TrayList(items);
        }

        /**
         * Adds the MMS of [thread], read by MmsReader with the other party's address (the recipient
         * of a sent one, else the sender); the provider keeps MMS dates in seconds.
         */
        private void addMms(Context context, long thread, List<Item> conversation) {
            String[] columns = {Telephony.Mms._ID, Telephony.Mms.MESSAGE_BOX, Telephony.Mms.MESSAGE_TYPE};
            try (Cursor cursor = context.getContentResolver().query(Telephony.Mms.CONTENT_URI, columns,
                    Telephony.Mms.THREAD_ID + " = ?", new String[]{String.valueOf(thread)}, null)) {
                while (cursor != null && cursor.moveToNext()) {
                    long id = cursor.getLong(0);
                    // Only the sent box counts as sent; this also picks which address row,
                    // recipient or sender, is read below.
                    boolean sent = cursor.getInt(1) == Telephony.Mms.MESSAGE_BOX_SENT;
                    String address = null;
                    int charset = 0;
                    // The first matching address row is used; with none, address stays null and
                    // charset stays 0 when they are passed to MmsReader.
                    try (Cursor addr = context.getContentResolver().query(Uri.parse("content://mms/" + id + "/addr"),
                            new String[]{Telephony.Mms.Addr.ADDRESS, Telephony.Mms.Addr.CHARSET}, Telephony.Mms.Addr.TYPE + " = ?",
                            new String[]{String.valueOf(sent ? PduHeaders.TO : PduHeaders.FROM)}, null)) {
                        if (addr != null && addr.moveToFirst()) {
                            address = addr.getString(0);
                            charset = addr.getInt(1);
                        }
                    }
                    MmsReader.MmsMessage mms = MmsReader.loadMessage(context, id, address, charset, cursor.getInt(2));
                    // A message MmsReader reports an error for is logged and left out; the other
                    // messages still load.
                    if (mms.error != null) {
                        AppLog.error(mms.error);
                    } else {
                        // Multiplying by 1000 puts the date in the SMS unit, so 1,700,000,000
                        // becomes 1,700,000,000,000 and sorts with them.
                        conversation.add(new Item(thread, mms.address, sent, mms.date * 1000, mms.body));
                    }
                }
            }
        }
    }
}
