package common;

import com.torrofen.printhand.R;

/**
 * Drawable ids used by the print preview.
 */
public abstract class drawableIds {
    public static int optionRowBackground = R.drawable.option_row_background;
    public static int pageNotSelected = R.drawable.page_not_selected;
    public static int pageSelected = R.drawable.page_selected;
}
