/*
 * Shows a horizontally scrolling strip of page thumbnails, lets the user adjust preview options
 * and choose pages, and reports print progress and results. Subclasses supply the page count in
 * numItems and build pages through createPage and createPreviewPage. getPage, getPreviewPage and
 * createPages take the paper size and resolution from the current printer and pass them in. Print
 * events arrive through printCallback and become messages for handler, so dialogs update on the
 * activity's thread; each event is also forwarded to the printing service's callback. Static flags
 * such as refreshPreview and refreshOptions let other screens request a rebuild, which onResume
 * carries out, and createOrRefreshPreviews replaces the thumbnail adapter when sizes or options
 * change.
 */
package com.torrofen.printhand.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Picture;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.provider.Settings;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import android.util.SparseArray;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.torrofen.UEH;
import com.torrofen.printhand.Kernel;
import com.torrofen.printhand.PrintHand;
import com.torrofen.printhand.PrintingService;
import com.torrofen.printhand.R;
import com.torrofen.printhand.RenderManager;
import com.torrofen.printhand.XOption;
import com.torrofen.printhand.services.PreviewService;
import com.torrofen.printhand.ui.dialog.AlertDialogBuilder;
import com.torrofen.printhand.ui.dialog.DialogFragmentPages;
import com.torrofen.printhand.ui.dialog.DialogFragmentPrintTest;
import com.torrofen.printhand.ui.phone.ActivityOptions;
import com.torrofen.printhand.ui.widget.HorizontalListView;
import com.torrofen.printhand.ui.widget.PageView;
import com.torrofen.printhand.ui.widget.PreviewAdapter;
import com.torrofen.printhand.util.UIUtils;
import com.torrofen.printhand.util.Utils;
import com.torrofen.printhand.util.XmlUtil;
import com.torrofen.printservice.ContextType;
import com.torrofen.printservice.IPage;
import com.torrofen.printservice.IPrintCallback;
import com.torrofen.printservice.IPrinter;
import com.torrofen.printservice.IPrinterOption;
import com.torrofen.printservice.ITransportType;
import com.torrofen.printservice.PrintersManager;
import com.torrofen.printservice.Result;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;
import java.util.Vector;

import org.w3c.dom.NodeList;

public abstract class ActivityPreviewScan extends ActivityBase {

    protected static final String PRINT_DATA = "Print data";
    protected static final String PRINT_DATA_SOURCE = "data source";
    protected static final String PREVIEW = "Preview";

    /**
     * Static request flags that onResume consumes: refreshPreview triggers updateOptions, and
     * refreshOptions triggers initUI, with paper auto-selection first while refreshPaperOptions is
     * also set. Each flag is cleared once it has been handled.
     */
    public static boolean refreshPreview = false;	
    public static boolean refreshOptions = true;
    public static boolean refreshImagePaperOptions = false;
    public static boolean refreshPhotoOptions = false;
    public static boolean refreshPaperOptions = true;

    /**
     * Codes for the what field of messages posted to handler by printCallback. MESSAGE_FINISH
     * carries the Result in obj and the page totals in arg1 and arg2, while the page-level codes
     * carry a 1-based page number in the data bundle.
     */
    public static final int MESSAGE_STOP_STATUS_DIALOG = 0;
    public static final int MESSAGE_START = 1;
    public static final int MESSAGE_FINISH = 2;
    public static final int MESSAGE_UPDATE_STATUS_DIALOG = 3;
    public static final int MESSAGE_START_PRINT_JOB = 4;
    public static final int MESSAGE_FINISH_PRINT_JOB = 5;
    public static final int MESSAGE_PREPARE_PAGE = 6;

    /**
     * Values of the orientation option; they equal the positions of the labels in
     * orientationOptions, so getSelectedValueId can be compared with them directly in
     * createOrRefreshPreviews.
     */
    protected static final int ORIENTATION_AUTO = 0;
    protected static final int ORIENTATION_PORTRAIT = 1;
    protected static final int ORIENTATION_LANDSCAPE = 2;

    /**
     * Option ids; ORIENTATION_ID is the one createOrRefreshPreviews searches for in options.
     */
    protected static final String MARGINS_ID = "margins";
    protected static final String ORIENTATION_ID = "orientation";
    protected static final String SCALE_ID = "scale";
    protected static final String COLOR_ID = "color";

    /**
     * Preference key read in onResume; when it is absent the screen is kept on.
     */
    public static final String KEEP_SCREEN_ON = "keep_sreen_on";

    /**
     * Number of pages available; getPage and getPreviewPage return null for any index at or above
     * it, and it sizes the thumbnail adapter.
     */
    protected static int numItems;

    /**
     * Thumbnail strip size in pixels, computed in onCreate; pagerHeight also bounds the preview
     * service's render height in createOrRefreshPreviews.
     */
    public static int pagerHeight;
    static int pagerWidth;

    /**
     * Short side divided by long side of the paper, recomputed in createOrRefreshPreviews and used
     * to derive thumbnail width from height.
     */
    protected static float ratio = (float) 0.77;

    protected HorizontalListView horizontalListView;

    protected PreviewAdapter previewAdapter;

    protected String type;

    protected CharSequence[] orientationOptions;
    protected CharSequence[] marginsOptions;
    protected float[] marginsValues;
    protected CharSequence[] scaleOptions;
    protected CharSequence[] colorOptions;

    protected XOption orientation;
    public static XOption scale;
    protected XOption color;

    protected ArrayList<XOption> options;

    /**
     * True while the job in progress is a test page; it suppresses the free-page deduction and the
     * success-rate dialog.
     */
    private boolean printTestPage;

    /**
     * When true, a finished job returns its result to the calling activity and closes this one
     * instead of showing dialogs.
     */
    private boolean shareResult;

    /**
     * Kept across showPagesDialog calls so the same fragment is reused; cleared in onDestroy.
     */
    private DialogFragmentPages dialogFragmentPages;

    /**
     * Full-size rendering of a tapped page, left here for the page preview activity that the item
     * click handler starts.
     */
    static Picture mPicture;

    static ActivityBase mActivity;

    /**
     * Set by initUI from the current configuration.
     */
    static boolean landscape;

    /**
     * Fallback paper size in points (72 per inch), used when no printer is selected or its context
     * throws.
     */
    public static int defaultPaperHeigthPt = 792;
    public static int defaultPaperWidthPt = 612;

    /**
     * 1-based page numbers of the pages in the current job, in job order; printCallback uses it to
     * turn a job-relative index into the page number shown in the status dialog.
     */
    private ArrayList<Integer> pageIndex;

