package menu;

import com.torrofen.printhand.R;

/**
 * Drawable resource ids used by the printer screens.
 */
public abstract class drawableIds {
    public static int noPrinterIcon = R.drawable.no_printer_icon;
    public static int iconTest = R.drawable.icon_test;
}
