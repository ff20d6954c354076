package res;

import com.torrofen.printhand.R;

/**
 * View ids used by the options screen.
 */
public abstract class IdRes {
    public static int actions = R.id.actions;
    public static int actions_section = R.id.actions_section;
    public static int driver_header = R.id.driver_header;
    public static int options_list = R.id.options_list;
    public static int page_options = R.id.page_options;
    public static int page_options_empty = R.id.page_options_empty;
    public static int previewContainer = R.id.preview_container;
    public static int printer_actions = R.id.printer_actions;
    public static int printer_options = R.id.printer_options;
    public static int versionText = R.id.version_text;
    public static int WEB_VIEW = R.id.web_view;
    public static int PREVIEW_BUTTON = R.id.preview_button;
    public static int ProgressBar_SearchServers1 = R.id.ProgressBar_SearchServers1;
    public static int addPrinterButton = R.id.addPrinterButton;
    public static int nw_dont_show_this = R.id.nw_dont_show_this;
    public static int printerNotFound = R.id.printerNotFound;
    public static int printer_host = R.id.printer_host;
    public static int printer_name = R.id.printer_name;
    public static int printer_path = R.id.printer_path;
    public static int printer_port = R.id.printer_port;
    public static int printer_type = R.id.printer_type;
    public static int search_button = R.id.search_button;
    public static int serverCountText = R.id.serverCountText;
    public static int btn_add = R.id.btn_add;
    public static int btn_refresh = R.id.btn_refresh;
    public static int cb_remember = R.id.cb_remember;
    public static int empty_message = R.id.empty_message;
    public static int et_password = R.id.et_password;
    public static int et_user = R.id.et_user;
    public static int filter_icon = R.id.filter_icon;
    public static int filter_input = R.id.filter_input;
    public static int host = R.id.host;
    public static int ll_user = R.id.ll_user;
    public static int path = R.id.path;
    public static int path_text = R.id.path_text;
    public static int progress = R.id.progress;
    public static int smb_password = R.id.smb_password;
    public static int smb_user = R.id.smb_user;
    public static int status_text = R.id.status_text;
}
