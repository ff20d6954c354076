/*
 * Builds MediaSize entries for printers that report their own formats. The fixed standard set, a
 * single size read from the printer, and the choice of default all produce or read the same
 * MediaSize shape that MediaList holds.
 */
package options;

import java.util.ArrayList;
import java.util.List;

/**
 * Paper sizes for drivers that learn their sizes from the printer. Sizes are in points; names are
 * the printer's format ids (the Windows paper numbers for the standard sizes), and dpi holds the
 * custom flag.
 */
public final class MediaUtils {
    private MediaUtils() {
    }

    /** The standard sizes (Letter, Legal, A4, A5, A3) without margins, each with the given custom flag. */
    public static List<MediaList.MediaSize> defaultMedia(boolean custom) {
        // A new mutable list is made on every call, so a caller may append printer-reported sizes
        // without affecting other callers.
        List<MediaList.MediaSize> sizes = new ArrayList<>();
        sizes.add(new MediaList.MediaSize("1", "Letter", 612, 792, 0, 0, 0, 0, custom));
        sizes.add(new MediaList.MediaSize("5", "Legal", 612, 1008, 0, 0, 0, 0, custom));
        sizes.add(new MediaList.MediaSize("9", "A4", 595, 842, 0, 0, 0, 0, custom));
        sizes.add(new MediaList.MediaSize("11", "A5", 420, 595, 0, 0, 0, 0, custom));
        sizes.add(new MediaList.MediaSize("8", "A3", 842, 1191, 0, 0, 0, 0, custom));
        return sizes;
    }

    /** A size from the printer's description, with the margins its printable area leaves. */
    public static MediaList.MediaSize createMedia(String id, String name, int width, int height, int leftMargin, int topMargin,
                                                  int rightMargin, int bottomMargin, boolean custom) {
        // A thin wrapper. The id becomes the size's name and the name becomes its label, so the
        // order of the first two arguments is swapped relative to the field they land in.
        return new MediaList.MediaSize(id, name, width, height, leftMargin, topMargin, rightMargin, bottomMargin, custom);
    }

    /** The name of the size named defaultName when the list has it, else of the first size (or defaultName for an empty list). */
    public static String pickDefault(List<MediaList.MediaSize> sizes, String defaultName) {
        // Example: for sizes "1" and "9", defaultName "9" returns "9", while defaultName "42"
        // matches nothing and falls through to "1".
        for (MediaList.MediaSize size : sizes) {
            if (size.name.equals(defaultName)) {
                return defaultName;
            }
        }
        // An empty list returns defaultName unchanged, even though no size carries that name.
        return sizes.isEmpty() ? defaultName : sizes.get(0).name;
    }
}
