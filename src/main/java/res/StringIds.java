package res;

import com.torrofen.printhand.R;

/**
 * String ids used by the options screen.
 */
public abstract class StringIds {
    public static int buy_premium = R.string.buy_premium;
    public static int cancel = R.string.cancel;
    public static int choose_output_file = R.string.choose_output_file;
    public static int connection = R.string.connection;
    public static int download_drivers = R.string.download_drivers;
    public static int downloading_progress = R.string.downloading_progress;
    public static int driver = R.string.driver;
    public static int enter_printer_name = R.string.enter_printer_name;
    public static int error_install_failed = R.string.error_install_failed;
    public static int install_pdf_module = R.string.install_pdf_module;
    public static int no_printer = R.string.no_printer;
    public static int ok = R.string.ok;
    public static int please_wait = R.string.please_wait;
    public static int print_test_page = R.string.print_test_page;
    public static int printer_name = R.string.printer_name;
    public static int printing_page_of = R.string.printing_page_of;
    public static int retry = R.string.retry;
    public static int select_value = R.string.select_value;
    public static int versionFormat = R.string.version_format;
    public static int versionName = R.string.version_name;
    public static int LOADING = R.string.loading;
    public static int ERROR = R.string.error_title;
    public static int PROGRESS_LOADING = R.string.loading;
    public static int PROGRESS_DOWNLOADING = R.string.downloading_progress;
}
