/*
 * Runs a paged preview and print screen that a subclass fills by setting pageCount and supplying
 * page painters. onResume reads the current printer's options into previewSetup, then applyOptions
 * releases the cached painters and refreshPreview starts a new generation. The list adapter asks
 * for each missing page image, which a single worker thread draws under renderLock and posts back
 * only if its generation is still current. startPrint loads the printer's options and prints
 * through PainterRenderer, which records the job's layout in printSetup and feeds one print
 * painter per page. The progress callback returns the cancel flag, and onPrintResult clears
 * printSetup and reports the result.
 */
package com.torrofen.printhand.ui;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Picture;
import android.graphics.Rect;
import android.os.Bundle;
import android.util.SparseArray;
import android.util.SparseBooleanArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.torrofen.printhand.App;
import com.torrofen.printhand.R;
import com.torrofen.printhand.PurchaseActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import app.core.Printer;
import app.diagnostics.AppLog;
import app.printing.PreviewRenderer;
import app.printing.PrintStatus;

import options.AttributeOption;
import options.MediaList;
import options.ResolutionList;
import options.SettingOption;

import printing.PagePainter;

import util.LabelPair;

/**
 * Preview screen of a document whose pages are drawn by page painters: a subclass opens the
 * document, sets pageCount and hands out one painter per page for the preview and one for the
 * printer. The screen shows the document's dashboard and the pages, lets the user change the
 * drawing options (printer margins shown, scale), and prints the pages on the current printer
 * with the paper and resolution of the printer's options.
 */
public abstract class PrintTestActivity extends ActivityPreview {

    /** The paper the painters lay out on while no printer gives its own, in points. */
    protected static int defaultPaperWidth = defaultPaper.width;
    /**
     * These are ints, so their values are taken once when the class initializes.
     */
    protected static int defaultPaperHeight = defaultPaper.height;

    /** Width in pixels of the page images of the preview. */
    private static final int PREVIEW_WIDTH = 600;

    /** The kind of content shown ("FILES" for documents), as the print tasks name it. */
    protected String previewSource;
    /** Where the document came from ("files", "dropbox", "box", ...). */
    protected String sourceType;
    protected String filePath;
    protected String fileTitle;
    protected String documentType;
    protected String documentTitle;
    /**
     * The subclass sets this once the document is open. While it is 0 or below, the preview list
     * is empty and startPrint reports an open error.
     */
    protected int pageCount;

    /** Set once the screen is finishing, so loading started later does nothing. */
    protected boolean closing;
    /** Set when the screen is opened without loading its document. */
    protected boolean skipLoading;
    protected boolean autoPrintStarted;

    /** This screen, for the work of its loaders and dialogs. */
    protected PrintTestActivity currentActivity;

    /** The drawing options of the pages; a subclass may add its own. */
    protected final List<SettingOption> options = new ArrayList<>();
    /**
     * Both options are created in onCreate, and each value is a key of their value array: 0 or 1.
     */
    protected SettingOption showMarginsOption;
    protected SettingOption scaleOption;

    /** Page layout of the preview: the current printer's paper and resolution once its options are read. */
    private PageSetup previewSetup;
    /** Page layout of the job being printed. */
    private PageSetup printSetup;

    /** One lock for all drawing, as the painters share the open document. */
    private final Object renderLock = new Object();
    /**
     * A single thread draws preview pages one at a time, in the order getView asks for them.
     * onDestroy shuts it down.
     */
    private final ExecutorService previewExecutor = Executors.newSingleThreadExecutor();
    /**
     * Preview painters are cached by page index until applyOptions releases them. They are read
     * and written only while renderLock is held.
     */
    private final SparseArray<PagePainter> previewPainters = new SparseArray<>();
    /**
     * Finished page images are touched only on the main thread in this class, and a refresh clears
     * them.
     */
    private final SparseArray<Bitmap> previewImages = new SparseArray<>();
    /** Pages whose image is being drawn, or failed to draw, since the last refresh. */
    private final SparseBooleanArray previewRequested = new SparseBooleanArray();
    /** Counts preview refreshes, so images drawn for an older one are dropped. */
    private int previewGeneration;
    private PreviewAdapter previewAdapter;

    /**
     * Each print job gets a new random id, so progress updates and hiding reach only that job's
     * progress dialog.
     */
    private String printProgressId;
    /** Set by the Cancel button of the print progress; the printer reads it back. */
    private volatile boolean printCancelled;

