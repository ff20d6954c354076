/*
 * Holds view ids in static, non-final fields, each copied from R.id when the class is initialised.
 * Most fields are named differently from the id they read, so search layouts by the R.id name.
 */
package ui;

import com.torrofen.printhand.R;

/**
 * View ids used by the Dropbox picker.
 */
public abstract class viewIds {
    public static int contentLocker = R.id.content_locker;
    /**
     * Reads R.id.content, whereas res.viewIds.contentRoot reads content_root. Importing the wrong
     * class therefore finds a different view.
     */
    public static int contentRoot = R.id.content;
    public static int downloadFailedView = R.id.download_failed;
    public static int downloadProgressView = R.id.download_progress;
    public static int itemDate = R.id.date;
    public static int itemIcon = R.id.icon;
    /**
     * Reads R.id.action, the same id as res.viewIds.more.
     */
    public static int itemSeparator = R.id.action;
    public static int itemTitle = R.id.title;
    public static int listView = R.id.list;
    public static int loginButton = R.id.login_button;
    public static int menuLogout = R.id.action_sign_out;
    public static int menuSearch = R.id.action_search;
    public static int menuSortNewer = R.id.sort_modify_newer_first;
    public static int menuSortOlder = R.id.sort_modify_older_first;
    public static int menuSortTitleAsc = R.id.sort_title_asc;
    public static int menuSortTitleDesc = R.id.sort_title_desc;
    public static int progressLinearView = R.id.progress_linear;
    public static int progressView = R.id.progress;
    public static int refreshLayout = R.id.refresh;
    public static int toolbar = R.id.toolbar;
}
