/*
 * Opens the menu's SQLite database at version 1 and creates its single table on first use.
 * MENU_IDS gives the full default order, and isEnabledByDefault gives the shown state for a source
 * that has no row.
 */
package menu;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The home screen's sources: their order and whether each is shown, one row per source in the
 * table printhand_menu (id, position, enabled), read in that column order.
 */
public class MenuDatabaseHelper extends SQLiteOpenHelper {

    /** Every source the home screen knows, in its default order. */
    public static final String[] MENU_IDS = {
            "scan", "files", "gallery", "web_pages", "google_docs", "messages", "gmail", "emails",
            "contacts", "calendar", "call_log", "facebook", "box", "dropbox", "skydrive", "clipboard"};

    public MenuDatabaseHelper(Context context) {
        super(context, "printhand_menu.db", null, 1);
    }

    /** A source seen for the first time is shown. */
    public static boolean isEnabledByDefault(String id) {
        // Returns true for every id, including ids not in MENU_IDS.
        return true;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // id is the primary key, so each source has at most one row; enabled is an INTEGER because
        // SQLite has no boolean type.
        db.execSQL("CREATE TABLE printhand_menu (id TEXT PRIMARY KEY, position INTEGER, enabled INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
