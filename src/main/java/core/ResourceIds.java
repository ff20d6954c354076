/*
 * Maps the printer screens' button labels, connection error, empty and error texts, permission and
 * password prompts, and status lines to string resource ids. The fields are static and not final.
 * Several resources have two names, one in camel case and one with underscores.
 */
package core;

import com.torrofen.printhand.R;

/**
 * String resource ids used by the printer screens.
 */
public abstract class ResourceIds {
    public static int button_cancel = R.string.cancel;
    public static int button_ok = R.string.ok;
    public static int connection_error = R.string.connection_error;
    public static int emptyAction = R.string.empty_action;
    /**
     * emptyMessage and empty_message both hold R.string.empty_message, and the empty title and the
     * error message and title are paired the same way, so either name shows the same text.
     */
    public static int emptyMessage = R.string.empty_message;
    public static int emptyTitle = R.string.empty_title;
    public static int empty_message = R.string.empty_message;
    public static int empty_title = R.string.empty_title;
    public static int errorAction = R.string.error_action;
    public static int errorMessage = R.string.error_message;
    public static int errorTitle = R.string.error_title;
    public static int error_message = R.string.error_message;
    public static int error_title = R.string.error_title;
    public static int grant_permission = R.string.grant_permission;
    public static int password_message = R.string.password_message;
    public static int password_title = R.string.password_title;
    public static int permissions_message = R.string.permissions_message;
    public static int permissions_message_api31 = R.string.permissions_message_api31;
    public static int permissions_title = R.string.permissions_title;
    public static int status_connecting = R.string.status_connecting;
    public static int status_searching = R.string.status_searching;
}
