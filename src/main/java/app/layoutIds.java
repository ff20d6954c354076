package app;

import com.torrofen.printhand.R;

/**
 * Layout resource ids used by the printer screens.
 */
public abstract class layoutIds {
    public static int activity_image_viewer = R.layout.activity_image_viewer;
    public static int dialog_printer_type_info = R.layout.dialog_printer_type_info;
}
