/*
 * Turns Printer objects into JSON strings kept in one private preferences file, under one key for
 * the list and one for the current printer. Loading goes through PrinterManager.createPrinter and
 * then restores the saved fields with setters, so every load gives fresh Printer objects. Failures
 * are logged and become null, an empty list or a skipped write; they are never thrown.
 */
package app.storage;

import app.core.Printer;
import app.diagnostics.AppLog;
import app.printing.PrinterManager;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Keeps the saved printers and the current printer in the app's private settings file, as JSON:
 * what identifies each printer (kind, identifiers, names), the make and model its driver is found
 * again by, the transport chosen, the remembered option choices, collation, location and
 * comment. The driver and the live transports are not saved; PrinterManager.connectPrinter finds
 * them again.
 */
public final class PrinterStorage {
    private static final String FILE = "printers";
    private static final String KEY_PRINTERS = "printers";
    private static final String KEY_CURRENT = "current_printer";

    private PrinterStorage() {
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(FILE, Context.MODE_PRIVATE);
    }

    /** The current printer as saved, or null when none is saved or it cannot be read. */
    public static Printer loadCurrent(Context context, PrinterManager manager) {
        String saved = prefs(context).getString(KEY_CURRENT, null);
        if (saved == null) {
            return null;
        }
        try {
            // A missing required field, such as kind or identifiers, also ends up here and gives
            // null.
            return fromJson(new JSONObject(saved), manager);
        } catch (JSONException e) {
            AppLog.logError(e);
            return null;
        }
    }

    /** The saved printers in their saved order; a list that cannot be read gives no printers. */
    public static List<Printer> loadPrinters(Context context, PrinterManager manager) {
        List<Printer> result = new ArrayList<>();
        String saved = prefs(context).getString(KEY_PRINTERS, null);
        if (saved == null) {
            return result;
        }
        try {
            // The whole loop shares one try, so an entry that fails stops the reading: the entries
            // before it are still returned, and the entries after it are lost.
            JSONArray array = new JSONArray(saved);
            for (int i = 0; i < array.length(); i++) {
                result.add(fromJson(array.getJSONObject(i), manager));
            }
        } catch (JSONException e) {
            AppLog.logError(e);
        }
        return result;
    }

    /** Saves the current printer; null removes it. */
    public static void saveCurrent(Context context, Printer printer) {
        SharedPreferences.Editor editor = prefs(context).edit();
        if (printer == null) {
            editor.remove(KEY_CURRENT);
        } else {
            try {
                editor.putString(KEY_CURRENT, toJson(printer).toString());
            } catch (JSONException e) {
                AppLog.logError(e);
                // Returning before apply leaves the current printer saved earlier unchanged.
                return;
            }
        }
        // apply updates the preferences in memory at once and writes the file in the background.
        editor.apply();
    }

    /**
     * The whole saved list is replaced; if any printer fails to convert, nothing is written and
     * the old list stays.
     */
    public static void savePrinterList(Context context, List<Printer> printers) {
        JSONArray array = new JSONArray();
        try {
            for (Printer printer : printers) {
                array.put(toJson(printer));
            }
        } catch (JSONException e) {
            AppLog.logError(e);
            return;
        }
        prefs(context).edit().putString(KEY_PRINTERS, array.toString()).apply();
    }

    /** Asks the runtime to free what it can before a page band is rendered again, smaller. */
    public static void releaseMemory() {
        // This is only a hint, and the runtime may or may not collect at once.
        System.gc();
    }

    private static JSONObject toJson(Printer printer) throws JSONException {
        JSONObject json = new JSONObject();
        json.put("kind", printer.kind);
        JSONArray ids = new JSONArray();
        // Identifiers are written in the set's iteration order, and fromJson reads them back into
        // a LinkedHashSet to keep that order.
        for (Object id : printer.identifiers) {
            ids.put(id);
        }
        json.put("identifiers", ids);
        // In org.json, put with a null value removes the key, so null fields are simply absent and
        // optString reads them back as null.
        json.put("displayName", printer.displayName);
        json.put("identifier", printer.identifier);
        json.put("description", printer.description);
        json.put("make", printer.getMakeName());
        json.put("model", printer.getModelName());
        json.put("transport", printer.getTransportName());
        // Chosen options are written as an object of keys to values, and fromJson reads each value
        // back with getString.
        json.put("options", new JSONObject(printer.getChosenOptions()));
        json.put("collated", printer.isCollated());
        json.put("location", printer.getLocation());
        json.put("comment", printer.getComment());
        return json;
    }

    private static Printer fromJson(JSONObject json, PrinterManager manager) throws JSONException {
        // The LinkedHashSet keeps the saved order and drops any repeated identifier.
        Set<String> ids = new LinkedHashSet<>();
        JSONArray array = json.getJSONArray("identifiers");
        for (int i = 0; i < array.length(); i++) {
            ids.add(array.getString(i));
        }
        // kind and identifiers are required, and if either is missing an exception is thrown and
        // this printer's load fails.
        Printer printer = manager.createPrinter(json.getInt("kind"), ids, optString(json, "displayName"),
                optString(json, "identifier"), optString(json, "description"));
        printer.setNames(optString(json, "make"), optString(json, "model"));
        printer.setTransportName(optString(json, "transport"));
        Map<String, String> options = new HashMap<>();
        // The options are optional: a missing object restores an empty map.
        JSONObject saved = json.optJSONObject("options");
        if (saved != null) {
            for (Iterator<String> keys = saved.keys(); keys.hasNext(); ) {
                String key = keys.next();
                options.put(key, saved.getString(key));
            }
        }
        printer.setChosenOptions(options);
        // Collation that is missing reads as false.
        printer.setCollated(json.optBoolean("collated", false));
        printer.setLocation(optString(json, "location"));
        printer.setComment(optString(json, "comment"));
        return printer;
    }

    /** A missing or null value reads as null (optString would give "" or "null"). */
    private static String optString(JSONObject json, String key) throws JSONException {
        // isNull is true both for a missing key and for a JSON null.
        return json.isNull(key) ? null : json.getString(key);
    }
}
