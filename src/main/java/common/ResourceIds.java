/*
 * Maps the Google Drive picker's button labels, dialog texts, folder names, client id, redirect
 * scheme, search authority and server to string resource ids. The fields are static and not final,
 * so they are not compile-time constants and can be reassigned by any caller.
 */
package common;

import com.torrofen.printhand.R;

/**
 * String resource ids used by the Google Drive picker.
 */
public abstract class ResourceIds {
    /**
     * This id is shared with core.ResourceIds.button_cancel and menu.ResourceIds.cancelButton,
     * which all read R.string.cancel.
     */
    public static int resIdCancel = R.string.cancel;
    public static int resIdClientId = R.string.google_drive_client_id;
    public static int resIdDefaultTitle = R.string.google_drive;
    public static int resIdDownloadFailedMessage = R.string.download_failed_message;
    public static int resIdDownloadFailedTitle = R.string.download_failed_title;
    public static int resIdMyDrive = R.string.my_drive;
    /**
     * resIdParentFolder reads the generic back string.
     */
    public static int resIdParentFolder = R.string.back;
    public static int resIdRedirectScheme = R.string.google_drive_redirect_scheme;
    public static int resIdRetry = R.string.retry;
    public static int resIdSearchAuthority = R.string.google_drive_search_authority;
    public static int resIdServer = R.string.google_drive_server;
    public static int resIdSharedWithMe = R.string.shared_with_me;
    public static int resIdSignOut = R.string.logout;
    public static int resIdSignOutMessage = R.string.logout_message;
    public static int resIdSignOutTitle = R.string.logout_title;
}
