/*
 * Holds view ids in static fields, each copied from R.id when the class is initialised. Several
 * field names differ from the id they read, so search layouts by the R.id name. The same field
 * name in ui.viewIds can point at a different id, so the import decides which id a screen gets.
 * The fields are not final and are not constant expressions.
 */
package res;

import com.torrofen.printhand.R;

/**
 * View resource ids used by the printer screens.
 */
public abstract class viewIds {
    public static int actionHolder = R.id.action_holder;
    public static int addressLayout = R.id.address_layout;
    public static int advanced = R.id.advanced;
    public static int advancedToggle = R.id.advanced_toggle;
    public static int cancelButton = R.id.cancel_button;
    public static int checking = R.id.checking;
    /**
     * Reads content_root. The content field further down reads the separate id content.
     */
    public static int contentRoot = R.id.content_root;
    public static int continueButton = R.id.continue_button;
    public static int form = R.id.form;
    public static int formError = R.id.form_error;
    public static int formTitle = R.id.form_title;
    public static int notFound = R.id.not_found;
    public static int portLayout = R.id.port_layout;
    public static int queueLayout = R.id.queue_layout;
    public static int toolbar = R.id.toolbar;
    public static int tryAgainButton = R.id.try_again_button;
    public static int actions = R.id.actions;
    public static int actions_header = R.id.actions_header;
    public static int driver_options = R.id.driver_options;
    public static int driver_options_header = R.id.driver_options_header;
    public static int extras = R.id.extras;
    public static int settings = R.id.settings;
    public static int settings_header = R.id.settings_header;
    public static int content = R.id.content;
    public static int contentLocker = R.id.content_locker;
    public static int date = R.id.date;
    public static int downloadFailed = R.id.download_failed;
    public static int downloadProgress = R.id.download_progress;
    public static int icon = R.id.icon;
    public static int list = R.id.list;
    public static int loginButton = R.id.login_button;
    /**
     * Reads R.id.action. Also, name (below) reads R.id.title, so layouts must use those ids.
     */
    public static int more = R.id.action;
    public static int name = R.id.title;
    public static int progress = R.id.progress;
    public static int progressLinear = R.id.progress_linear;
    public static int refresh = R.id.refresh;
    /**
     * The search and sign-out ids are the action_-prefixed ids, which are also used by ui.viewIds
     * for its menu.
     */
    public static int search = R.id.action_search;
    public static int signOut = R.id.action_sign_out;
    /**
     * The four sort ids are the same ones that ui.viewIds exposes as menuSort* fields.
     */
    public static int sortModifyNewerFirst = R.id.sort_modify_newer_first;
    public static int sortModifyOlderFirst = R.id.sort_modify_older_first;
    public static int sortTitleAsc = R.id.sort_title_asc;
    public static int sortTitleDesc = R.id.sort_title_desc;
    /**
     * The banner and item_* ids are separate from icon, title and date above, which read
     * R.id.icon, R.id.title and R.id.date.
     */
    public static int bannerContainer = R.id.banner_container;
    public static int clipboardList = R.id.clipboard_list;
    public static int itemIcon = R.id.item_icon;
    public static int itemSubtitle = R.id.item_subtitle;
    public static int itemTitle = R.id.item_title;
    public static int itemAction = R.id.item_action;
}