    /** Paper and resolution the pages are laid out for, as the painters read them. */
    public static class PageSetup {
        private final MediaList.MediaSize paper;
        private final ResolutionList.Resolution resolution;

        /**
         * A painter reads the paper and resolution through the getters below.
         */
        public PageSetup(MediaList.MediaSize paper, ResolutionList.Resolution resolution) {
            this.paper = paper;
            this.resolution = resolution;
        }

        /** The setup of the media size and resolution among the values; null when one is missing. */
        static PageSetup from(List values) {
            MediaList.MediaSize paper = null;
            ResolutionList.Resolution resolution = null;
            for (Object value : values) {
                if (value instanceof MediaList.MediaSize) {
                    paper = (MediaList.MediaSize) value;
                } else if (value instanceof ResolutionList.Resolution) {
                    resolution = (ResolutionList.Resolution) value;
                }
            }
            return paper != null && resolution != null ? new PageSetup(paper, resolution) : null;
        }

        /**
         * This returns the same object, so both ways of asking give the same values.
         */
        public PageSetup getPrinterSettings() {
            return this;
        }

        public int getHResolution() {
            return resolution.xDpi;
        }

        public int getVResolution() {
            return resolution.yDpi;
        }

        /** In points. */
        public int getPaperWidth() {
            return paper.width;
        }

        /** In points; -1 for a roll of open length. */
        public int getPaperHeight() {
            return paper.height;
        }

        /** The printable area of the paper, in points. */
        public Rect getImageArea() {
            // The Rect takes left, top, right and bottom. For example, a 612-point-wide paper with
            // 18-point side margins gives left 18 and right 594. With the open-roll height of -1,
            // the bottom comes out negative.
            return new Rect(paper.leftMargin, paper.topMargin, paper.width - paper.rightMargin, paper.height - paper.bottomMargin);
        }
    }

    /** The painter of one page for the printer; the index is the page index. */
    protected abstract PagePainter createPrintPainter(int pageIndex);

    /** The painter of one page for the preview; the index is the page index. */
    protected abstract PagePainter createPreviewPainter(int pageIndex);

    /** Page layout for the preview painters; null when no printer gave one yet. */
    protected PageSetup getPreviewSetup() {
        return previewSetup;
    }

    /** Page layout for the print painters: the running job's, else the preview's. */
    protected PageSetup getPrintSetup() {
        // While a job runs, the print painters see the job's paper. After onPrintResult clears
        // printSetup, they fall back to the preview's layout.
        return printSetup != null ? printSetup : previewSetup;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The lambdas and subclasses reach this screen through this field.
        currentActivity = this;
        setContentView(R.layout.activity_print_test);
        setupToolbar((Toolbar) findViewById(R.id.toolbar));

        // Keys 0 and 1 are the option values, and the strings are only their labels.
        SparseArray<String> marginValues = new SparseArray<>();
        marginValues.put(0, getString(R.string.no));
        marginValues.put(1, getString(R.string.yes));
        showMarginsOption = new SettingOption("show_pr_margins", getString(R.string.show_printer_margins), marginValues);
        SparseArray<String> scaleValues = new SparseArray<>();
        scaleValues.put(0, getString(R.string.paper_fully));
        scaleValues.put(1, getString(R.string.paper_content_area));
        scaleOption = new SettingOption("scale", getString(R.string.content_area), scaleValues);
        // The scale option starts at key 1, the content-area label.
        scaleOption.setValue(1);

        // getCount reads pageCount each time the list refreshes, so the adapter can be set before
        // the document is open.
        previewAdapter = new PreviewAdapter();
        ((ListView) findViewById(R.id.preview_pages)).setAdapter(previewAdapter);
        // Both dashboards must exist in the layout and are wired the same way. Only their
        // visibility differs.
        for (int dashboardId : new int[] { R.id.preview_dashboard_h, R.id.preview_dashboard_v }) {
            View dashboard = findViewById(dashboardId);
            dashboard.findViewById(R.id.options_button).setOnClickListener(v -> showOptionsDialog());
            dashboard.findViewById(R.id.print_button).setOnClickListener(v -> startPrint());
        }
        // The starting orientation picks the dashboard before any configuration change arrives.
        showDashboardFor(getResources().getConfiguration());
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The printer setup is read again on every resume, so a printer chosen on another screen
        // changes the preview on return.
        loadPrinterSetup();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Android calls this only when the activity handles the change itself. Otherwise the
        // activity is recreated and onCreate picks the dashboard.
        showDashboardFor(newConfig);
    }

