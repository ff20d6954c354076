/*
 * Gives generated string resource ids static Java names so that preview code can refer to them
 * without the R class. They cover page selection, copies, drivers and their download, network and
 * Bluetooth warnings, printer status, print progress and the usual dialog buttons.
 */
package common;

import com.torrofen.printhand.R;

/**
 * String resource ids used by the print preview.
 */
public abstract class stringIds {
    /**
     * The entries are sorted by their Java names, so a new entry goes in its alphabetical place.
     */
    public static int allPages = R.string.all_pages;
    public static int autoSelectedValue = R.string.auto_selected_value;
    public static int bluetoothDisabled = R.string.bluetooth_disabled;
    public static int cancel = R.string.cancel;
    public static int close = R.string.close;
    public static int copies = R.string.copies;
    public static int download = R.string.download;
    public static int downloadProgress = R.string.download_progress;
    public static int driver = R.string.driver;
    public static int driverDownloadPrompt = R.string.driver_download_prompt;
    public static int invalidPageRange = R.string.invalid_page_range;
    /**
     * The network entries come in pairs: an unavailable message and a warning, once for the local
     * network and once for the remote one.
     */
    public static int localNetworkUnavailable = R.string.local_network_unavailable;
    public static int localNetworkWarning = R.string.local_network_warning;
    public static int noPagesPrinted = R.string.no_pages_printed;
    public static int noPrinterSelected = R.string.no_printer_selected;
    public static int ok = R.string.ok;
    public static int pageOfTotal = R.string.page_of_total;
    public static int pages = R.string.pages;
    public static int pagesCount = R.string.pages_count;
    public static int pagesPerSheet = R.string.pages_per_sheet;
    public static int pagesPrinted = R.string.pages_printed;
    public static int pleaseWait = R.string.please_wait;
    public static int printAnyway = R.string.print_anyway;
    public static int printCanceled = R.string.print_canceled;
    public static int printPreviewTitle = R.string.print_preview_title;
    public static int printerOfflineMessage = R.string.printer_offline_message;
    public static int printerOfflineTitle = R.string.printer_offline_title;
    /**
     * This Java name differs from its resource name: printingPageOfTotal points at
     * printing_page_of.
     */
    public static int printingPageOfTotal = R.string.printing_page_of;
    public static int proceed = R.string.proceed;
    public static int remoteNetworkUnavailable = R.string.remote_network_unavailable;
    public static int remoteNetworkWarning = R.string.remote_network_warning;
    public static int reverseOrder = R.string.reverse_order;
    public static int securePrint = R.string.secure_print;
    public static int sheetOfTotalWithPages = R.string.sheet_of_total_with_pages;
    public static int sheets = R.string.sheets;
    public static int sheetsAndPagesCount = R.string.sheets_and_pages_count;
}
