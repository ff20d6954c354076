/*
 * Maps the print preview's activity, page, row and dialog layouts, plus the cloud picker screen
 * and its list item, to layout resource ids for inflation. As in the other holders, the fields are
 * static but not final.
 */
package common;

import com.torrofen.printhand.R;

/**
 * Layout ids used by the print preview.
 */
public abstract class layoutIds {
    public static int networkWarningDialog = R.layout.network_warning_dialog;
    public static int optionRow = R.layout.option_row;
    public static int pageSettingsDialog = R.layout.page_settings_dialog;
    public static int previewPage = R.layout.preview_page;
    public static int printPreviewActivity = R.layout.print_preview_activity;
    public static int printSummaryDialog = R.layout.print_summary_dialog;
    public static int securePrintDialog = R.layout.secure_print_dialog;
    public static int layoutActivity = R.layout.cloud_picker;
    public static int layoutItem = R.layout.cloud_picker_item;
}
