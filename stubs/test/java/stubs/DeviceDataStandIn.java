// Stands in for the platform's content providers that the source pickers read (contacts, SMS and
// MMS threads, call log, calendar, media store): rows that a test makes are kept in an in-memory
// SQLite database and answered to queries by the Uri paths the providers use. The SMS/MMS and call
// log providers answer their types as the platform's do.
package stubs;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.CallLog;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;

public class DeviceDataStandIn extends ContentProvider {
    public final SQLiteDatabase db = SQLiteDatabase.create(null);
    /** Path pattern to "table" or "table column": a column is matched with the pattern's group 1. */
    private final Map<Pattern, String> routes = new LinkedHashMap<>();

    /**
     * A provider answering under [authority] for the rest of the test; it lives with the system, as
     * the platform's do, so a test may register it before the app starts.
     */
    public static DeviceDataStandIn register(String authority) {
        DeviceDataStandIn provider = new DeviceDataStandIn();
        android.content.pm.ProviderInfo info = new android.content.pm.ProviderInfo();
        info.authority = authority;
        provider.attachInfo(RuntimeEnvironment.systemContext, info);
        ShadowContentResolver.registerProviderInternal(authority, provider);
        return provider;
    }

    /**
     * Creates the table that [target] names ("table" or "table column") with [columns] (SQL column
     * definitions) and routes [pathPattern] to it.
     */
    public DeviceDataStandIn table(String pathPattern, String target, String columns) {
        db.execSQL("CREATE TABLE IF NOT EXISTS " + target.split(" ")[0] + " (" + columns + ")");
        return route(pathPattern, target);
    }

    public DeviceDataStandIn route(String pathPattern, String target) {
        routes.put(Pattern.compile(pathPattern), target);
        return this;
    }

    /** Adds a row: column names and values in turn. */
    public long row(String table, Object... columnsAndValues) {
        ContentValues values = new ContentValues();
        for (int i = 0; i < columnsAndValues.length; i += 2) {
            Object value = columnsAndValues[i + 1];
            String column = (String) columnsAndValues[i];
            if (value instanceof Number) values.put(column, ((Number) value).longValue());
            else if (value instanceof byte[]) values.put(column, (byte[]) value);
            else values.put(column, value == null ? null : value.toString());
        }
        return db.insert(table, null, values);
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    /**
     * This method never checks permissions. The platform's contacts, SMS and call log providers
     * do, and throw SecurityException to a caller that lacks the read permission.
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        for (Map.Entry<Pattern, String> route : routes.entrySet()) {
            Matcher matcher = route.getKey().matcher(uri.getPath() == null ? "" : uri.getPath());
            if (!matcher.matches()) continue;
            String[] target = route.getValue().split(" ");
            List<String> args = new ArrayList<>();
            String where = selection;
            if (target.length > 1) {
                where = target[1] + " = ?" + (selection == null ? "" : " AND (" + selection + ")");
                args.add(matcher.group(1));
            }
            if (selectionArgs != null) args.addAll(java.util.Arrays.asList(selectionArgs));
            return db.query(target[0], projection, where, args.toArray(new String[0]), null, null, sortOrder);
        }
        return null;
    }

    /**
     * Serves [file] as the content of [uri]: Robolectric's resolver reads content streams from what
     * is registered for them (its file descriptors cannot be closed under Java 17).
     */
    public static void file(Uri uri, File file) {
        org.robolectric.Shadows.shadowOf(RuntimeEnvironment.getApplication().getContentResolver())
                .registerInputStreamSupplier(uri, () -> {
                    try {
                        return new java.io.FileInputStream(file);
                    } catch (FileNotFoundException e) {
                        throw new IllegalStateException(e);
                    }
                });
    }

    @Override
    public String getType(Uri uri) {
        switch (String.valueOf(uri.getAuthority())) {
            case "mms-sms":
                return "vnd.android-dir/mms-sms";
            case "call_log":
                return CallLog.Calls.CONTENT_TYPE;
            default:
                return null;
        }
    }

    /**
     * Nothing is stored and null is returned. The platform's contacts and calendar providers
     * insert the row and return its Uri. Here, rows come only from row().
     */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    /**
     * The count is always 0 and no row changes, where the platform's providers apply the delete.
     */
    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    /**
     * The count is always 0 and no row changes, where the platform's providers apply the update.
     */
    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
