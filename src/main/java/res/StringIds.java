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
    public static int add_printer = R.string.add_printer;
    public static int bjnp = R.string.bjnp;
    public static int continue_ = R.string.continue_;
    public static int create = R.string.create;
    public static int enable = R.string.enable;
    public static int error_adding_printer = R.string.error_adding_printer;
    public static int gps_disabled_in_ap_settings = R.string.gps_disabled_in_ap_settings;
    public static int info_enable_bluetooth = R.string.info_enable_bluetooth;
    public static int info_enable_gps = R.string.info_enable_gps;
    public static int ipp = R.string.ipp;
    public static int ipps = R.string.ipps;
    public static int lpd = R.string.lpd;
    public static int n_found = R.string.n_found;
    public static int pdl_datastream = R.string.pdl_datastream;
    public static int permission_bluetooth_request = R.string.permission_bluetooth_request;
    public static int permission_location_request = R.string.permission_location_request;
    public static int permission_wifi_direct_request = R.string.permission_wifi_direct_request;
    public static int results_N = R.string.results_N;
    public static int search_bluetooth = R.string.search_bluetooth;
    public static int search_problem = R.string.search_problem;
    public static int search_problem_hint_bluetooth = R.string.search_problem_hint_bluetooth;
    public static int search_problem_hint_usb = R.string.search_problem_hint_usb;
    public static int search_problem_hint_wifi = R.string.search_problem_hint_wifi;
    public static int search_usb = R.string.search_usb;
    public static int search_wifi = R.string.search_wifi;
    public static int search_wifi_direct = R.string.search_wifi_direct;
    public static int star = R.string.star;
    public static int try_again = R.string.try_again;
    public static int wprt = R.string.wprt;
    public static int btn_add_smb_folder = R.string.btn_add_smb_folder;
    public static int btn_cancel = R.string.btn_cancel;
    public static int btn_ok = R.string.btn_ok;
    public static int btn_print = R.string.btn_print;
    public static int btn_setup_wifi = R.string.btn_setup_wifi;
    public static int msg_authentication = R.string.msg_authentication;
    public static int msg_isnot_supported_by_android_version = R.string.msg_isnot_supported_by_android_version;
    public static int msg_preparing_printer = R.string.msg_preparing_printer;
    public static int msg_set_up_wifi = R.string.msg_set_up_wifi;
    public static int status_files = R.string.status_files;
    public static int status_found_count = R.string.status_found_count;
    public static int status_no_printers_found = R.string.status_no_printers_found;
    public static int status_printer = R.string.status_printer;
    public static int status_printer_folder = R.string.status_printer_folder;
    public static int status_printer_n_folders = R.string.status_printer_n_folders;
    public static int status_printerfound = R.string.status_printerfound;
}
