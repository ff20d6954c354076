/*
 * Maps the Dropbox picker's file and folder kinds to the app's drawable resources.
 */
package ui;

import com.torrofen.printhand.R;

/**
 * Drawable ids used by the Dropbox picker.
 */
public abstract class drawableIds {
    /**
     * The fields are not final: each holds the resource id assigned when the class loads, until
     * code assigns another.
     */
    public static int fileDocument = R.drawable.icon_file_doc;
    public static int fileHtml = R.drawable.icon_file_html;
    public static int fileImage = R.drawable.icon_file_image;
    public static int filePdf = R.drawable.icon_file_pdf;
    public static int filePresentation = R.drawable.icon_file_ppt;
    public static int fileSheet = R.drawable.icon_file_xls;
    public static int fileText = R.drawable.icon_file_txt;
    public static int fileUnknown = R.drawable.icon_file;
    public static int folder = R.drawable.ic_folder;
    public static int folderUp = R.drawable.ic_up;
}
