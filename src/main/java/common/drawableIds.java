/*
 * Gives generated drawable ids static names outside R: a row background, the selected and
 * unselected page marks, icons per file type, and folder icons.
 */
package common;

import com.torrofen.printhand.R;

/**
 * Drawable ids used by the print preview.
 */
public abstract class drawableIds {
    public static int optionRowBackground = R.drawable.option_row_background;
    public static int pageNotSelected = R.drawable.page_not_selected;
    public static int pageSelected = R.drawable.page_selected;
    /**
     * The file icons cover documents, web pages, images, PDFs, presentations, sheets and text.
     * drawableFileUnknown points at the plain file icon.
     */
    public static int drawableFileDocument = R.drawable.icon_file_doc;
    public static int drawableFileHtml = R.drawable.icon_file_html;
    public static int drawableFileImage = R.drawable.icon_file_image;
    public static int drawableFilePdf = R.drawable.icon_file_pdf;
    public static int drawableFilePresentation = R.drawable.icon_file_ppt;
    public static int drawableFileSheet = R.drawable.icon_file_xls;
    public static int drawableFileText = R.drawable.icon_file_txt;
    public static int drawableFileUnknown = R.drawable.icon_file;
    public static int drawableFolder = R.drawable.ic_folder;
    public static int drawableFolderUp = R.drawable.ic_up;
}
