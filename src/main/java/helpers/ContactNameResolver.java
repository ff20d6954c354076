/*
 * Looks up the display name of the contact that owns a phone number or address through the
 * contacts provider's phone lookup. It falls back to the address itself when no contact matches or
 * the query throws.
 */
package helpers;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;

import app.diagnostics.AppLog;

/** The name of the contact that has a phone number or address, or the address itself. */
public class ContactNameResolver {
    private final Context context;

    public ContactNameResolver(Context context) {
        this.context = context;
    }

    public String resolve(String address) {
        Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(address));
        try (Cursor cursor = context.getContentResolver().query(uri, new String[]{ContactsContract.PhoneLookup.DISPLAY_NAME}, null, null, null)) {
            // Only the first matching row is read, and a null name in that row counts as no match.
            if (cursor != null && cursor.moveToFirst() && cursor.getString(0) != null) {
                return cursor.getString(0);
            }
        } catch (Exception e) {
            AppLog.error(e);
        }
        return address;
    }
}
