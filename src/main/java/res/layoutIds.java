/*
 * Holds layout resource ids in static, non-final fields, each copied from R.layout when the class
 * is initialised.
 */
package res;

import com.torrofen.printhand.R;

/**
 * Layout resource ids used by the printer screens.
 */
public abstract class layoutIds {
    public static int networkPrinterCreator = R.layout.network_printer_creator;
    public static int fragment_print_settings = R.layout.fragment_print_settings;
    /**
     * Both picker fields point at the cloud_picker layouts, which ui.layoutIds also uses.
     */
    public static int activityBoxPicker = R.layout.cloud_picker;
    public static int boxPickerItem = R.layout.cloud_picker_item;
    public static int activityClipboardPicker = R.layout.activity_clipboard_picker;
    public static int itemClipboard = R.layout.item_clipboard;
}
