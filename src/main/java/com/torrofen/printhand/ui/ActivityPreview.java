/*
 * Abstract base for preview screens. It declares the redraw hook that subclasses implement, and it
 * offers a shared default paper and a static store for page options keyed by printer type.
 */
package com.torrofen.printhand.ui;

import android.content.Context;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import options.MediaList;

/**
 * Base of the preview screens that host the options panel: the panel asks them to redraw the
 * preview after an option changes, and saves its page choices here.
 */
public abstract class ActivityPreview extends ActivityWithProgress {

    /** The paper assumed while no printer gives its own: Letter, in points, without margins. */
    public static MediaList.MediaSize defaultPaper = new MediaList.MediaSize("1", "Letter", 612, 792, 0, 0, 0, 0, null);

    /**
     * Saves the chosen page options of one printer type, as "id;value" pairs joined by ";", under
     * "<type>.options" in the default preferences. A later save replaces the whole set.
     */
    public static void saveOptions(Context context, String printerType, Map options) {
        List<String> pairs = new ArrayList<>();
        // The map is raw, so each entry is cast and written through string concatenation; a null
        // key or value is stored as "null".
        for (Object entry : options.entrySet()) {
            Map.Entry option = (Map.Entry) entry;
            pairs.add(option.getKey() + ";" + option.getValue());
        }
        // Pairs and their fields share the ";" separator, so {a=1, b=2} is stored as "a;1;b;2" and
        // readers must split into twos. apply() writes in the background.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString(printerType + ".options", TextUtils.join(";", pairs))
                .apply();
    }

    /** Draws the preview again with the current options and printer. */
    public abstract void refreshPreview();
}
