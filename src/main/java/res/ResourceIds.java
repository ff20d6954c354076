/*
 * Holds string resource ids in static fields, each copied from R.string when the class is
 * initialised. Several names differ from the resource they point to, and some resources are
 * reached through more than one field. Because the fields are not final, they are not constant
 * expressions, and a reassignment is seen by every later reader.
 */
package res;

import com.torrofen.printhand.R;

/**
 * String resource ids used by the printer screens.
 */
public abstract class ResourceIds {
    public static int addressHint = R.string.address_hint;
    public static int addressRequired = R.string.address_required;
    public static int formTitle = R.string.form_title;
    public static int printerNotFound = R.string.printer_not_found;
    public static int printerNotFoundAt = R.string.printer_not_found_at;
    public static int default_value_format = R.string.default_value_format;
    public static int driver = R.string.driver;
    public static int no = R.string.no;
    public static int no_printer_selected = R.string.no_printer_selected;
    public static int select_option = R.string.select_option;
    public static int transport = R.string.transport;
    public static int two_sided = R.string.two_sided;
    public static int yes = R.string.yes;
    public static int loading = R.string.loading;
    public static int box = R.string.box;
    public static int boxClientId = R.string.box_client_id;
    public static int boxClientSecret = R.string.box_client_secret;
    public static int boxRedirectScheme = R.string.box_redirect_scheme;
    public static int boxSearchAuthority = R.string.box_search_authority;
    public static int boxServer = R.string.box_server;
    public static int cancel = R.string.cancel;
    public static int downloadErrorMessage = R.string.download_failed_message;
    public static int downloadErrorTitle = R.string.download_failed_title;
    /**
     * Reads the back string, not a string named after folders.
     */
    public static int folderUp = R.string.back;
    public static int retry = R.string.retry;
    /**
     * The three sign-out fields point at the logout, logout_message and logout_title strings.
     */
    public static int signOut = R.string.logout;
    public static int signOutMessage = R.string.logout_message;
    public static int signOutTitle = R.string.logout_title;
    /**
     * The banner title and description use the clipboard-empty strings, so the banner shows
     * empty-clipboard text.
     */
    public static int BANNER_TITLE = R.string.clipboard_empty_title;
    public static int BANNER_DESCRIPTION = R.string.clipboard_empty_message;
    /**
     * Points at the same retry string as the retry field above, so changing R.string.retry changes
     * both.
     */
    public static int BANNER_MESSAGE = R.string.retry;
    /**
     * The five subtitle fields each point at one clipboard_* string.
     */
    public static int SUBTITLE_IMAGE = R.string.clipboard_image;
    public static int SUBTITLE_TEXT = R.string.clipboard_text;
    public static int SUBTITLE_HTML = R.string.clipboard_html;
    public static int SUBTITLE_DOCUMENT = R.string.clipboard_document;
    public static int SUBTITLE_OTHER = R.string.clipboard_other;
    public static int selectedCount = R.string.selected_count;
    public static int reportSent = R.string.report_sent;
    public static int reportFailed = R.string.report_failed;
}
