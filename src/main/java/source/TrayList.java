package source;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.Telephony;

import java.util.ArrayList;
import java.util.List;

import app.diagnostics.AppLog;
import com.torrofen.printhand.PrintHand;

/**
 * The text messages of the conversations a messages pick chose, oldest first within each
 * conversation, conversations in the order picked.
 */
public class TrayList {
    /** Loads the messages a pick result names. */
    public static final Loader loader = new Loader();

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
        private final boolean sent;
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
     * Reads the SMS of the conversations listed in the pick result's "threads" parameter (thread
     * ids joined by commas) from the platform's message store.
     */
    public static class Loader {
        public TrayList load(Uri uri) {
            Context context = PrintHand.getContext();
            List<Item> items = new ArrayList<Item>();
            String threads = uri != null ? uri.getQueryParameter("threads") : null;
            if (threads == null || threads.isEmpty()) {
                return new TrayList(items);
            }
            for (String thread : threads.split(",")) {
                String[] columns = {Telephony.Sms.ADDRESS, Telephony.Sms.TYPE, Telephony.Sms.DATE, Telephony.Sms.BODY};
                try (Cursor cursor = context.getContentResolver().query(Telephony.Sms.CONTENT_URI, columns,
                        Telephony.Sms.THREAD_ID + " = ?", new String[]{thread.trim()}, Telephony.Sms.DATE + " ASC")) {
                    while (cursor != null && cursor.moveToNext()) {
                        items.add(new Item(Long.parseLong(thread.trim()), cursor.getString(0),
                                cursor.getInt(1) == Telephony.Sms.MESSAGE_TYPE_SENT, cursor.getLong(2), cursor.getString(3)));
                    }
                } catch (Exception e) {
                    AppLog.error(e);
                }
            }
            return new TrayList(items);
        }
    }
}
