/*
 * Decides whether a file name passes the files screens' filter on kind and on name text.
 */
package util;

import com.torrofen.printhand.PrintHandSettings;

import java.util.Locale;

/** The files screens' filter: a kind (0 all, 1 images, 2 documents) and a text the name holds. */
public class FileFilterSettings {
    private final int index;
    private final String text;

    public FileFilterSettings(int index, String text) {
        this.index = index;
        // Lower-cased once here; null becomes empty, which every name contains.
        this.text = text == null ? "" : text.toLowerCase(Locale.ROOT);
    }

    public boolean matches(String name) {
        int dot = name.lastIndexOf('.');
        String type = dot < 0 ? null : PrintHandSettings.getMimeTypeForExtension(name.substring(dot + 1).toLowerCase(Locale.ROOT));
        boolean image = type != null && PrintHandSettings.isImageMimeType(type);
        // Index 1 keeps only image types; any other nonzero index keeps the rest, including names
        // with no dot or an unknown extension.
        return name.toLowerCase(Locale.ROOT).contains(text) && (index == 0 || (index == 1) == image);
    }
}
