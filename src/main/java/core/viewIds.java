/*
 * Maps the views the printer screens look up, such as the list, recycler, progress, empty and
 * error containers, toolbar and password field, to R.id values. The fields are static and not
 * final, so they cannot serve as switch case labels.
 */
package core;

import com.torrofen.printhand.R;

/**
 * View resource ids used by the printer screens.
 */
public abstract class viewIds {
    public static int action_holder = R.id.action_holder;
    public static int cancel_button = R.id.cancel_button;
    public static int content = R.id.content;
    public static int empty = R.id.empty;
    public static int emptyContainer = R.id.empty_container;
    public static int error = R.id.error;
    public static int errorContainer = R.id.error_container;
    /**
     * linearProgress and linear_progress both read R.id.linear_progress, just as refreshAndList
     * and refresh_and_list both read R.id.refresh_and_list, so either name finds the same view.
     */
    public static int linearProgress = R.id.linear_progress;
    public static int linear_progress = R.id.linear_progress;
    public static int list = R.id.list;
    public static int message = R.id.message;
    public static int modelText = R.id.model_text;
    public static int password_layout = R.id.password_layout;
    public static int permissions = R.id.permissions;
    public static int progress = R.id.progress;
    public static int progressContainer = R.id.progress_container;
    public static int recycler = R.id.recycler;
    public static int refreshAndList = R.id.refresh_and_list;
    public static int refresh_and_list = R.id.refresh_and_list;
    public static int refresh_button = R.id.refresh_button;
    public static int serialText = R.id.serial_text;
    public static int status_text = R.id.status_text;
    public static int subtitle = R.id.subtitle;
    public static int title = R.id.title;
    public static int toolbar = R.id.toolbar;
}
