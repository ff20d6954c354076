package res;

import com.torrofen.printhand.R;

/**
 * Layout ids used by the options screen.
 */
public abstract class LayoutIds {
    public static int fragment_options = R.layout.fragment_options;
    public static int activitySplash = R.layout.activity_splash;
    public static int activityPagePreview = R.layout.activity_page_preview;
    public static int CONVERSATION_FRAGMENT = R.layout.fragment_email_conversation;
    public static int fargment_add_printer = R.layout.fargment_add_printer;
    public static int fragment_printer_details_nearby = R.layout.fragment_printer_details_nearby;
    public static int nw = R.layout.nw;
    public static int dialog_add_smb = R.layout.dialog_add_smb;
    public static int dialog_auth = R.layout.dialog_auth;
    public static int dialog_wifi = R.layout.dialog_wifi;
    public static int fragment_printers_smb = R.layout.fragment_printers_smb;
}