    protected ArrayList<XOption> getOptions() {
        return options;
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Forces the next onResume to rebuild the option views and to let the printer auto-select
        // paper.
        refreshOptions = true;
        refreshPaperOptions = true;

        pageIndex = new ArrayList<Integer>();

        hideMenuButtons = false;

        help_page = "preview";

        options = new ArrayList<XOption>();

        // The three labels are in ORIENTATION_AUTO, ORIENTATION_PORTRAIT, ORIENTATION_LANDSCAPE
        // order, so their array positions are the option value ids.
        orientationOptions = new CharSequence[]{
                getResources().getString(R.string.label_page_orientation_auto),
                getResources().getString(R.string.label_page_orientation_portrait),
                getResources().getString(R.string.label_page_orientation_landscape)
        };

        marginsOptions = new CharSequence[] {
                getResources().getString(R.string.label_page_margins_no),
                "1/4\"",
                "1/3\"",
                "1/2\""
        };

        scaleOptions = new CharSequence[] {
                getResources().getString(R.string.label_fit_to_paper_size),
                getResources().getString(R.string.label_fit_to_printable_area)
        };

        colorOptions = new CharSequence[] {
                getResources().getString(R.string.label_color_option),
                getResources().getString(R.string.label_grayscale)
        };

        // Each option's value map is keyed by the label's position, so value id 0 is always the
        // first label; the same SparseArray is cleared and refilled for each option.
        SparseArray<String> values = new SparseArray<String>(orientationOptions.length);
        for (int i = 0; i < orientationOptions.length; i++) {
            values.put(i, orientationOptions[i].toString());
        }
        orientation = new XOption(ORIENTATION_ID, getResources().getString(R.string.label_page_orientation), values);
        orientation.setValue(0);

        // Margin sizes in inches, matching marginsOptions by position: no margins, then 1/4, 1/3
        // and 1/2 inch.
        marginsValues = new float[] {0, 0.25f, 0.33333333f, 0.5f};

        values.clear();
        for (int i = 0; i < scaleOptions.length; i++) {
            values.put(i, scaleOptions[i].toString());
        }
        scale = new XOption(SCALE_ID, getString(R.string.label_printable_area), values);
        scale.setValue(0);

        values.clear();
        for (int i = 0; i < colorOptions.length; i++) {
            values.put(i, colorOptions[i].toString());
        }
        color = new XOption(COLOR_ID, getString(R.string.label_color), values);
        color.setValue(0);

        setContentView(R.layout.activity_preview);

        horizontalListView = (HorizontalListView) findViewById(R.id.h_list_view);
        // Multiple choice lets several thumbnails be checked; createPages and showPagesDialog read
        // these checked positions.
        horizontalListView.setChoiceMode(HorizontalListView.ChoiceMode.MULTIPLE);
        horizontalListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, final View view, final int position, long id) {
                // The status dialog stays up until the full-size render is ready; the callback
                // closes it just before opening the page preview activity.
                ActivityPreviewScan.this.alertStatusDialog(getResources().getString(R.string.label_processing));
                // A full-size render starts only when no picture is held in mPicture; it is
                // requested at twice the thumbnail size through getPreviewPage(position, true).
                if (ActivityPreviewScan.mPicture == null) {
                    Kernel.getPreviewService().getFullSizePreview(false, ActivityPreviewScan.this, getPreviewPage(position, true), 
                            new PreviewService.PreviewServiceCallback() {
                        @Override
                        public void ready(PreviewService.PreviewServiceResult result) {
                            try {
                                ActivityPreviewScan.mPicture = result.dataPicture;
                                Intent intent = new Intent();
                                intent.setClass(ActivityPreviewScan.this, ActivityPagePreview.class);
                                // The page preview activity receives the 0-based list position as
                                // page_num.
                                intent.putExtra("page_num", position);
                                stopStatusDialog();
                                startActivity(intent);
                            } catch (Exception e) {
                                UEH.reportThrowable(e);
                                e.printStackTrace();
                            }
                        }
                    }, position);
                }
            }
        });
        // A recycled thumbnail view is cleared when it moves to the scrap heap, so a reused view
        // does not show an old page.
        horizontalListView.setRecyclerListener(new HorizontalListView.RecyclerListener() {

            @Override
            public void onMovedToScrapHeap(View view) {
                ((PageView)view).clear();
            }
        });

        // Static reference that the print button handler uses as the dialog's context.
        mActivity = this;

        if (!UIUtils.isTablet(this)) {
            showPrinterSetupButton = true;
        }

        getActivityHelper().setupActionBar(getResources().getString(R.string.label_preview));

        // A type that is already set is kept; otherwise it comes from the intent's type extra. The
        // type is also the preference key for saved option values.
        if (type == null) {
            type = getIntent().getStringExtra("type");
        }

        // Starts from either of the two print actions default to returning a result, but an
        // explicit return extra overrides either default.
        String action = getIntent().getAction();
        boolean defaultResult = false;
        if ("com.torrofen.printhand.action.printobject".equals(action)) {
            defaultResult = true;
        }
        if ("com.torrofen.printhand.action.printdocument".equals(action)) {
            defaultResult = true;
        }
        //this activity started from another application - need to return result
        shareResult = getIntent().getBooleanExtra("return", defaultResult);

        // The first element is used as the height basis and the second as the width. The height
        // subtracts the action bar and a gap of 20 dp on tablets or 40 dp on phones; for example,
        // 1280 px with a 112 px action bar at density 2 on a phone gives 1280 - 112 - 80 = 1088
        // px.
        int ar[] = UIUtils.getScreenWidthes2(this);
        pagerWidth = ar[1];
        pagerHeight = ar[0] - getActivityHelper().getActionBarHeight() - (int) ((UIUtils.isTablet(this) ? 20 : 40) * Kernel.density);
    }

    protected abstract void updateOptions();

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // The context type is saved so that a recreated activity gets it back in
        // onRestoreInstanceState.
        outState.putSerializable("context_type", contextType);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        contextType = (ContextType) savedInstanceState.getSerializable("context_type");
    }

    /**
     * Reapplies option values saved in the default preferences under getType(). The string
     * alternates an option name and a value id, separated by semicolons, so "A;1" sets the option
     * whose getName() is A to value 1. Unknown names are skipped, options already at that value
     * are left alone, and an empty string changes nothing.
     */
    protected void updateOptionsValues() {


        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        String params = "";
        params = prefs.getString(getType(), "");

        if (!params.equals("")) {
            String[] optionsStrings = params.split(";");
            for (int i = 0; i < optionsStrings.length; i+=2) {
                for (int j = 0; j < options.size(); j++) {
                    if (options.get(j).getName().equals(optionsStrings[i])) {
                        if (options.get(j).getSelectedValueId() != Integer.parseInt(optionsStrings[i + 1])) {
                            options.get(j).setValue(Integer.parseInt(optionsStrings[i + 1]));
                        }
                    }
                }
            }
        }
    }

    /**
     * Parses and matches exactly as updateOptionsValues does, applied to options.
     */
    protected void loadOptions() {

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        String params = "";
        params = prefs.getString(getType(), "");

        if (!params.equals("")) {
            String[] optionsStrings = params.split(";");
            for (int i = 0; i < optionsStrings.length; i+=2) {
                for (int j = 0; j < options.size(); j++) {
                    if (options.get(j).getName().equals(optionsStrings[i])) {
                        if (options.get(j).getSelectedValueId() != Integer.parseInt(optionsStrings[i + 1])) {
                            options.get(j).setValue(Integer.parseInt(optionsStrings[i + 1]));
                        }
                    }
                }
            }
        }
    }

    protected String getType() {

        return type;
    }

    /**
     * Builds a print-quality page for index num from the current printer's resolution and paper
     * size. Without a printer, or if its context throws, it falls back to 100 dpi and the default
     * paper size; an index at or past numItems gives null.
     */
    public IPage getPage(int num) {
        if (num < numItems) {
            int x_dpi = 100;
            int y_dpi = 100;
            int p_height = defaultPaperHeigthPt;
            int p_width = defaultPaperWidthPt;
            IPrinter printer = PrintHand.printersManager.getCurrentPrinter();
            if (printer != null) {
                try {
                    x_dpi = printer.getContext().getHResolution();
                    y_dpi = printer.getContext().getVResolution();
                    p_width = printer.getContext().getPaperWidth();
                    p_height = printer.getContext().getPaperHeight();
                } catch (Exception e) {
                    UEH.reportThrowable(e);
                    e.printStackTrace();
                }
            }
            return createPage(num, p_width, p_height, x_dpi, y_dpi);
        } else {
            return null;
        }
    }

    /**
     * Thumbnail pages use the preview service's maximum size at a fixed 100 dpi; fullSize doubles
     * both sides, so 400 by 520 becomes 800 by 1040.
     */
    public IPage getPreviewPage(int num, boolean fullSize) {
        if (num < numItems) {
            int p_width = Kernel.getPreviewService().maxWidth;
            int p_height = Kernel.getPreviewService().maxHeigth;
            if (fullSize) {
                p_width *= 2;
                p_height *= 2;
            }
            return createPreviewPage(num, p_width, p_height, 100);            
        } else {
            return null;
        }
    }

    protected abstract IPage createPreviewPage(int num, int p_width, int p_height, int x_dpi);

    protected abstract IPage createPage(int num, int p_width, int p_height, int x_dpi, int y_dpi);

    protected abstract void logPrint();

    /**
     * Builds the job's pages and refills pageIndex with their 1-based numbers. The defaults are 96
     * dpi and the default paper size when no printer is usable. If nothing ends up selected, a
     * range-error toast appears and an empty vector is returned.
     */
    protected Vector<IPage> createPages(int pagesDialogResult, String range, int oddOrEven) {
        pageIndex.clear();
        IPrinter printer = PrintHand.printersManager.getCurrentPrinter();
        Vector<IPage> pages = new Vector<IPage>();
        int x_dpi = 96;
        int y_dpi = 96;
        int p_height = defaultPaperHeigthPt;
        int p_width = defaultPaperWidthPt;
        if (printer != null) {
            try {
                x_dpi = printer.getContext().getHResolution();
                y_dpi = printer.getContext().getVResolution();
                p_width = printer.getContext().getPaperWidth();
                p_height = printer.getContext().getPaperHeight();
            } catch (Exception e) {
                UEH.reportThrowable(e);
                e.printStackTrace();
            }
        }
        // oddOrEven: 0 - every page, 2 - start from the second page
        int start = oddOrEven == 2?1:0;
        // Any value other than 0 and 2 starts at the first page and steps by 2. With five pages,
        // oddOrEven 1 gives indices 0, 2, 4 (pages 1, 3, 5) and oddOrEven 2 gives indices 1, 3
        // (pages 2, 4).
        int inc = oddOrEven == 0?1:2;
        // pagesDialogResult: 0 - all pages, 1 - checked pages, otherwise - the given range
        if (pagesDialogResult == 0) {
            for (int i = start; i < horizontalListView.getCount(); i+=inc) {
                pages.add(createPage(i, p_width, p_height, x_dpi, y_dpi));
                pageIndex.add(i + 1);
            }
        } else if (pagesDialogResult == 1) {
            SparseBooleanArray checked = horizontalListView.getCheckedItemPositions();
            for (int i = start; i < horizontalListView.getCount(); i+=inc) {
                if (checked.get(i)) {
                    pages.add(createPage(i, p_width, p_height, x_dpi, y_dpi));
                    pageIndex.add(i + 1);
                }
            }
        } else {
            // The range text is a comma list of 1-based page numbers or a-b spans. Matching pages
            // are marked in pageSelected, and the odd/even filter is applied when they are
            // collected below.
            StringTokenizer st = new StringTokenizer(range, ",");
            boolean[] pageSelected = new boolean[horizontalListView.getCount()];
            while (st.hasMoreTokens()) {
                String token = st.nextToken();
                int n1 = 0;
                int n2 = 0;
                String ts1 = token;
                String ts2 = "";
                // Only the first hyphen splits the token; the text after it is the end of the
                // span.
                int p = token.indexOf("-");
                if (p >= 0) {
                    ts2 = token.substring(p + 1, token.length());
                    ts1 = token.substring(0, p);
                }
                ts1 = ts1.trim();
                ts2 = ts2.trim();
                // Text that does not parse leaves the bound at 0, which the next steps treat as
                // missing.
                if (ts1.length() > 0) {
                    try {
                        n1 = Integer.parseInt(ts1);
                    } catch (Exception e) {}
                }
                if (ts2.length() > 0) {
                    try {
                        n2 = Integer.parseInt(ts2);
                    } catch (Exception e) {}
                }
                // A missing bound takes the other one, so "7" and "-7" both select page 7; when
                // both bounds are missing the token is skipped.
                if (n1 == 0) {
                    n1 = n2;
                }
                if (n2 == 0) {
                    n2 = n1;
                }
                // A reversed span such as "5-2" selects nothing, and page numbers past the page
                // count are ignored, so "8-12" with 10 pages marks only pages 8 to 10.
                if ((n1 > 0) && (n2 >= n1)) {
                    for (int i = n1; i <= n2; i++) {
                        if ((i - 1) < pageSelected.length) {
                            pageSelected[i - 1] = true;
                        }
                    }
                }
            }
            for (int i = start; i < horizontalListView.getCount(); i+=inc) {
                if (pageSelected[i]) {
                    pages.add(createPage(i, p_width, p_height, x_dpi, y_dpi));
                    pageIndex.add(i + 1);
                }
            }
        }
        // Here pageIndex has the same length as pages.
        if (pages.size() == 0) {
            Toast.makeText(this, R.string.toast_incorrect_print_range, Toast.LENGTH_LONG).show();
        }
        return pages;
    }

    /**
     * The handler is created when the activity is constructed, so messages posted by printCallback
     * run on that thread's looper and can update dialogs.
     */
    private Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case MESSAGE_STOP_STATUS_DIALOG:
                stopStatusDialog();
                break;
            case MESSAGE_START:
                alertStatusDialog(getResources().getString(R.string.label_processing), 0);
                break;
            case MESSAGE_START_PRINT_JOB:
                updateStatusDialogPrintJob(true);
                break;
            case MESSAGE_FINISH_PRINT_JOB:
                updateStatusDialogPrintJob(false);
                break;
            case MESSAGE_PREPARE_PAGE:
                updateStatusDialogPreparePage(msg.getData().getInt("pageNum"));
                break;
            case MESSAGE_UPDATE_STATUS_DIALOG:
                updateStatusDialog(msg.getData().getInt("pageNum"), msg.getData().getInt("percent"));
                break;
            case MESSAGE_FINISH:
                stopStatusDialog();
                // With shareResult, the result, its type, its messages and the page totals go back
                // to the caller, and the activity finishes without showing the error message.
                // Otherwise a cancelled job, or a successful one that was not a test page, gets
                // the success-rate dialog, and then showErrorMessage runs for the result.
                if (shareResult) {
                    Intent intent = new Intent();
                    intent.putExtra("result", ((Result)msg.obj).toString());
                    intent.putExtra("resultString", getResultMessage((Result)msg.obj));
                    intent.putExtra("resultType", ((Result)msg.obj).getType().toString());
                    intent.putExtra("resultTypeString", getResultTypeMessage(((Result)msg.obj).getType()));
                    intent.putExtra("resultDetailedMessage", ((Result)msg.obj).getType().getMessage());
                    intent.putExtra("pagesCount", msg.arg1);
                    intent.putExtra("pagesPrinted", msg.arg2);
                    setResult(RESULT_OK, intent);
                    finish();
                    break;
                } else {
                    if (((Result)msg.obj) == Result.CANCEL || !printTestPage && ((Result)msg.obj) == Result.OK) {
                        showPrintSuccessRateDialog(((Result)msg.obj) == Result.CANCEL, msg.arg1, msg.arg2);
                    }
                }
                showErrorMessage((Result)msg.obj);            
                break;
            }
        }
    };

    /**
     * Each event is first posted to handler for the UI and then forwarded to the printing
     * service's callback; a failure while posting is reported but does not stop the forward.
     */
    private IPrintCallback printCallback = new IPrintCallback() {

        @Override
        public void start() {
            try {
                handler.sendEmptyMessage(MESSAGE_START);
            } catch (Exception e) {
                e.printStackTrace();
                UEH.reportThrowable(e);
            }
            PrintingService.printCallback.start();
        }

        @Override
        public void startingPrintJob() {
            try {
                handler.sendEmptyMessage(MESSAGE_START_PRINT_JOB);
            } catch (Exception e) {
                e.printStackTrace();
                UEH.reportThrowable(e);
            }
            PrintingService.printCallback.startingPrintJob();                
        }

        @Override
        public void preparePage(int num) {
            try {
                Message m = handler.obtainMessage();
                Bundle b = new Bundle();
                // num is the index within the job, and pageIndex maps it to the page number; with
                // pages 2 and 5 selected, num 1 shows page 5.
                b.putInt("pageNum", pageIndex.get(num));
                m.setData(b);
                m.what = MESSAGE_PREPARE_PAGE;
                handler.sendMessage(m);
            } catch (Exception e) {
                e.printStackTrace();
                UEH.reportThrowable(e);
            }
            PrintingService.printCallback.preparePage(num);
        }

        @Override
        public void sendingPage(int num, int percent) {
            try {
                Message m = handler.obtainMessage();
                Bundle b = new Bundle();
                b.putInt("pageNum", pageIndex.get(num));
                b.putInt("percent", percent);
                m.setData(b);
                m.what = MESSAGE_UPDATE_STATUS_DIALOG;
                handler.sendMessage(m);
            } catch (Exception e) {
                UEH.reportThrowable(e);
                e.printStackTrace();
            }
            PrintingService.printCallback.sendingPage(num, percent);
        }

        @Override
        public boolean needCancel() {
            // A cancel requested through the printing service wins; otherwise the activity's
            // needCancel field decides.
            if (PrintingService.printCallback.needCancel()) {
                return true;
            } else {
                return ActivityPreviewScan.this.needCancel;
            }
        }

        @Override
        public void finishingPrintJob() {
            try {
                handler.sendEmptyMessage(MESSAGE_FINISH_PRINT_JOB);
            } catch (Exception e) {
                e.printStackTrace();
                UEH.reportThrowable(e);
            }
            PrintingService.printCallback.finishingPrintJob();                
        }

        @Override
        public void finish(Result result, int nPages, int nPagesOk) {
            // FINISH carries the Result and the totals nPages and nPagesOk, which handler passes
            // on to the caller or the success-rate dialog.
            Message msg = new Message();
            msg.what = MESSAGE_FINISH;
            msg.obj = result;
            msg.arg1 = nPages;
            msg.arg2 = nPagesOk;
            try {
                handler.sendMessage(msg);
                // Printer type 2, premium users and test pages are exempt; otherwise a counter of
                // 10 after 3 good pages becomes 7. Any exception here, such as no current printer,
                // is reported after the message has already been sent.
                if (PrintHand.printersManager.getCurrentPrinter().getType() != 2) {
                    // decrement the free page counter by the number of pages printed successfully
                    if (!PrintHand.isPremium() && !printTestPage) {
                        PrintHand.setFPC(PrintHand.getFPC() - nPagesOk);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                UEH.reportThrowable(e);
            }        
            PrintingService.printCallback.finish(result, nPages, nPagesOk);                        
        }
    };

    /**
     * Same as the four-argument form with no prefix.
     */
    public void initUI4Layout(ViewGroup vg, String previewText, String previewDescription) {
        initUI4Layout(vg, null, previewText, previewDescription);
    }

    /**
     * Fills one dashboard layout with the preview texts, hiding the view for any text that is
     * null, and wires the options and print buttons.
     */
    public void initUI4Layout(ViewGroup vg, String prefix, String previewText, String previewDescription) { 

        TextView tvPreviewPrefix = (TextView) vg.findViewById(R.id.preview_prefix);
        TextView tvPreview = (TextView) vg.findViewById(R.id.preview_name);
        TextView tvPreviewDescription = (TextView) vg.findViewById(R.id.preview_description);

        tvPreviewPrefix.setVisibility(prefix == null?View.GONE:View.VISIBLE);
        if (prefix != null) {
            tvPreviewPrefix.setText(prefix);
        }

        tvPreview.setVisibility(previewText == null?View.GONE:View.VISIBLE);
        if (previewText != null) {
            tvPreview.setText(previewText);
        }

        tvPreviewDescription.setVisibility(previewDescription == null?View.GONE:View.VISIBLE);
        if (previewDescription != null) {
            tvPreviewDescription.setText(previewDescription);
        }

        // When this layout shows an options list, the options button opens the options screen with
        // the type, the context type and the current options; without the list, the button is
        // hidden.
        LinearLayout llOptions = (LinearLayout) vg.findViewById(R.id.options);
        if (llOptions == null) {
            vg.findViewById(R.id.button_options).setVisibility(View.GONE);
        } else {
            vg.findViewById(R.id.button_options).setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    Intent intent = new Intent();
                    intent.putExtra("type", getType());
                    intent.putExtra("context_type", contextType);
                    intent.putExtra("is_preview", true);
                    intent.putParcelableArrayListExtra("options", getOptions());
                    intent.setClass(ActivityPreviewScan.this, ActivityOptions.class);
                    ActivityPreviewScan.this.startActivity(intent);
                }
            });
        }

        vg.findViewById(R.id.button_print).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                final IPrinter printer = PrintHand.printersManager.getCurrentPrinter();
                // Without a printer the user is offered printer setup, and both refresh flags are
                // set so the next onResume rebuilds the previews and the option views.
                if (printer == null) {
                    new AlertDialogBuilder(mActivity, 
                            getResources().getString(R.string.label_setup_printer_first), 
                            R.string.button_ok, 
                            new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            getActivityHelper().showSetupPrinterDialog(null, false);
                            refreshOptions = true;
                            refreshPreview = true;
                        }
                    }, 
                    R.string.button_cancel
                    ).show();
                } else {
                    SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(PrintHand.getContext());
                    // The premium flag is read from the default preferences under "premium" plus
                    // the package name. The pages dialog opens when the flag is set, when sls
                    // finds a valid page allowance, or for printer types 2 and 8; otherwise the
                    // print test dialog is shown.
                    boolean premium = sp.getBoolean("premium"+PrintHand.getContext().getPackageName(), false);
                    setTestOption(premium);
                    boolean sls = premium?true:sls();
                    if (sls || (printer.getType() == 2) || (printer.getType() == 8)) {
                        showPagesDialog();
                    } else {
                        new DialogFragmentPrintTest().show(getSupportFragmentManager(), DialogFragmentPrintTest.TAG);
                    }
                }
            }
        });

    }

    /**
     * Walks the XML responses stored in the SLS preferences; their count is the integer under
     * "xml", and they are kept as "xml0", "xml1" and so on. It returns true only when an info
     * element holds pages_available and fewer than 8 hours (28,800 s) have passed since
     * SLSRenewTime, and it stores that allowance in pagesAllowed. A welcome_text element is copied
     * into the same preferences, and any parse failure returns false.
     */
    private boolean sls() {
        SharedPreferences prefs = PrintHand.getContext().getSharedPreferences("SLS", 0);
        int c = prefs.getInt("xml", 0);
        boolean result = false;
        if (c == 0) {
            return false;
        } else {
            try {
                for (int ii = 0; ii < c; ii++) {
                    String xml = prefs.getString("xml"+ii, "");
                    NodeList nodes = XmlUtil.getDocument(new ByteArrayInputStream(xml.getBytes("UTF-8"))).getChildNodes();
                    for (int jj = 0; jj < nodes.getLength(); jj++) {
                        if (nodes.item(jj).getNodeName().equals("response")) {
                            NodeList elements = nodes.item(jj).getChildNodes();
                            for (int aa = 0; aa < elements.getLength(); aa++) {
                                // An error element resets the result, but a later pages_available
                                // in the same or a later response can set it again, so the outcome
                                // follows document order.
                                if (elements.item(aa).getNodeName().equals("error")) {
                                    result = false;
                                }
                                if (elements.item(aa).getNodeName().equals("info")) {
                                    NodeList subElements = elements.item(aa).getChildNodes();
                                    for (int bb = 0; bb < subElements.getLength(); bb++) {
                                        if (subElements.item(bb).getNodeName().equals("pages_available")) {
                                            //8 hours
                                            long timeLast = prefs.getLong("SLSRenewTime", System.currentTimeMillis());
                                            // When SLSRenewTime was never stored, the default is
                                            // the current time, so the elapsed time is about zero
                                            // and the allowance counts as fresh.
                                            if ((System.currentTimeMillis() - timeLast)/1000 < 60*60*8) {
                                                pagesAllowed = Integer.valueOf(subElements.item(bb).getTextContent());
                                                result = true;
                                            }
                                        }
                                        if (subElements.item(bb).getNodeName().equals("welcome_text")) {
                                            SharedPreferences.Editor edit = prefs.edit();
                                            edit.putString("welcome_text", subElements.item(bb).getTextContent());
                                            edit.commit();
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            } catch (Exception e) {
                UEH.reportThrowable(e);
                e.printStackTrace();
                return false;
            }
        }
        return result;
    }

    /**
     * Requires a current printer. Unless force is set, the connection check runs first; if it
     * shows a dialog, its print-anyway path can call this method again with force true.
     */
    public void printTestPage(boolean force) {
        final IPrinter printer = PrintHand.printersManager.getCurrentPrinter();
        if (printer != null && (force || isPrinterConnectionActivated(printer.getType(), new Runnable() {

            @Override
            public void run() {
                printTestPage(true);   
            }
        }))) {
            Vector<IPage> pages = new Vector<IPage>(1);
            pages.add(createTestPage());
            printTestPage = true;
        }
    }

    /**
     * Resets pageIndex to a single page 1, so progress messages for the test page show page 1, and
     * returns a page drawn from the image service's test image.
     */
    protected IPage createTestPage() {
        pageIndex.clear();
        pageIndex.add(1);
        return new IPage() {

            private float i_top;

            // Records the whole page at 300 dpi by scaling the printer's paper size in points by
            // 300/72, so 612 by 792 pt becomes 2550 by 3300 px. Without a printer, the default
            // point sizes are used unscaled.
            @Override
            public android.graphics.Picture getPicture() {
                int p_width = defaultPaperWidthPt;
                int p_height = defaultPaperHeigthPt;
                int x_dpi = 300;
                Bitmap bmp = Kernel.getImageService().getTestImage();
                int margin = x_dpi / 4;
                int image_width = 0;
                int image_height = 0;
                IPrinter printer = PrintHand.printersManager.getCurrentPrinter();
                if (printer != null) {
                    try {
                        p_width = printer.getContext().getPaperWidth() * x_dpi / 72;
                        p_height = printer.getContext().getPaperHeight() * x_dpi / 72;
                    } catch (Exception e) {
                        UEH.reportThrowable(e);
                        e.printStackTrace();
                    }
                }
                if (bmp != null) {
                    image_width = bmp.getWidth();
                    image_height = bmp.getHeight();
                }
                // f_width and f_height start equal to the image size, so both ratio tests compare
                // equal values and the first branch runs. In that branch new_f_width equals
                // image_width, the difference is 0, and the source keeps the whole image.
                int f_width = image_width;
                int f_height = image_height;
                if (((f_width > f_height) && (((double) f_width / f_height) <= ((double) image_width /image_height)))
                        || ((f_width <= f_height) && (((double) f_width / f_height) <= ((double) image_width /image_height)))) {
                    int new_f_width = image_width * f_height / image_height;
                    int d_f_width = new_f_width - f_width;
                    int d_image_width = d_f_width * image_height / f_height;
                    image_width -= d_image_width / 2 * 2;
                } else {
                    int new_f_height = image_height * f_width / image_width;
                    int d_f_height = new_f_height - f_height;
                    int d_image_height = d_f_height * image_width / f_width;
                    image_height -= d_image_height / 2 * 2;
                }

                // Centres an image that is larger than the page less a 75 px border on each side.
                // With a 2550 px page and a 3000 px image, f_x is 3000 - 2400 = 600, becomes -300,
                // and the image is drawn from x = -225; a smaller image sits at the top-left
                // border.
                int f_x = f_width - (p_width - 150);
                if (f_x < 0) {
                    f_x = 0;
                } else {
                    f_x = -f_x / 2;
                }

                int f_y = f_height - (p_height - 150);
                if (f_y < 0) {
                    f_y = 0;
                } else {
                    f_y = -f_y / 2;
                }

                Picture page = new Picture();
                Paint paint = newPaint();                
                Canvas canvas = page.beginRecording(p_width, p_height);

                // start drawing
                canvas.drawColor(0xffffffff);

                canvas.save();
                canvas.drawBitmap(bmp, new Rect(0, 0, image_width, image_height), 
                        new Rect((int)(f_x + 75), (int)(f_y + 75), (int)(f_x + 75 + f_width), (int)(f_y + 75 + f_height)),
                        paint);
                canvas.restore();
                // White bands then cover a margin-wide strip at the top and 75 px strips at the
                // other edges, hiding any part of the image drawn into the border.
                Paint rp = ActivityPreviewScan.newPaint();
                rp.setColor(0xffffffff);
                rp.setStyle(Paint.Style.FILL);
                Rect r = new Rect(0, 0, p_width, margin);
                canvas.drawRect(r, rp);
                r = new Rect(0, p_height - 75, p_width, p_height);
                canvas.drawRect(r, rp);
                r = new Rect(0, 0, margin, p_height);
                canvas.drawRect(r, rp);
                r = new Rect(p_width - 75, 0, p_width, p_height);
                canvas.drawRect(r, rp);

                // end drawing
                page.endRecording();
                return page;
            }

            // Renders only the band rect of the test page into a new bitmap of that size, at the
            // printer's resolution with a quarter-inch margin (x_dpi / 4). Without a printer it
            // uses 300 dpi and the default point sizes.
            @Override
            public Bitmap getBitmapFragment(Rect rect) {
                Rect rect_src = new Rect(rect);
                Bitmap xbmp = Bitmap.createBitmap(rect_src.width(), rect_src.height(), Bitmap.Config.ARGB_8888);

                int p_width = defaultPaperWidthPt;
                int p_height = defaultPaperHeigthPt;
                int x_dpi = 300;
                Bitmap bmp = Kernel.getImageService().getTestImage();
                int margin = x_dpi / 4;
                int image_width = 0;
                int image_height = 0;
                IPrinter printer = PrintHand.printersManager.getCurrentPrinter();
                if (printer != null) {
                    try {
                        x_dpi = printer.getContext().getHResolution();
                        int y_dpi = printer.getContext().getVResolution();
                        p_width = printer.getContext().getPaperWidth() * x_dpi / 72;
                        p_height = printer.getContext().getPaperHeight() * y_dpi / 72;
                        margin = x_dpi / 4;
                    } catch (Exception e) {
                        UEH.reportThrowable(e);
                        e.printStackTrace();
                    }
                }
                if (bmp != null) {
                    image_width = bmp.getWidth();
                    image_height = bmp.getHeight();
                }
                // As in getPicture, an image larger than the printable area is shifted by half the
                // excess to centre it, and a smaller one starts at the margin.
                int f_x = image_width - (p_width - margin * 2);
                if (f_x < 0) {
                    f_x = 0;
                } else {
                    f_x = -f_x / 2;
                }

                int f_y = image_height - (p_height - margin * 2);
                if (f_y < 0) {
                    f_y = 0;
                } else {
                    f_y = -f_y / 2;
                }

                Paint paint = ActivityPreviewScan.newPaint();

                Canvas canvas = new Canvas(xbmp);
                canvas.drawColor(0xffffffff);

                RectF i_dst = new RectF((float)(margin + f_x), (float)(margin + f_y), (float)(margin + f_x + image_width), (float)(margin + f_y + image_height));
                // The destination is as tall as the image, so this ratio is 1 and each band takes
                // as many source rows as it has rows of image.
                float i_aspect_x_y = image_height / i_dst.height();
                RectF intersection = new RectF(i_dst);
                if (intersection.intersect(new RectF(rect_src))) {
                    float i_left = 0;
                    // i_top carries the next source row from one call to the next, so bands must
                    // be requested top to bottom without gaps, and a band starting at 0 restarts
                    // from the first row. With the image starting at y = 75, a band from 0 to 100
                    // copies rows 0 to 25, and the next band from 100 to 200 copies rows 25 to
                    // 125.
                    if (rect_src.top == 0) {
                        i_top = 0;
                    }
                    float i_right = image_width;
                    float i_bottom = i_top + (intersection.height() * i_aspect_x_y);
                    RectF i_src = new RectF(i_left, i_top, i_right, i_bottom);
                    i_top = i_bottom;
                    i_dst = new RectF(intersection);
                    // Subtracting the band origin moves the destination into the bitmap's own
                    // coordinates.
                    i_dst.offsetTo(intersection.left - rect_src.left, intersection.top - rect_src.top);
                    Matrix m_src_dst = new Matrix();
                    m_src_dst.setRectToRect(i_src, i_dst, Matrix.ScaleToFit.FILL);
                    canvas.drawBitmap(bmp, m_src_dst, paint);
                }

                return xbmp;
            }
        };
    }

    /**
     * Page allowance from the last successful sls check, -1 until one is found; it is passed to
     * the pages dialog.
     */
    private static int pagesAllowed = -1;

    /**
     * When printForFree is set, stores the characters at indices 4 to 18 of the package name in
     * the default preferences and commits synchronously.
     */
    private void setTestOption(boolean printForFree) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(PrintHand.getContext());
        if (printForFree) {
            SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(PrintHand.getContext()).edit();
            edit.putString("dynamixsofware", PrintHand.getContext().getPackageName().substring(4, 19));
            edit.commit();
        }
    }

    /**
     * Opens the pages dialog with three inputs: whether any thumbnail is checked, whether a range
     * can be entered (more than one page), and the allowance. A fragment kept from an earlier call
     * gets its argument bundle updated instead of being recreated, and it is shown only if it is
     * not already added.
     */
    public void showPagesDialog() {
        boolean some_pages_selected = false;
        SparseBooleanArray checked = horizontalListView.getCheckedItemPositions();
        for (int i = 0; i < horizontalListView.getCount(); i++) {
            if (checked.get(i)) {
                some_pages_selected =  true;
            }
        }

        if (dialogFragmentPages == null) {
            dialogFragmentPages = DialogFragmentPages.newInstance(some_pages_selected, 
                    (horizontalListView.getCount() > 1), 
                            pagesAllowed);
        } else {
            Bundle bundle = dialogFragmentPages.getArguments();
            bundle.putBoolean("some_pages_selected", some_pages_selected);
            bundle.putBoolean("print_range_enabled", (horizontalListView.getCount() > 1));
            bundle.putInt("page_allowed", pagesAllowed);
        }
        if (!dialogFragmentPages.isAdded()) {
            dialogFragmentPages.show(getSupportFragmentManager(), "dialog");
        }
    }

    /**
     * The layout is rebuilt for the new orientation here rather than by recreating the activity.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        initUI(newConfig.orientation);
    }

    /**
     * Cancels pending renders, drops cached previews and detaches the adapter, so no rendering
     * continues for this activity.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        dialogFragmentPages = null;
        RenderManager.cancelAll();
        RenderManager.clearCache();
        horizontalListView.setAdapter(null);
    }

    @Override
    public void onResume() {    	    	
        super.onResume();

        // updateOptions comes from the subclass and runs before the option views are rebuilt
        // below.
        if (refreshPreview) {
            updateOptions();
            refreshPreview = false;
        }

        if (refreshOptions) {
            if (refreshPaperOptions) {
                // Paper auto-selection runs once per refresh request and only for the paper
                // context; a failure is reported and the rebuild continues.
                if (contextType == ContextType.PAPER) {
                    IPrinter printer = PrintHand.printersManager.getCurrentPrinter(); 
                    if (printer != null) {
                        try {
                            printer.paperAutoSelect(0, 0, contextType);                
                        } catch (Exception e) {
                            UEH.reportThrowable(e);
                            e.printStackTrace(); 
                        }                        
                    }
                }
                refreshPaperOptions = false;
            }
            initUI(getResources().getConfiguration().orientation);
            refreshOptions = false;
        }

        // The keep-screen-on preference defaults to true and is reapplied on every resume, so a
        // change made elsewhere takes effect.
        if (PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getBoolean(KEEP_SCREEN_ON, true)) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    /**
     * Rebuilds the dashboard for an orientation: landscape shows the vertical panel and hides the
     * two horizontal ones. It returns at once if the activity is finishing.
     */
    @SuppressLint("InflateParams")
    public void initUI(int orientation) {
        if (isFinishing()) {
            return;
        }

        landscape = (orientation == Configuration.ORIENTATION_LANDSCAPE);

        findViewById(R.id.preview_dashboard_v).setVisibility(landscape?View.VISIBLE:View.GONE);
        findViewById(R.id.preview_dashboard_top_h).setVisibility(landscape?View.GONE:View.VISIBLE);
        findViewById(R.id.preview_dashboard_bottom_h).setVisibility(landscape?View.GONE:View.VISIBLE);

        ViewGroup vg = (ViewGroup) findViewById(landscape?R.id.preview_dashboard_v:R.id.preview_dashboard_h);

        LinearLayout llOptions = (LinearLayout) vg.findViewById(R.id.options);
        // Layouts with an options list get one row per printer option, followed by one row per
        // preview option; a row that fails is reported and skipped.
        if (llOptions != null) {
            llOptions.removeAllViews();
            LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            IPrinter printer = PrintHand.printersManager.getCurrentPrinter();
            if (printer != null) {
                List<IPrinterOption> parameters = printer.getOptions();
                for (IPrinterOption option : parameters) {
                    try {
                        ViewGroup vgo = (ViewGroup) inflater.inflate(R.layout.preview_option, null);
                        ((TextView) vgo.findViewById(R.id.item_name)).setText(option.getName() + ":");
                        ((TextView)vgo.findViewById(R.id.item_value)).setText(printer.getOptionValue(option).getName());
                        llOptions.addView(vgo);
                    } catch (Exception e) {
                        UEH.reportThrowable(e);
                    }
                }
            }

            List<XOption> parameters = getOptions();
            for (XOption parameter : parameters) {
                try {
                    ViewGroup vgo = (ViewGroup) inflater.inflate(R.layout.preview_option, null);
                    ((TextView) vgo.findViewById(R.id.item_name)).setText(parameter.getName() + ":");
                    ((TextView)vgo.findViewById(R.id.item_value)).setText(parameter.getSelectedValue());
                    llOptions.addView(vgo);
                } catch (Exception e) {
                    UEH.reportThrowable(e);
                }
            }

        } else {
            // Layouts without the list use an options fragment: the fragment in the other
            // orientation's holder is removed, and a new one goes into the holder for the current
            // orientation. commitAllowingStateLoss lets this run even after the state has been
            // saved.
            FragmentManager supportFragmentManager = getSupportFragmentManager();
            FragmentOptions fragmentOptionsV = (FragmentOptions) supportFragmentManager.findFragmentById(R.id.fragment_options_holder_v);
            FragmentOptions fragmentOptionsH = (FragmentOptions) supportFragmentManager.findFragmentById(R.id.fragment_options_holder_h);
            FragmentTransaction ft = supportFragmentManager.beginTransaction();
            FragmentOptions fragmentOptions;
            if (landscape) {
                fragmentOptions = fragmentOptionsH;
            } else {
                fragmentOptions = fragmentOptionsV;
            }

            if (fragmentOptions != null) {
                ft.remove(fragmentOptions);
            }
            fragmentOptions = FragmentOptions.newInstance(getType(), getOptions());
            ft.replace(landscape? R.id.fragment_options_holder_v : R.id.fragment_options_holder_h, fragmentOptions);
            ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
            ft.commitAllowingStateLoss();
        }

        ViewGroup.LayoutParams params = horizontalListView.getLayoutParams();
        int screenWidth = UIUtils.getScreenWidth(this);
        // In landscape the strip fills the height, and its width is the screen less 240 dp, capped
        // at pagerWidth; a 1920 px screen at density 2 gives 1440 px, limited to a 1200 px
        // pagerWidth. In portrait it takes the full screen width at pagerHeight.
        params.height = landscape ? ViewGroup.LayoutParams.MATCH_PARENT : pagerHeight;
        params.width = landscape ? Math.min(screenWidth - (int)(240 * Kernel.density), pagerWidth) : screenWidth;
        horizontalListView.setLayoutParams(params);
    }

    /**
     * Called with the pages dialog's choice; it always goes through the connection check.
     */
    public void doPositivePagesDialogClick(int pages, String range, int oddOrEven, int copies) {
        print(pages, range, oddOrEven, copies, true);
    }

    public String checkPrinter(IPrinter printer, boolean force) {
        if (force) {
            if (PrintHand.getFPC() > 0) {
                return "print_local_test_page";
            } else if (((ITransportType) printer.getTransportTypeList().get(0)).getId().endsWith(".local.")) {
                return "print_local_free";
            } else if (((ITransportType) printer.getTransportTypeList().get(0)).getId().endsWith("cloudprint.google.")) {
                return "print_cloud_free";
            } else {
                return "print_local_free";
            }
        }
        if (!((ITransportType) printer.getTransportTypeList().get(0)).getId().endsWith(".local.") && !((ITransportType) printer.getTransportTypeList().get(0)).getId().startsWith("smb://")) {
            if (((ITransportType) printer.getTransportTypeList().get(0)).getId().endsWith("cloudprint.google.")) {
                return "print_cloud";
            } else {
                //net printer
                return "print_remote";
            }
        } else {
            return "print_local";
        }
    }

    /**
     * With showTestDialog, the connection check runs first. If it returns false, the user may
     * continue from its dialog, which calls back with showTestDialog false to skip the check.
     * Either path clears printTestPage and logs the print through the subclass.
     */
    private void print(final int pages, final String range, final int oddOrEven, final int copies,
            boolean showTestDialog) {
        final IPrinter printer = PrintHand.printersManager.getCurrentPrinter();

        if (printer != null) {

            if (showTestDialog) {
                if (printer != null && isPrinterConnectionActivated(printer.getType(), new Runnable() {

                    @Override
                    public void run() {
                        print(pages, range, oddOrEven, copies, false);    
                    }
                })) {
                    printTestPage = false;
                    logPrint();
                }
                return;
            }

            printTestPage = false;
            logPrint();

        }
    }

    /**
     * Returns true when the transport that the printer type needs is on: types 0 and 3 need Wi-Fi,
     * type 1 needs Bluetooth, and other types always pass. On false a dialog is shown and the
     * caller must not proceed. With an Ethernet interface present, the user can open Wi-Fi
     * settings, print anyway or tick don't-show, and the last two run action.
     */
    private boolean isPrinterConnectionActivated(int type, final Runnable action) {
        switch (type) {
        case 0:
        case 3:
            if (!Utils.isWifiActivated(this)) {
                if (PrintersManager.checkEthernetInterfaces()) {
                    new AlertDialogBuilder(this, 
                            getResources().getString(type == 0?
                                    R.string.label_ethernet_enabled_wifi_required:R.string.label_ethernet_enabled_smb_wifi_required), 
                                    R.string.button_ok, 
                                    new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
                        }
                    }, 
                    R.string.button_cancel
                    ).addDontShowCheckBox(getResources().getString(R.string.label_check_dontshow) + ", " + getResources().getString(R.string.button_print_anyway).toLowerCase(), "dont_show_ethernet_check_dialog", new AlertDialogBuilder.OnDontShowListener() {

                        @Override
                        public void onDontShow() {
                            if (action != null) {
                                action.run();                                    
                            }
                        }
                    }).setCancelable(false).setNeutralButton(R.string.button_print_anyway, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            if (action != null) {
                                action.run();                                    
                            }
                            dialog.cancel();
                        }
                    }).show();
                } else {
                    new AlertDialogBuilder(this, 
                            getResources().getString(type == 0?
                                    R.string.label_wifi_required:R.string.label_smb_wifi_required), 
                                    R.string.button_ok, 
                                    new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
                        }
                    }, 
                    R.string.button_cancel
                    ).show();
                }
                return false;
            }
            break;
        case 1:
            if (!Utils.isBluetoothActivated(this)) {
                new AlertDialogBuilder(this, getResources().getString(R.string.label_bluetooth_required), R.string.button_ok, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        startActivity(Intent.createChooser(new Intent(
                                android.provider.Settings.ACTION_BLUETOOTH_SETTINGS),
                                ActivityPreviewScan.this.getResources().getString(
                                        R.string.error_open_bluetooth_settings)));
                    }
                }, R.string.button_cancel).show();
                return false;
            }
            break;
        }
        return true;
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        getActivityHelper().setupSubActivity();
    }

    /**
     * Shared paint for page drawing: bitmap filtering smooths scaled images, while anti-aliasing
     * and dithering are off.
     */
    public static final Paint newPaint() {
        Paint paint = new Paint();
        paint.setAntiAlias(false);
        paint.setLinearText(true);
        paint.setSubpixelText(true);
        paint.setFilterBitmap(true);
        paint.setDither(false);
        return paint;
    }

    /**
     * Recomputes the thumbnail size from the paper and the orientation, then installs a new
     * adapter. ratio is short side over long side, 612/792 ≈ 0.773 by default; pagerHeight 1088 at
     * density 2 gives a maximum height of 1008 and a maximum width of 779.
     */
    protected void createOrRefreshPreviews() {
        int w = defaultPaperWidthPt;
        int h = defaultPaperHeigthPt;
        ratio = (float)w/(float)h;
        IPrinter printer = PrintHand.printersManager.getCurrentPrinter();
        if (printer != null) {
            try {
                w = printer.getContext().getPaperWidth();
                h = printer.getContext().getPaperHeight();
                if (w < h) {
                    ratio = (float)w/(float)h;
                } else {
                    ratio = (float)h/(float)w;
                }
            } catch (Exception e) {
                UEH.reportThrowable(e);
                e.printStackTrace(); 
            }
        }

        Kernel.getPreviewService().maxHeigth = (ActivityPreviewScan.pagerHeight - ((int)(40 * Kernel.density)));
        Kernel.getPreviewService().maxWidth = (int)(Kernel.getPreviewService().maxHeigth * ratio);

        int orientation = 0;
        for (XOption option : options) {
            if (option.getId().equals(ActivityPreviewScan.ORIENTATION_ID)) {
                orientation = option.getSelectedValueId();
            }
        }
        int height = Kernel.getPreviewService().maxHeigth;
        int width  = Kernel.getPreviewService().maxWidth;
        // A landscape choice on portrait paper, or a portrait choice on landscape paper, swaps
        // width and height; the auto orientation never swaps.
        if (
                ((w < h) && (orientation == ActivityPreviewScan.ORIENTATION_LANDSCAPE))
                ||
                ((w > h) && (orientation == ActivityPreviewScan.ORIENTATION_PORTRAIT))
                ) {
            int l  = width;
            width  = height;
            height = l;
        }

        // Pending renders and the cache are discarded first, so thumbnails of the old size are not
        // reused.
        RenderManager.cancelAll();
        RenderManager.clearCache();

        // save list state
        Parcelable state = horizontalListView.onSaveInstanceState();

        previewAdapter = new PreviewAdapter(this,new PreviewAdapter.IPageGetter() {

            @Override
            public IPage get(int i) {
                return getPreviewPage(i, false);
            }
        }, ActivityPreviewScan.numItems, width, height);
        // The scroll state saved before the adapter swap is restored after it, which keeps the
        // user's position in the strip.
        horizontalListView.setAdapter(previewAdapter);

        // restore list state
        horizontalListView.onRestoreInstanceState(state);
    }
}
