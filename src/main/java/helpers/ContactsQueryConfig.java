/*
 * Holds constants for querying the contacts provider's contacts table: the table URI, two
 * selections, two projections and the sort keys. It also has a probe that checks whether one given
 * column can be queried on this device.
 */
package helpers;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;

import app.diagnostics.AppLog;

/**
 * The query of the older contacts screen: which contacts (all, or those with a phone number),
 * their columns (the id first, then the name, and the name last-name-first where the provider
 * keeps it), and the orders by first or last name.
 */
public final class ContactsQueryConfig {
    private ContactsQueryConfig() {
    }

    public static final Uri contentUri = ContactsContract.Contacts.CONTENT_URI;
    /**
     * A null selection makes the query return every contact.
     */
    public static final String selectionDefault = null;
    public static final String selectionWithPhones = ContactsContract.Contacts.HAS_PHONE_NUMBER + " = 1";
    /** The order by first name, and the column that tells the provider sorts by it. */
    public static final String SORT_ORDER_KEY = ContactsContract.Contacts.SORT_KEY_PRIMARY;
    public static final String ORDER_BY_LAST_NAME = ContactsContract.Contacts.SORT_KEY_ALTERNATIVE;
    /** The column of the name last-name-first. */
    public static final String DISPLAY_ORDER_KEY = ContactsContract.Contacts.DISPLAY_NAME_ALTERNATIVE;
    public static final String[] projectionBasic = {ContactsContract.Contacts._ID, ContactsContract.Contacts.DISPLAY_NAME};
    public static final String[] projectionDisplay = {ContactsContract.Contacts._ID, ContactsContract.Contacts.DISPLAY_NAME_PRIMARY,
            ContactsContract.Contacts.DISPLAY_NAME_ALTERNATIVE};

    /** Whether the contacts provider has the column. */
    public static boolean isFeatureAvailable(Context context, String column) {
        // The probe asks for just the one column. A provider without it throws, which is caught
        // and read as false. Any non-null cursor counts as available, even one with no rows.
        try (Cursor cursor = context.getContentResolver().query(contentUri, new String[]{column}, null, null, null)) {
            return cursor != null;
        } catch (Exception e) {
            AppLog.error(e);
            return false;
        }
    }
}
