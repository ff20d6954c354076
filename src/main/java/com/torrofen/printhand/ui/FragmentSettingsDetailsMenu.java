/*
 * Shows the menu sources as a drag-sortable checklist backed by the printhand_menu SQLite table,
 * so the user can reorder sources and switch each one on or off. onCreateView inflates the list,
 * and onActivityCreated then opens the database; loadMenuItems needs both. It reads every row,
 * keeps only sources enabled in the app settings, and checks rows whose enabled column is 1. A
 * click flips that column, a drop shifts stored positions and writes the dragged row's new one,
 * and the database stays open until onDestroy.
 */
package com.torrofen.printhand.ui;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.fragment.app.Fragment;

import com.torrofen.printhand.App;
import com.torrofen.printhand.PrintHandSettings;
import com.torrofen.printhand.ui.widget.DragSortListView;
import com.torrofen.printhand.ui.widget.MenuAdapter;
import com.torrofen.printhand.ui.widget.MenuItem;

import resources.layoutIds;

import java.util.ArrayList;
import java.util.Collections;

import menu.MenuDatabaseHelper;
import menu.UriResolver;

public class FragmentSettingsDetailsMenu extends Fragment {

    private DragSortListView listView;

    private SQLiteDatabase database;

    /**
     * Package-private adapter that the click and drop listeners both read; it is only set once
     * loadMenuItems has run.
     */
    MenuAdapter menuAdapter;

    /**
     * Maps a menu row id to its source switch in the app settings; any id not listed falls through
     * to false, so that row is never shown.
     */
    private boolean isSourceEnabled(String source) {
        PrintHandSettings source_settings = ((App)requireContext().getApplicationContext()).getAppSettings();
        switch (source) {
            case "call_log":
                return source_settings.isCallLogSourceEnabled();
            case "files":
                return source_settings.isFilesSourceEnabled();
            case "emails":
                return source_settings.isMailSourceEnabled();
            case "messages":
                return source_settings.isMessagesSourceEnabled();
            case "contacts":
                return source_settings.isContactsSourceEnabled();
            case "clipboard":
                return source_settings.isClipboardSourceEnabled();
            case "web_pages":
                return source_settings.isWebSourceEnabled();
            case "gallery":
                return source_settings.isImagesSourceEnabled();
            case "facebook":
                return source_settings.isFacebookSourceEnabled();
            case "gmail":
                return source_settings.isGmailSourceEnabled();
            case "google_docs":
                return source_settings.isDriveSourceEnabled();
            case "dropbox":
                return source_settings.isDropboxSourceEnabled();
            case "skydrive":
                return source_settings.isOneDriveSourceEnabled();
            case "box":
                return source_settings.isBoxSourceEnabled();
            case "calendar":
                return source_settings.isCalendarSourceEnabled();
            case "scan":
                return source_settings.isScanEnabled();
        }
        return false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        listView = (DragSortListView) inflater.inflate(layoutIds.fragment_settings_details_menu, container, false);
        listView.setDragEnabled(true);
        ViewCompat.setOnApplyWindowInsetsListener(listView, (v, insets) -> applyBottomInset(v, insets));
        return listView;
    }

