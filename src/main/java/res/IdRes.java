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
}
