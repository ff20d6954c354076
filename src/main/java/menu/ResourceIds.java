/*
 * Maps the printer menu's titles, labels, loading and error messages, two count formats and two
 * buttons to string resource ids. The fields are static and not final, so a reassignment changes
 * what every later reader gets.
 */
package menu;

import com.torrofen.printhand.R;

/**
 * String resource ids used by the printer screens.
 */
public abstract class ResourceIds {
    public static int choosePrinterTitle = R.string.choose_printer_title;
    public static int closeLabel = R.string.close_label;
    public static int connectingMessage = R.string.connecting_message;
    public static int noPrinterTitle = R.string.no_printer_title;
    public static int printersLabel = R.string.printers_label;
    public static int printerInfoLabel = R.string.printer_info_label;
    public static int testPageTitle = R.string.test_page_title;
    public static int transportLabel = R.string.transport_label;
    public static int loadingMessage = R.string.loading;
    public static int messagesCountFormat = R.string.messages_count_format;
    public static int imagesCountFormat = R.string.images_count_format;
    public static int sslErrorMessage = R.string.ssl_error_message;
    /**
     * These two fields read the same retry and cancel strings as common.ResourceIds.resIdRetry and
     * resIdCancel.
     */
    public static int retryButton = R.string.retry;
    public static int cancelButton = R.string.cancel;
}
