package res;

import com.torrofen.printhand.R;

/**
 * Drawable resource ids used by the printer screens.
 */
public abstract class drawableIds {
    public static int advancedCollapsed = R.drawable.advanced_collapsed;
    public static int advancedExpanded = R.drawable.advanced_expanded;
    public static int text_document = R.drawable.icon_file_txt;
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
