/*
 * Binds a contacts cursor to rows. Column 0 is the contact id, column 1 a name, and column 2, when
 * the cursor has it, the name in the other display order. The first time a contact is bound, its
 * photo is opened through the contacts provider and kept in photoCache by id, with null kept for
 * contacts without one, so each photo is read at most once while the adapter lives. setLoading
 * lets the list hide its empty view while a query runs.
 */
package com.torrofen.printhand.ui.widget;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.provider.ContactsContract;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.torrofen.printhand.R;
import com.torrofen.printhand.ui.FragmentDetailsContacts;

import java.io.InputStream;
import java.util.HashMap;

import app.diagnostics.AppLog;

/**
 * The rows of the older contacts screen: each contact's photo and its name, last name first when
 * the screen's display order says so. Photos are read once per contact and kept.
 */
public class ContactsAdapter extends CursorAdapter implements AbsListView.OnScrollListener {
    private final FragmentDetailsContacts fragment;
    /** Photos by contact id; null where a contact has none. */
    public HashMap<Long, Bitmap> photoCache = new HashMap<>();
    /** How many photos were read. */
    public int photoCount;
    private boolean loading;

    public ContactsAdapter(FragmentDetailsContacts fragment, ListView listView) {
        // Starts with no cursor, so the count is 0 until one is given through the CursorAdapter
        // methods.
        super(listView.getContext(), null, 0);
        this.fragment = fragment;
    }

    /** While the contacts load, the list does not count as empty. */
    public void setLoading(boolean loading) {
        this.loading = loading;
    }

    @Override
    public boolean isEmpty() {
        // Example: while loading with zero rows, this reports not empty, so an empty view stays
        // hidden; once loading is false, the cursor's count decides.
        return !loading && super.isEmpty();
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        return LayoutInflater.from(context).inflate(R.layout.details_contact_row, parent, false);
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        // Display order 1 picks column 2 only when the cursor has more than two columns; otherwise
        // column 1 is shown whatever the order.
        boolean alternative = fragment.getDisplayOrder() == 1 && cursor.getColumnCount() > 2;
        ((TextView) view.findViewById(R.id.name_text)).setText(cursor.getString(alternative ? 2 : 1));
        long id = cursor.getLong(0);
        // containsKey rather than a null check, because a stored null marks a contact already
        // found without a photo, and that contact is not read again.
        if (!photoCache.containsKey(id)) {
            photoCache.put(id, readPhoto(context, id));
        }
        Bitmap photo = photoCache.get(id);
        ImageView photoView = view.findViewById(R.id.photo);
        if (photo != null) {
            photoView.setImageBitmap(photo);
        } else {
            photoView.setImageResource(R.drawable.contact_photo_placeholder);
        }
    }

    private Bitmap readPhoto(Context context, long id) {
        // try-with-resources closes the stream; a null stream, meaning no photo, is allowed there
        // and yields no bitmap.
        try (InputStream in = ContactsContract.Contacts.openContactPhotoInputStream(context.getContentResolver(),
                ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, id))) {
            Bitmap photo = in == null ? null : BitmapFactory.decodeStream(in);
            if (photo != null) {
                // Counts only successful decodes, so contacts without a photo or with one that
                // fails to decode are not counted.
                photoCount++;
            }
            return photo;
        } catch (Exception e) {
            // Any read or decode failure is logged and treated as no photo, which bindView then
            // caches as null like a missing one.
            AppLog.error(e);
            return null;
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
    }
}
