/*
 * Maps file kinds and browser states to drawable ids, with several names for each icon. For
 * example, text_document, fileText and text all give icon_file_txt, and each file kind has a short
 * alias, such as pdf for filePdf. placeholder reuses the image icon, and error uses the alert
 * banner.
 */
package res;

import com.torrofen.printhand.R;

/**
 * Drawable resource ids used by the printer screens.
 */
public abstract class drawableIds {
    public static int advancedCollapsed = R.drawable.advanced_collapsed;
    public static int advancedExpanded = R.drawable.advanced_expanded;
    public static int text_document = R.drawable.icon_file_txt;
    public static int fileDocument = R.drawable.icon_file_doc;
    public static int fileHtml = R.drawable.icon_file_html;
    public static int fileImage = R.drawable.icon_file_image;
    public static int filePdf = R.drawable.icon_file_pdf;
    public static int filePresentation = R.drawable.icon_file_ppt;
    public static int fileSheet = R.drawable.icon_file_xls;
    public static int fileText = R.drawable.icon_file_txt;
    /**
     * The plain file icon, which the file field below also holds.
     */
    public static int fileUnknown = R.drawable.icon_file;
    public static int folder = R.drawable.ic_folder;
    public static int folderUp = R.drawable.ic_up;
    public static int placeholder = R.drawable.icon_file_image;
    public static int error = R.drawable.ic_banner_alert;
    public static int text = R.drawable.icon_file_txt;
    public static int html = R.drawable.icon_file_html;
    public static int pdf = R.drawable.icon_file_pdf;
    public static int word = R.drawable.icon_file_doc;
    public static int excel = R.drawable.icon_file_xls;
    public static int powerPoint = R.drawable.icon_file_ppt;
    public static int file = R.drawable.icon_file;
}
