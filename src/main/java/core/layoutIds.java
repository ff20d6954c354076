/*
 * Maps the printer screens' layouts to layout resource ids: the printer list row, the USB picker,
 * and the Wi-Fi Direct picker with its row and password dialog.
 */
package core;

import com.torrofen.printhand.R;

/**
 * Layout resource ids used by the printer screens.
 */
public abstract class layoutIds {
    public static int printerItem = R.layout.printer_item;
    public static int usbPrinterPicker = R.layout.usb_printer_picker;
    public static int wifi_direct_password = R.layout.wifi_direct_password;
    public static int wifi_direct_picker = R.layout.wifi_direct_picker;
    public static int wifi_direct_picker_item = R.layout.wifi_direct_picker_item;
}
