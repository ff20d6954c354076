/*
 * Maps view names to R.id values for lookups in inflated layouts, covering the print preview's
 * copies, range, parity, secure-print and preview-page controls and the cloud picker's list,
 * progress, search, sort and sign-in views. The fields are static and not final, so they are not
 * compile-time constants and cannot be case labels in a switch over a clicked view or menu item
 * id. One id can have two names: toolbar and viewToolbar both read R.id.toolbar.
 */
package common;

import com.torrofen.printhand.R;

/**
 * View ids used by the print preview.
 */
public abstract class viewIds {
    /**
     * An id only names a view inside the layout being searched; findViewById returns null when
     * that layout has no view with the id.
     */
    public static int allPagesRadio = R.id.all_pages_radio;
    public static int copiesGroup = R.id.copies_group;
    public static int copiesHint = R.id.copies_hint;
    public static int copiesInput = R.id.copies_input;
    public static int copiesMinusButton = R.id.copies_minus_button;
    public static int copiesPlusButton = R.id.copies_plus_button;
    public static int copiesTitle = R.id.copies_title;
    public static int documentNameText = R.id.document_name_text;
    public static int dontShowAgainCheckBox = R.id.dont_show_again_check_box;
    public static int extraSettingsGroup = R.id.extra_settings_group;
    public static int landscapePanel = R.id.landscape_panel;
    public static int optionRowTitle = R.id.option_row_title;
    public static int optionRowValue = R.id.option_row_value;
    public static int optionsButton = R.id.options_button;
    public static int optionsList = R.id.options_list;
    public static int pageCountText = R.id.page_count_text;
    public static int pageRangeInput = R.id.page_range_input;
    public static int pageRangeRadio = R.id.page_range_radio;
    public static int pageSelectToggle = R.id.page_select_toggle;
    public static int parityGroup = R.id.parity_group;
    public static int paritySpinner = R.id.parity_spinner;
    public static int portraitDivider = R.id.portrait_divider;
    public static int portraitPanel = R.id.portrait_panel;
    public static int portraitPanelContainer = R.id.portrait_panel_container;
    public static int previewList = R.id.preview_list;
    public static int previewPageContainer = R.id.preview_page_container;
    public static int previewPageImage = R.id.preview_page_image;
    public static int previewPageLabel = R.id.preview_page_label;
    public static int previewPageProgress = R.id.preview_page_progress;
    public static int previewPanel = R.id.preview_panel;
    public static int printButton = R.id.print_button;
    public static int printSummaryText = R.id.print_summary_text;
    public static int printerFooter = R.id.printer_footer;
    public static int rangeDivider = R.id.range_divider;
    public static int rangeGroup = R.id.range_group;
    public static int rangeTitle = R.id.range_title;
    public static int reverseCheckBox = R.id.reverse_check_box;
    public static int secureJobNameInput = R.id.secure_job_name_input;
    public static int securePinInput = R.id.secure_pin_input;
    public static int secureUserInput = R.id.secure_user_input;
    public static int sourceIcon = R.id.source_icon;
    public static int subtitleText = R.id.subtitle_text;
    public static int toolbar = R.id.toolbar;
    /**
     * The view-prefixed fields mostly read short generic ids such as action, icon and title, which
     * can occur in several layouts, so a lookup finds the view in whichever layout it runs
     * against.
     */
    public static int viewAction = R.id.action;
    /**
     * viewClearHistory holds the action_sign_out id, so code that tests for it reacts to the
     * sign-out action.
     */
    public static int viewClearHistory = R.id.action_sign_out;
    public static int viewContentLocker = R.id.content_locker;
    public static int viewDate = R.id.date;
    public static int viewDownloadFailed = R.id.download_failed;
    public static int viewDownloadProgress = R.id.download_progress;
    public static int viewIcon = R.id.icon;
    public static int viewListView = R.id.list;
    public static int viewLoginButton = R.id.login_button;
    public static int viewProgress = R.id.progress;
    public static int viewProgressLinear = R.id.progress_linear;
    public static int viewRefresh = R.id.refresh;
    public static int viewRootContainer = R.id.content;
    public static int viewSearchItem = R.id.action_search;
    public static int viewSortNewerFirst = R.id.sort_modify_newer_first;
    public static int viewSortOlderFirst = R.id.sort_modify_older_first;
    public static int viewSortTitleAsc = R.id.sort_title_asc;
    public static int viewSortTitleDesc = R.id.sort_title_desc;
    public static int viewTitle = R.id.title;
    public static int viewToolbar = R.id.toolbar;
}
