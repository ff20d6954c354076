/*
 * Holds string resource ids in static, non-final fields, each copied from R.string when the class
 * is initialised. Several of them read the same strings as res.ResourceIds.
 */
package ui;

import com.torrofen.printhand.R;

/**
 * String resource ids used by the Dropbox picker.
 */
public abstract class ResourceIds {
    public static int cancel = R.string.cancel;
    public static int downloadFailedMessage = R.string.download_failed_message;
    public static int downloadFailedTitle = R.string.download_failed_title;
    public static int dropboxClientId = R.string.dropbox_client_id;
    public static int dropboxRedirectScheme = R.string.dropbox_redirect_scheme;
    public static int dropboxServer = R.string.dropbox_server;
    /**
     * Reads dropbox_search_authority, although the field is named for suggestions.
     */
    public static int dropboxSuggestionsAuthority = R.string.dropbox_search_authority;
    public static int dropboxTitle = R.string.dropbox;
    public static int logout = R.string.logout;
    public static int logoutMessage = R.string.logout_message;
    public static int logoutTitle = R.string.logout_title;
    /**
     * Reads the back string, the same id as res.ResourceIds.folderUp.
     */
    public static int parentFolder = R.string.back;
    public static int retry = R.string.retry;
}