    @Override
    public void finish() {
        // The flag is set before finishing, so loader and draw callbacks that arrive while the
        // screen closes are ignored.
        closing = true;
        super.finish();
    }

    @Override
    protected void onDestroy() {
        closing = true;
        // shutdownNow interrupts the page being drawn and drops pages still queued. Because
        // closing is already set, nothing already drawn is posted.
        previewExecutor.shutdownNow();
        super.onDestroy();
    }

    /** The horizontal dashboard shows in landscape, the vertical one in portrait. */
    private void showDashboardFor(Configuration configuration) {
        boolean landscape = configuration.orientation == Configuration.ORIENTATION_LANDSCAPE;
        findViewById(R.id.preview_dashboard_h).setVisibility(landscape ? View.VISIBLE : View.GONE);
        findViewById(R.id.preview_dashboard_v).setVisibility(landscape ? View.GONE : View.VISIBLE);
    }

    /** Reads the current printer's paper and resolution for the preview, then draws it again. */
    private void loadPrinterSetup() {
        Printer printer = ((App) getApplication()).getDocumentEngine().getCurrentPrinter();
        // Without a printer or its info, the preview keeps its current setup, which is null on
        // first open.
        if (printer == null || !printer.hasPrinterInfo()) {
            return;
        }
        // The callback may arrive on another thread, so the state changes are moved to the main
        // thread. runOnUiThread runs at once when already there.
        printer.loadOptions(this, pairs -> {
            List selected = new ArrayList();
            for (LabelPair pair : pairs) {
                // Only the chosen value of each option pair is kept. PageSetup.from then picks out
                // the paper and resolution.
                selected.add(pair.second());
            }
            PageSetup setup = PageSetup.from(selected);
            runOnUiThread(() -> {
                // A null setup, meaning the options had no paper or resolution, leaves the preview
                // as it was.
                if (!closing && setup != null) {
                    previewSetup = setup;
                    applyOptions();
                    refreshPreview();
                }
            });
        });
    }

    /** Makes the painters draw with the current options: pages drawn before are drawn again. */
    protected void applyOptions() {
        // The lock keeps a release from overlapping a page being drawn with the same painter.
        // Painters made after the clear read the current options.
        synchronized (renderLock) {
            for (int i = 0; i < previewPainters.size(); i++) {
                previewPainters.valueAt(i).release();
            }
            previewPainters.clear();
        }
    }

    /** Called after the user changed a drawing option. */
    protected void onOptionsChanged() {
        applyOptions();
        refreshPreview();
    }

    @Override
    public void refreshPreview() {
        // Draws still running carry the old generation number, so their images are dropped on
        // arrival.
        previewGeneration++;
        previewImages.clear();
        // Clearing the requested pages lets getView ask again for every page, including ones that
        // failed before.
        previewRequested.clear();
        // previewAdapter is null until onCreate sets it, so an earlier call only resets the state.
        if (previewAdapter != null) {
            previewAdapter.notifyDataSetChanged();
        }
    }

    /** Fills one dashboard: the document's type, title and page count text. */
    protected void fillDashboard(ViewGroup dashboard, String type, String title, String pages) {
        ((TextView) dashboard.findViewById(R.id.document_type_text)).setText(type);
        ((TextView) dashboard.findViewById(R.id.document_name_text)).setText(title);
        ((TextView) dashboard.findViewById(R.id.page_count_text)).setText(pages);
    }

    /** Whether the caller asked for the document to be printed as soon as it is open. */
    protected boolean isAutoPrint(Intent intent) {
        // A missing extra or a null intent means no auto print.
        return intent != null && intent.getBooleanExtra("force_print", false);
    }

