/*
 * Classifies file names by extension into type indices, which select an icon from TYPE_ICON_IDS.
 * It also splits a path into the type label and the file name a preview shows. typeIndex and
 * docTypeAndTitle both rely on extension, which looks only at the last path element.
 */
package util;

import com.torrofen.printhand.R;

import java.io.File;
import java.util.Locale;

/**
 * File types of documents by their extension: an index into TYPE_ICON_IDS, and the type and title
 * a preview shows for a file. Index 0 is a name without an extension, 1 an unknown type, and the
 * others the known document types.
 */
public class DocumentUtils {

    /** The icon of each type index. */
    public static final int[] TYPE_ICON_IDS = {
            R.drawable.icon_file,
            R.drawable.icon_file,
            R.drawable.icon_file_pdf,
            R.drawable.icon_file_doc,
            R.drawable.icon_file_xls,
            R.drawable.icon_file_ppt,
            R.drawable.icon_file_txt,
            R.drawable.icon_file_html,
            R.drawable.icon_file_image,
    };

    /** The extensions of the known types, from index 2 on. */
    private static final String[][] TYPE_EXTENSIONS = {
            { "pdf" },
            { "doc", "docx", "odt", "rtf" },
            { "xls", "xlsx", "ods", "csv" },
            { "ppt", "pptx", "odp" },
            { "txt" },
            { "htm", "html", "mht", "mhtml" },
            { "jpg", "jpeg", "png", "gif", "bmp", "webp" },
    };

    /** The type index of a file name or path; null or a name without an extension gives 0. */
    public static int typeIndex(String name) {
        // For example "Report.DOCX" gives docx, found in TYPE_EXTENSIONS[1], so the index is 3 and
        // the icon is icon_file_doc.
        String extension = extension(name);
        if (extension == null) {
            return 0;
        }
        for (int i = 0; i < TYPE_EXTENSIONS.length; i++) {
            for (String known : TYPE_EXTENSIONS[i]) {
                if (known.equals(extension)) {
                    // The offset 2 skips the no-extension and unknown slots, so TYPE_EXTENSIONS[i]
                    // must stay in step with TYPE_ICON_IDS[i + 2] when a type is added.
                    return i + 2;
                }
            }
        }
        // The name has an extension, but not one of the known ones.
        return 1;
    }

    /**
     * The type (the extension in capitals, empty without one) and the title (the file name) of a
     * path.
     */
    public static String[] docTypeAndTitle(String path) {
        if (path == null) {
            // Null gives two empty strings, never null.
            return new String[] { "", "" };
        }
        String extension = extension(path);
        // For "/x/scan.pdf" this gives {"PDF", "scan.pdf"}.
        return new String[] { extension == null ? "" : extension.toUpperCase(Locale.ROOT), new File(path).getName() };
    }

    /** The extension of the last path element in lower case, or null when it has none. */
    private static String extension(String name) {
        if (name == null) {
            return null;
        }
        // Only the last element counts, so a dot in a folder name, as in a.b/file, gives no
        // extension.
        String fileName = new File(name).getName();
        int dot = fileName.lastIndexOf('.');
        // A leading dot, as in .profile, or a trailing dot, as in name., means there is no
        // extension.
        if (dot <= 0 || dot == fileName.length() - 1) {
            return null;
        }
        return fileName.substring(dot + 1).toLowerCase(Locale.ROOT);
    }
}
