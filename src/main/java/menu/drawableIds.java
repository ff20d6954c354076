/*
 * Holds drawable resource ids as public static fields, copied from R when the class loads, so
 * printer screens can read them by field name.
 */
package menu;

import com.torrofen.printhand.R;

/**
 * Drawable resource ids used by the printer screens.
 */
public abstract class drawableIds {
    public static int noPrinterIcon = R.drawable.no_printer_icon;
    public static int iconTest = R.drawable.icon_test;
    public static int iconHtml = R.drawable.icon_file_html;
    public static int iconImages = R.drawable.icon_file_image;
    public static int iconMessages = R.drawable.icon_messages;
    public static int iconGmail = R.drawable.icon_gmail;
}