    private void showOptionsDialog() {
        // Each entry reads "title: value label" and follows the order of options. An empty list
        // gives a dialog with only Cancel.
        String[] items = new String[options.size()];
        for (int i = 0; i < items.length; i++) {
            SettingOption option = options.get(i);
            items[i] = option.getTitle() + ": " + option.getValueLabel();
        }
        new AlertDialog.Builder(this)
                .setItems(items, (dialog, which) -> showOptionChoice(options.get(which)))
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    private void showOptionChoice(SettingOption option) {
        // SparseArray keeps keys in ascending order, so label i belongs to keyAt(i).
        SparseArray<String> values = option.getValues();
        String[] labels = new String[values.size()];
        for (int i = 0; i < labels.length; i++) {
            labels[i] = values.valueAt(i);
        }
        new AlertDialog.Builder(this)
                .setTitle(option.getTitle())
                .setSingleChoiceItems(labels, values.indexOfKey(option.getValue()), (dialog, which) -> {
                    dialog.dismiss();
                    // Picking the value already set neither redraws nor releases painters.
                    if (option.getValue() != values.keyAt(which)) {
                        option.setValue(values.keyAt(which));
                        onOptionsChanged();
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    /**
     * Prints the pages on the current printer. Without a printer the chooser opens. Without
     * activation only printers of kinds 11, 5 and 8 print; for the others the purchase screen
     * opens.
     */
    protected void startPrint() {
        Printer printer = ((App) getApplication()).getDocumentEngine().getCurrentPrinter();
        if (printer == null || !printer.hasPrinterInfo()) {
            // The printer chooser opens, and printing does not start on its own afterwards.
            getPrinterSelector().open();
            return;
        }
        if (!((App) getApplication()).getPurchaseManager().isPremium()) {
            int kind = printer.kind;
            if (kind != 11 && kind != 5 && kind != 8) {
                PurchaseActivity.launchWithSource(this, "print");
                return;
            }
        }
        // This check runs after the purchase check, so a document that is not yet open still shows
        // the purchase screen for other printer kinds.
        if (pageCount <= 0) {
            showError(getString(R.string.file_open_error));
            return;
        }
        // The cancel flag is reset for each new job, so a cancel from the previous job does not
        // stop this one.
        printProgressId = UUID.randomUUID().toString();
        printCancelled = false;
        // Cancel only sets the flag. The printer learns of it the next time a progress callback
        // returns.
        showCancellableProgress(printProgressId, getString(R.string.processing), () -> printCancelled = true);
        // The job prints with the printer's options as last chosen.
        printer.loadOptions(this, pairs -> {
            List selected = new ArrayList();
            for (LabelPair pair : pairs) {
                selected.add(pair.second());
            }
            // The callback's return value is passed back to the printer as the stop request.
            printer.print(this, "app", new PainterRenderer(), selected, 1, false, null,
                    Printer.buildOptionsSummary(1, false, 0, false, 0, false, pageCount),
                    (pageNumber, percent, result, pagesPrinted) -> onPrintProgressOrResult(pageNumber, percent, result, pagesPrinted));
        });
    }

    /** The printer reports here from its worker; the answer tells it whether to stop. */
    private boolean onPrintProgressOrResult(Integer pageNumber, Integer percent, PrintStatus result, Integer pagesPrinted) {
        // A progress update needs both a page and a percent. For example, page 0 at 40 shows as
        // page 1, 40.
        if (pageNumber != null && percent != null) {
            // Page numbers arrive zero-based and are shown from 1, with the percentage of the page sent.
            updateProgress(printProgressId, getString(R.string.printing_page_of, pageNumber + 1, percent));
        }
        if (result != null) {
            // The result is handled on the main thread, and a missing page count is taken as 0.
            runOnUiThread(() -> onPrintResult(result, pagesPrinted == null ? 0 : pagesPrinted));
        }
        // The flag is returned on every report, so a cancel takes effect at the next one.
        return printCancelled;
    }

    private void onPrintResult(PrintStatus result, int pagesPrinted) {
        // Clearing printSetup sends getPrintSetup back to the preview's layout once the job ends.
        printSetup = null;
        hideProgress(printProgressId);
        // A failure is shown even while closing, but a success message only while the screen stays
        // open.
        if (result.isFailed) {
            showErrorByCode(2, result);
        } else if (!closing) {
            // For example, 3 printed out of a pageCount of 5 gives "3 of 5".
            showMessage(getString(R.string.__of__pages_were_printed, pagesPrinted, pageCount));
        }
    }

    /**
     * Opens the test page of the current printer, as the upgrade prompt (DialogFragmentPrintTest)
     * offers; with finishAfter
     * this screen closes once it is opened.
     */
    public void runTest(boolean finishAfter) {
        // The test preview starts with both extra arguments null. finishAfter closes this screen
        // right after the start is requested.
        ActivityPreviewTest.startTestPreview(this, null, null);
        if (finishAfter) {
            finish();
        }
    }

    /** Closes the screen when no test can be run any more. */
    public void finishTest() {
        finish();
    }

    /** The pages as the printer asks for them: one print painter per page, laid out for the job's paper. */
    private class PainterRenderer implements PreviewRenderer {
        @Override
        public void render(MediaList.MediaSize mediaSize, ResolutionList.Resolution resolution, TileRequest tileRequest) {
            // The job's paper and resolution are stored so that getPrintSetup gives them to the
            // print painters instead of the preview's layout.
            printSetup = new PageSetup(mediaSize, resolution);
            // The page count, the pages in the job, and the paper height in points.
            tileRequest.requestTile(pageCount, pageCount, mediaSize.height, (pageIndex, pageCallback) -> {
                // Each page gets a new print painter, which is released under the lock once onPage
                // returns.
                PagePainter painter = createPrintPainter(pageIndex);
                pageCallback.onPage(false, (left, top, right, bottom) -> {
                    synchronized (renderLock) {
                        // Drawing a tile holds the same lock as preview drawing and painter
                        // release, so the two never run at once on the shared document.
                        return painter.renderBitmap(new Rect(left, top, right, bottom));
                    }
                });
                synchronized (renderLock) {
                    painter.release();
                }
            });
        }

        @Override
        public AppLog.Trace.Snapshot getRenderer() {
            // The snapshot is the fixed label "pages".
            return () -> "pages";
        }
    }

    /** The pages of the preview, each drawn once on the preview thread and kept until the next refresh. */
    private class PreviewAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            // A negative pageCount is shown as an empty list.
            return Math.max(pageCount, 0);
        }

        @Override
        public Object getItem(int position) {
            return previewImages.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled ImageView is reused, and any other view is replaced by a new one.
            ImageView view = convertView instanceof ImageView ? (ImageView) convertView : new ImageView(PrintTestActivity.this);
            view.setAdjustViewBounds(true);
            view.setPadding(8, 8, 8, 8);
            Bitmap image = previewImages.get(position);
            view.setImageBitmap(image);
            // A page is marked as requested before its draw is queued. A page in flight or one
            // that failed is not queued again until the next refresh.
            if (image == null && !previewRequested.get(position)) {
                previewRequested.put(position, true);
                drawPreviewPage(position);
            }
            return view;
        }
    }

    private void drawPreviewPage(int pageIndex) {
        // The generation at request time is captured so the result can be checked against
        // refreshes that happen meanwhile.
        int generation = previewGeneration;
        previewExecutor.execute(() -> {
            Bitmap image = null;
            try {
                synchronized (renderLock) {
                    PagePainter painter = previewPainters.get(pageIndex);
                    // Painters are created lazily under the lock and kept, so returning to a page
                    // reuses its painter until applyOptions releases it.
                    if (painter == null) {
                        painter = createPreviewPainter(pageIndex);
                        previewPainters.put(pageIndex, painter);
                    }
                    Picture picture = painter.createPicture();
                    // A missing or zero-sized picture leaves image null, and the page stays blank.
                    if (picture != null && picture.getWidth() > 0 && picture.getHeight() > 0) {
                        // The picture is scaled to a 600-pixel width. A 612 by 792 picture gives a
                        // scale of about 0.980 and a height of 776. The height is at least 1.
                        float scale = (float) PREVIEW_WIDTH / picture.getWidth();
                        image = Bitmap.createBitmap(PREVIEW_WIDTH, Math.max(1, (int) (picture.getHeight() * scale)), Bitmap.Config.ARGB_8888);
                        Canvas canvas = new Canvas(image);
                        // A new ARGB_8888 bitmap starts transparent, so it is filled white before
                        // the page is drawn.
                        canvas.drawColor(0xFFFFFFFF);
                        canvas.scale(scale, scale);
                        canvas.drawPicture(picture);
                    }
                }
            } catch (Exception | OutOfMemoryError e) {
                // Running out of memory is caught too. The page then keeps its requested mark and
                // stays blank until a refresh.
                AppLog.logError(e);
            }
            Bitmap result = image;
            runOnUiThread(() -> {
                // The image is dropped if the screen is closing, a refresh happened since the
                // request, or drawing produced nothing.
                if (!closing && generation == previewGeneration && result != null) {
                    previewImages.put(pageIndex, result);
                    previewAdapter.notifyDataSetChanged();
                }
            });
        });
    }
}