    /**
     * Keeps the layout's left, top and right padding and replaces only the bottom with the system
     * bars' bottom inset, so a 48 px navigation bar gives 48 px of bottom padding and the last
     * rows can scroll clear of it; the insets are returned unchanged.
     */
    private static WindowInsetsCompat applyBottomInset(View view, WindowInsetsCompat insets) {
        Insets bars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
        view.setPadding(view.getPaddingLeft(), view.getPaddingTop(), view.getPaddingRight(), bars.bottom);
        return insets;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // database is only assigned in onActivityCreated, so it can still be null here.
        if (database != null) {
            database.close();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Set on every pause, whether or not anything was toggled or moved.
        ActivityMain.rebuildPending = true;
    }

    public void loadMenuItems()
    {
        ArrayList<MenuItem> list = new ArrayList<MenuItem>();
        ArrayList<String> selectedItems = new ArrayList<>();


        // Column 0 is used as the id, column 1 as the position handed to MenuItem and column 2 as
        // the enabled flag.
        Cursor cursor = database.query("printhand_menu", null, null, null, null, null, null, null);
        if (cursor.moveToFirst()) {
            do {
                String key = cursor.getString(0);
                if (isSourceEnabled(key)) {
                    list.add(new MenuItem(key, UriResolver.MENU_TITLES.get(key), UriResolver.MENU_ICONS.get(key), cursor.getInt(1)));
                    if (cursor.getInt(2) == 1) {
                        selectedItems.add(key);
                    }
                }
            } while (cursor.moveToNext());
        }
        cursor.close();

        Collections.sort(list);

        menuAdapter = new MenuAdapter(getActivity(), list);
        listView.setAdapter(menuAdapter);

        // Checked states are applied by index after sorting, so each index refers to the sorted
        // list the adapter shows.
        for (int i=0; i < list.size(); i++) {
            if (selectedItems.contains(list.get(i).getId())) {
                listView.setItemChecked(i, true);
            }
        }

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                    int position, long id) {
                // The flag is flipped in SQL instead of being written from the view's checked
                // state, so the database and the checkbox stay in step only while every click
                // toggles both.
                database.execSQL("UPDATE printhand_menu SET enabled = NOT enabled WHERE id = ?",
                        new Object[] { menuAdapter.getItem(position).getId() });
            }
        });
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        MenuDatabaseHelper dbHelper = new MenuDatabaseHelper(getActivity());
        database = dbHelper.getWritableDatabase();

        loadMenuItems();


        // The drop listener is attached after loadMenuItems, because onDrop reads menuAdapter.
        listView.setDropListener(dropListener);
    }


    /**
     * Reads the position column for one id and returns -1 when no row matches.
     */
    private int storedPosition(String id) {
        Cursor cursor = database.query("printhand_menu", new String[] { "position" }, "id=?",
                new String[] { id }, null, null, null);
        try {
            return cursor.moveToFirst() ? cursor.getInt(0) : -1;
        } finally {
            cursor.close();
        }
    }

    private DragSortListView.DropListener dropListener = new DragSortListView.DropListener() {
        @Override
        public void onDrop(int from, int to) {
            if (from != to) {
                MenuItem item = menuAdapter.getItem(from);
                // The bounds come from stored positions rather than from and to, because hidden
                // sources leave gaps: with the row at position 1 filtered out, the item at list
                // index 1 may hold position 2.
                int fromPos = storedPosition(item.getId());
                int toPos = storedPosition(menuAdapter.getItem(to).getId());
                menuAdapter.remove(item);
                menuAdapter.insert(item, to);
                listView.moveItem(from, to);

                // The direction is chosen from list indices while the bounds are stored positions,
                // so the shift is right only when list order follows position order.
                String delta1 = (from < to) ? "-" : "+";
                String sign1 = (from < to) ? " >= " : " <= ";
                String sign2 = (from >= to) ? " >= " : " <= ";

                // Shift the items between the old and the new place by one, then store the moved item's position
                database.execSQL("UPDATE printhand_menu SET position = position "+ delta1 +" 1 WHERE "
                    +"position" + sign1 + fromPos + " AND position" + sign2 + toPos + ";");
                // Worked example: from=2, to=5 gives "position >= 2 AND position <= 5" shifted by
                // -1, so 3, 4, 5 become 2, 3, 4 and the moved row briefly sits at 1; from=5, to=2
                // gives "position <= 5 AND position >= 2" shifted by +1. This update then sets the
                // moved row to `toPos`.
                ContentValues values = new ContentValues();
                values.put("position", toPos);
                // This runs after the range shift, which also moved this row by one, and writing
                // toPos last overrides that.
                database.update("printhand_menu", values, "id=?", new String[] { item.getId() });
            }
        }
    };
}
