package res;

import com.torrofen.printhand.R;

/**
 * Drawable resource ids used by the printer screens.
 */
public abstract class drawableIds {
    public static int advancedCollapsed = R.drawable.advanced_collapsed;
    public static int advancedExpanded = R.drawable.advanced_expanded;
    public static int text_document = R.drawable.icon_file_txt;
}
