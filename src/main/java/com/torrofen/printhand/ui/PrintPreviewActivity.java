/*
 * Previews a document and sends it to the app's current printer. Callers hand the document over
 * through setPrintTask or applyPrintTask. The activity then loads the printer's option lists,
 * picks a paper size, measures the document and renders page thumbnails into a horizontal list.
 * Measuring runs on the single-thread renderExecutor and continues on the main thread in
 * onPreviewSizeReady and refreshPreviewGrid, after which the adapter queues missing thumbnails for
 * the same executor. The thumbnail cache, the render queue and renderGeneration are shared between
 * threads under the pendingPageNumbers lock. Printing runs verifyPrinterThenPrint,
 * printOrShowPrompt, doPrint, printPages and then startPrintJob, which is re-entered after each
 * check.
 */
package com.torrofen.printhand.ui;

import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.ViewCompat;

import app.core.Printer;

import options.AttributeOption;
import options.ColorModeAttribute;
import options.DuplexAttribute;
import options.InputTypeOption;
import options.JobSettings;
import options.MediaList;
import options.ResolutionList;
import options.TrayList;
import options.PaperSourceOption;

import app.menu.AlertDialogBuilder;
import common.arrayIds;
import common.dimenIds;
import common.drawableIds;
import common.layoutIds;
import common.stringIds;
import common.viewIds;

import app.print.layout.DriverCatalog;
import app.print.layout.ReceiptRenderer;

import app.driver.DriverInfo;
import app.driver.PrinterUtils;

import jobs.JobHelper;

import app.diagnostics.OptionLabelsKt;
import app.diagnostics.PrintOptionLabels;
import app.diagnostics.PrinterReachability;
import app.diagnostics.PrinterStatusQueue;

import app.diagnostics.AppLog;

import helpers.OptionHelper;

import app.printing.PreviewRenderer;
import app.printing.PrintStatus;
import app.printing.Units;

import tasks.OptionsLoadCallback;

import util.ScreenUtils;
import util.UriResolver;

import app.printer.ui.CheckableRowView;
import app.printer.ui.TitledValueRow;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.torrofen.intentapi.IntentAPI;
import com.torrofen.printhand.App;
import com.torrofen.printhand.DriversActivity;
import com.torrofen.printhand.ImageViewerActivity;
import com.torrofen.printhand.PurchaseActivity;
import com.torrofen.printhand.PrinterFooter;
import com.torrofen.printhand.ui.phone.ActivityOptions;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.UUID;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.regex.Pattern;

public abstract class PrintPreviewActivity extends com.torrofen.printhand.BaseActivity
        implements SettingsFragment.PanelHost, PrinterFooter.PrinterChangeListener {

    /**
     * Fallback media size. refreshOptions uses it whenever the option groups hold no
     * MediaList.MediaSize, and currentPaper starts with it, so paper-based sizing always has a
     * width to work with.
     */
    private static final MediaList.MediaSize DEFAULT_PAPER = new MediaList.MediaSize("fp", 612, 792, 0, 0, 0, 0);
    /**
     * Case-insensitive. It matches any name with a 4, then later an x, then later a 6, such as
     * "4x6" or "Photo 4 x 6 in", so chooseDefaultPaper can find that size whatever a driver calls
     * it. Because the groups around the digits accept anything, names such as "14x16" match too.
     */
    private static final Pattern FOUR_BY_SIX_PATTERN = Pattern.compile("(?i)(.*)4(.*)x(.*)6(.*)");
    /**
     * Case-sensitive: only lowercase "best", "veryhigh" or "high" anywhere in a resolution name
     * match, so "High" does not. chooseDefaultPaper uses it only when no resolution name contains
     * "photo".
     */
    private static final Pattern HIGH_QUALITY_PATTERN = Pattern.compile("(.*)(best|veryhigh|high)(.*)");
    /**
     * Locales in which chooseDefaultPaper swaps an A4 selection for a letter-named size when the
     * letter preference is on. List.contains relies on Locale.equals, so a default locale with a
     * different variant or extensions does not match.
     */
    private static final List LETTER_LOCALES = Arrays.asList(Locale.US, Locale.CANADA, Locale.CANADA_FRENCH);
    /**
     * Option value classes that updateHeader lays out in fixed places. A group whose selection has
     * any other class gets a row later, and only if it offers at least two choices.
     */
    private static final List BUILT_IN_OPTION_TYPES = Arrays.asList(
            MediaList.MediaSize.class,
            ColorModeAttribute.Value.class,
            DuplexAttribute.DuplexMode.class,
            PaperSourceOption.Value.class,
            ResolutionList.Resolution.class,
            TrayList.TrayOption.class
    );
    /**
     * Driver option keys that updateHeader places itself. Every other driver key is appended after
     * them, and only when it has two or more values.
     */
    private static final List STANDARD_OPTION_KEYS = Arrays.asList("orientation", "color_mode", "margin", "content_area");
    /**
     * Choices for showPagesPerSheetDialog. onPagesPerSheetPicked indexes this array directly with
     * the dialog position, so the dialog items must stay in this order.
     */
    private static final int[] PAGES_PER_SHEET_OPTIONS = {1, 2, 4, 6, 9, 16};
    /**
     * These public static fields carry state to the settings screen and back.
     * openSettingsForResult fills them. On RESULT_OK, onActivityResult copies the printer, option
     * groups, duplex flag, extra value and this flag back into the instance, then clears them
     * whatever the result. Because they are static, a second instance opening settings at the same
     * time would overwrite them.
     */
    public static boolean savedWithPreview = true;
    public static Printer savedPrinter;
    public static List savedPrinterOptions;
    public static boolean savedReturnFlag;
    public static Object savedExtra;
    public static MediaList.MediaSize savedPaper;
    public static DriverCatalog savedPrintTask;
    /**
     * Footer showing the chosen printer. onResume and onPrinterChanged refresh it before the
     * printer itself is reloaded.
     */
    private PrinterFooter previewController;
    private RecyclerView previewList;
    private String source;
    private boolean returnResult;
    /**
     * Page index from the pageNumber extra, or -1 for none. onPreviewSizeReady opens that page
     * full size once the options are loaded, and requestedPageTriggered stops it from opening
     * again on later measuring passes.
     */
    private int requestedPage = -1;
    private boolean requestedPageTriggered = false;
    /**
     * Comes from the force_print extra. forcePrintTriggered is written into the saved instance
     * state, so an activity recreated after a rotation does not start a second automatic print.
     */
    private boolean forcePrint = false;
    private boolean forcePrintTriggered = false;
    /**
     * Header values a subclass may set. defaultIcon is used when UriResolver.sourceIcons has no
     * icon for the source, and a negative value hides the icon. A null subtitle or documentName
     * hides its text view.
     */
    protected int defaultIcon = -1;
    protected String subtitle = null;
    protected String documentName = null;
    /**
     * pageOptionValues holds each driver option's value as the task supplied it, before saved
     * changes are applied, so startPrintJob can tell which values the user changed.
     * pageOptionSelections maps a Printer object to the resolution name that chooseDefaultPaper
     * displaced, or to null.
     */
    private final Map pageOptionValues = new HashMap();
    private final Map pageOptionSelections = new HashMap();
    /**
     * Starts at -1 so that the first updateLayoutForOrientation call always lays out the panels
     * instead of returning early.
     */
    private int currentOrientation = -1;
    /**
     * The printer whose options are in use. It is null while no printer is chosen and while an
     * unready printer is still being checked. optionGroups stays null until showPreviewPages
     * delivers lists, and doPrint loads them itself if it finds it null.
     */
    private Printer currentPrinter = null;
    private List optionGroups = null;
    /**
     * Set from OptionHelper.searchJob in showPreviewPages, forced true when the user picks a paper
     * size, and copied through the static saved fields. When true, refreshOptions skips the
     * automatic paper choice and startPrintJob marks the selected options collated.
     */
    private boolean duplex = false;
    /**
     * Value found by JobHelper.find in the loaded option lists. startPrintJob attaches it to the
     * selected options again before printing.
     */
    private Object currentExtra = null;
    private MediaList.MediaSize currentPaper = DEFAULT_PAPER;
    /**
     * Thumbnail resolution computed by refreshPreviewGrid. bindPreviewHolder and renderPreviewPage
     * read it, so both need a measuring pass to have finished first.
     */
    private ResolutionList.Resolution previewSize;
    /**
     * Upper bound for both the bitmap cache and the queue of pages waiting to render: the number
     * of thumbnails that fit the list width, plus four.
     */
    private int maxCachedPages;
    /**
     * One flag per rendered page, toggled from the thumbnails. refreshPreviewGrid resizes it to
     * pageCount and keeps flags for indexes that still exist. getPageRangeText turns it into range
     * text for printing.
     */
    private boolean[] selectedPages = new boolean[0];
    /**
     * cachedPageNumbers and cachedBitmaps are parallel lists in insertion order, and eviction
     * removes index 0 from both. pendingPageNumbers is the render queue, and its monitor guards
     * all three lists and renderGeneration.
     */
    private final List cachedPageNumbers = new ArrayList();
    private final List cachedBitmaps = new ArrayList();
    private final List pendingPageNumbers = new ArrayList();
    /**
     * Incremented by refreshPreviewGrid. A render loop started under an older value stops, and
     * discards the bitmap it just drew, instead of caching a tile made for an outdated paper or
     * size.
     */
    private int renderGeneration = 0;
    /**
     * A single background thread runs measuring, thumbnail loops and full-size renders in
     * submission order. A full-size preview therefore waits until any queued measuring or
     * thumbnail work has finished.
     */
    protected final Executor renderExecutor = Executors.newSingleThreadExecutor();
    protected final Handler uiHandler = new Handler(Looper.getMainLooper());
    /**
     * Launchers are registered in field initializers because AndroidX requires registration before
     * the activity is started. Their results go to onDriverPicked and onUriPicked.
     */
    private final androidx.activity.result.ActivityResultLauncher pickDriverLauncher =
            registerForActivityResult(new DriversActivity.PickDriverContract(), result -> onDriverPicked(result));
    private final androidx.activity.result.ActivityResultLauncher saveDocumentLauncher =
            registerForActivityResult(new App.CreateDocumentContract(), result -> onUriPicked(result));
    /**
     * The document being previewed, set by applyPrintTask. While it is null, refreshOptions does
     * nothing, and the header and row builders skip the parts that read it.
     */
    private DriverCatalog printTask = null;
    /**
     * Values given to applyPrintTask. When both are positive and the task type is FILES,
     * chooseDefaultPaper treats them as the two sides of the document and matches them against
     * paper sizes.
     */
    private int printPageStart = 0;
    private int printPageEnd = 0;
    /**
     * Number of rendered pages as reported by printTask.render in computePreviewSize. These are
     * sheets when several pages share one sheet. It is also the adapter's item count.
     */
    private int pageCount = 0;
    private int copies = 1;
    /**
     * Returned by isTwoSided and set by setTwoSided. doPrint passes it as printPages' newest
     * argument, and it round-trips through savedWithPreview.
     */
    private boolean reverseOrder = true;
    /**
     * Normalized range text from the page dialog. Empty means the thumbnail toggles decide, or all
     * pages when none is toggled. Tapping a toggle or changing pages per sheet clears it.
     */
    private String pageRange = "";
    /**
     * Spinner position. 0 keeps every page, 1 keeps zero-based even indexes (pages 1, 3, 5 and so
     * on) and 2 keeps odd indexes, as printPages filters them. reverseFlag makes printPages
     * reverse the chosen list.
     */
    private int parityIndex = 0;
    private boolean reverseFlag = false;
    private int pagesPerSheet = 1;
    /**
     * Page height in points from the measuring pass. Tiles use it instead of the media height, so
     * endless paper (height -1) gets a real height. renderPreviewTile draws nothing while it is 0.
     */
    private int paperHeight = 0;
    /**
     * The paper chooseDefaultPaper picked. addOptionRowOfType labels a selection as auto-selected
     * only when it is this very object, so any user pick removes the label.
     */
    private MediaList.MediaSize defaultPaper = null;
    /**
     * Only ever set to true, so the automatic paper choice in refreshOptions happens at most once
     * per activity instance, on the first pass that has a paper option.
     */
    private boolean previewRendering = false;
    /**
     * The cancel action of the print progress dialog sets it, and onPrintProgressOrResult returns
     * it to the running job on every callback. onPrintResult clears it.
     */
    private boolean printing = false;
    /**
     * Tag of the cancellable print progress dialog. onPrintProgress updates that dialog and
     * onPrintResult dismisses it.
     */
    private String pendingTitle = "";
    /**
     * App printer seen at the last reload. onResume reloads when the app's current printer is now
     * a different object, for example after another screen switched printers.
     */
    private Printer lastSeenPrinter = null;
    /**
     * Set by doPrint when options must load before printing. onPreviewSizeReady then calls doPrint
     * again and dismisses the dialog tagged pendingRequestId. While that tag is set,
     * loadPrinterSettings and refreshOptions skip their own progress dialogs.
     */
    private boolean waitingForPrinter = false;
    private String pendingRequestId = null;
    /**
     * Horizontal thumbnail adapter. Binding shows a cached bitmap or queues the page, and the
     * executor loop fills the cache and notifies the item when its bitmap is ready.
     */
    private final RecyclerView.Adapter previewAdapter = new RecyclerView.Adapter() {
        @Override
        public int getItemCount() {
            return pageCount;
        }

        @Override
        public PreviewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new PreviewHolder(parent);
        }

        private void notifyTileChanged(int pageNumber) {
            previewAdapter.notifyItemChanged(pageNumber);
        }

        // Renders queued pages until the queue is empty or a newer layout pass starts
        private void renderPendingTiles(int generation, MediaList.MediaSize paper, ResolutionList.Resolution size, int tileCount, int tileWidth, int tileHeight, PreviewRenderer.TileCallback callback) {
            // Peeks at the queue head under the lock but renders outside it, so binding can keep
            // adding pages meanwhile. The generation is checked again before caching, because
            // refreshPreviewGrid may have cleared everything during the render. The loop ends on
            // an empty queue; bindPreviewHolder starts a new loop when the queue goes from empty
            // to one page.
            while (true) {
                int pageNumber;
                synchronized (pendingPageNumbers) {
                    if (pendingPageNumbers.isEmpty() || generation != renderGeneration) {
                        return;
                    }
                    pageNumber = (Integer) pendingPageNumbers.get(0);
                }
                Bitmap bitmap = renderPreviewTile(callback, tileCount, pageNumber, paper, size);
                synchronized (pendingPageNumbers) {
                    if (generation != renderGeneration) {
                        return;
                    }
                    // Removes by value, since the head may have moved after bindPreviewHolder
                    // trimmed the queue. If the page was trimmed away, the bitmap is still cached.
                    // For example, with maxCachedPages 7, caching an eighth bitmap evicts the
                    // oldest one.
                    pendingPageNumbers.remove(Integer.valueOf(pageNumber));
                    cachedPageNumbers.add(pageNumber);
                    cachedBitmaps.add(bitmap);
                    if (cachedPageNumbers.size() > maxCachedPages) {
                        cachedPageNumbers.remove(0);
                        cachedBitmaps.remove(0);
                    }
                }
                // Posted to the main thread because adapter notifications must happen there. The
                // page number is also the adapter position.
                uiHandler.post(() -> notifyTileChanged(pageNumber));
            }
        }

        private void requestTiles(MediaList.MediaSize paper, ResolutionList.Resolution size, int generation) {
            // printTask.render hands the tile count, tile size and a tile callback to the lambda,
            // which passes them to renderPendingTiles so it can draw each queued page through that
            // callback.
            printTask.render(paper, size, (tileCount, tileWidth, tileHeight, callback) -> renderPendingTiles(generation, paper, size, tileCount, tileWidth, tileHeight, callback));
        }

        private int toggleIconFor(boolean selected) {
            return selected ? drawableIds.pageSelected : drawableIds.pageNotSelected;
        }

        private void onToggleClick(int pageIndex, PreviewHolder holder, View toggleView) {
            // Flipping a page clears any typed range so the toggles become the range, then the
            // headers rebuild the pages row to show the new selection.
            selectedPages[pageIndex] = !selectedPages[pageIndex];
            holder.toggleView.setImageResource(toggleIconFor(selectedPages[pageIndex]));
            pageRange = "";
            updateHeaders();
        }

        // The cache lookup uses the same lock as the render loop. Without a bitmap, the container
        // is sized from the paper in preview dots, so the list keeps its layout while the spinner
        // shows.
        public void bindPreviewHolder(PreviewHolder holder, int pageIndex) {
            Bitmap bitmap = null;
            int cachedIndex;
            synchronized (pendingPageNumbers) {
                cachedIndex = cachedPageNumbers.indexOf(pageIndex);
                if (cachedIndex >= 0) {
                    bitmap = (Bitmap) cachedBitmaps.get(cachedIndex);
                }
            }

            holder.imageView.setImageBitmap(bitmap);
            ViewGroup.LayoutParams layoutParams = holder.itemContainer.getLayoutParams();
            layoutParams.width = bitmap != null ? bitmap.getWidth() : Units.pointsToDots(currentPaper.width, previewSize.xDpi);
            layoutParams.height = bitmap != null ? bitmap.getHeight() : Units.pointsToDots(paperHeight, previewSize.yDpi);
            holder.itemContainer.setLayoutParams(layoutParams);

            if (cachedIndex < 0) {
                holder.loadingView.setVisibility(View.VISIBLE);
                synchronized (pendingPageNumbers) {
                    if (!pendingPageNumbers.contains(pageIndex)) {
                        pendingPageNumbers.add(pageIndex);
                        // Keeps the queue no longer than maxCachedPages by dropping the oldest
                        // request, so pages scrolled past quickly are not rendered. A dropped page
                        // is queued again the next time it is bound.
                        if (pendingPageNumbers.size() > maxCachedPages) {
                            pendingPageNumbers.remove(0);
                        }
                        // Only the request that makes the queue non-empty starts a render job,
                        // because a running loop already picks up later additions. Paper, size and
                        // generation are captured now so the job matches the current layout.
                        if (pendingPageNumbers.size() == 1) {
                            int generation = renderGeneration;
                            MediaList.MediaSize paper = currentPaper;
                            ResolutionList.Resolution size = previewSize;
                            renderExecutor.execute(() -> requestTiles(paper, size, generation));
                        }
                    }
                }
            } else {
                holder.loadingView.setVisibility(View.GONE);
            }

            holder.toggleView.setImageResource(toggleIconFor(selectedPages[pageIndex]));
            holder.toggleView.setOnClickListener(view -> onToggleClick(pageIndex, holder, view));

            if (isPagesPreviewActive()) {
                // In sheet mode each item stands for pagesPerSheet source pages. With 4 per sheet
                // and 10 source pages, item 0 shows 1-4 and item 2 shows 9-10, because the end is
                // capped at the source page count.
                int startPage = pageIndex * pagesPerSheet + 1;
                int endPage = Math.min((pageIndex + 1) * pagesPerSheet, printTask.getSourcePageCount());
                String rangeText = startPage == endPage ? String.valueOf(startPage) : startPage + "-" + endPage;
                holder.labelView.setText(getString(stringIds.sheetOfTotalWithPages, pageIndex + 1, getItemCount(), rangeText));
                return;
            }
            // Plain page label: position plus one over the item count, for example 3 of 5.
            holder.labelView.setText(String.format(getResources().getString(stringIds.pageOfTotal), pageIndex + 1, getItemCount()));
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
            bindPreviewHolder((PreviewHolder) viewHolder, position);
        }
    };
    PreviewRenderer pendingJob = null;
    int pendingPage = -1;
    boolean pendingFlag = false;
    analytics.Analytics.Options.Summary pendingLaunchCallback = null;

    /**
     * Turns comma parts of the form N, N-M, N- or -M into one flag per page. An empty start takes
     * the end, and an open end runs to pageCount. With pageCount 5, "2-4,7" marks indexes 1 to 3
     * and ignores 7, "3-" marks indexes 2 to 4, and "-3" marks only index 2. Parts that fail to
     * parse are skipped.
     */
    private static boolean[] parsePageRange(String range, int pageCount) {
        boolean[] selection = new boolean[pageCount];
        for (String part : range.split(",")) {
            int dash = part.indexOf('-');
            String startText = (dash >= 0 ? part.substring(0, dash) : part).trim();
            String endText = (dash >= 0 ? part.substring(dash + 1) : part).trim();
            try {
                int start = startText.isEmpty() ? 0 : Integer.parseInt(startText);
                int end = endText.isEmpty() ? 0 : Integer.parseInt(endText);
                if (start == 0) {
                    start = end;
                }
                if (end == 0) {
                    end = dash >= 0 ? pageCount : start;
                }
                for (int page = start - 1; page < end && page < pageCount; page++) {
                    if (page >= 0) {
                        selection[page] = true;
                    }
                }
            } catch (NumberFormatException ignored) {
            }
        }
        return selection;
    }

    /**
     * Collapses runs of true flags into 1-based text. For example [true, true, false, true] gives
     * "1-2,4". All false gives an empty string, which callers treat as no range.
     */
    private static String formatPageRange(boolean[] selection) {
        List parts = new ArrayList();
        int index = 0;
        while (index < selection.length) {
            if (selection[index]) {
                int end = index;
                while (end + 1 < selection.length && selection[end + 1]) {
                    end++;
                }
                if (index == end) {
                    parts.add(String.valueOf(index + 1));
                } else {
                    parts.add((index + 1) + "-" + (end + 1));
                }
                index = end;
            }
            index++;
        }
        return TextUtils.join(",", parts);
    }

    /**
     * Returns the selection of the first group whose current value is an instance of type. Returns
     * null when options are not loaded or when no group matches.
     */
    private AttributeOption.OptionValue findOptionOfType(Class type) {
        if (optionGroups == null) {
            return null;
        }
        for (OptionGroup group : (List<OptionGroup>) optionGroups) {
            if (type.isInstance(group.selected)) {
                return (AttributeOption.OptionValue) type.cast(group.selected);
            }
        }
        return null;
    }

    /**
     * The source extra picks the header icon and is passed to the filtered print task. onCreate
     * falls back to "external" when the extra is absent.
     */
    protected static Intent newIntent(Context context, Class activityClass, String source) {
        return new Intent(context, activityClass).putExtra("source", source);
    }

    /**
     * Hook run by refreshOptions after paper and pages per sheet are set on the task and before
     * measuring starts. printer and optionGroups may still be null.
     */
    protected void onOptionsLoaded(Printer printer, List<OptionGroup> optionGroups, DriverCatalog printTask) {
    }

    /**
     * One printer option: its list of choices and the current one. Dialogs and chooseDefaultPaper
     * replace selected in place, so every holder of the group sees the change.
     */
    public static class OptionGroup {

        public final List options;
        public AttributeOption.OptionValue selected;

        public OptionGroup(AttributeOption.OptionValue selected, List options) {
            this.selected = selected;
            this.options = options;
        }
    }

    private class PreviewHolder extends RecyclerView.ViewHolder {

        final View itemContainer = itemView.findViewById(viewIds.previewPageContainer);
        final ImageView imageView = (ImageView) itemView.findViewById(viewIds.previewPageImage);
        final View loadingView = itemView.findViewById(viewIds.previewPageProgress);
        final ImageView toggleView = (ImageView) itemView.findViewById(viewIds.pageSelectToggle);
        final TextView labelView = (TextView) itemView.findViewById(viewIds.previewPageLabel);

        public PreviewHolder(ViewGroup parent) {
            super(getLayoutInflater().inflate(layoutIds.previewPage, parent, false));
            // The tap-to-enlarge listener is attached only if the setting was on when this holder
            // was created; holders made earlier keep their state.
            if (((App) getApplication()).getAppSettings().isPageTapPreviewEnabled()) {
                itemView.setOnClickListener(view -> onItemClick(view));
            }
        }

        /**
         * Renders the tapped page at twice thumbnail resolution and opens it in the image viewer
         * without closing this screen.
         */
        private void onItemClick(View view) {
            renderPreviewPage(getBindingAdapterPosition(), false);
        }
    }

    /**
     * Builds one option row, either inflated in the legacy style or as a TitledValueRow. Disabled
     * rows are drawn at 40% opacity and get no click listener.
     */
    private View createRowView(Context context, boolean legacy, String label, String value,
                               boolean enabled, Runnable onClick) {
        View row;
        if (legacy) {
            row = getLayoutInflater().inflate(layoutIds.optionRow, null);
            ((TextView) row.findViewById(viewIds.optionRowTitle)).setText(label + ":");
            ((TextView) row.findViewById(viewIds.optionRowValue)).setText(value);
            row.setBackgroundResource(drawableIds.optionRowBackground);
        } else {
            row = new TitledValueRow(context, label, value);
        }
        row.setEnabled(enabled);
        row.setAlpha(enabled ? 1.0f : 0.4f);
        if (enabled) {
            row.setOnClickListener(view -> onClick.run());
        }
        return row;
    }

    /**
     * Returns exactly three rows in a fixed order (copies, pages, pages per sheet), which
     * updateHeader reads by index 0, 1 and 2. For printers of kind 11 the copies row is disabled
     * and shows 1, matching doPrint, which always sends one copy to them.
     */
    List buildOptionRows(Context context, boolean legacy) {
        List rows = new ArrayList();
        boolean exportPrinter = currentPrinter != null && currentPrinter.kind == 11;
        MediaList.MediaSize paper = (MediaList.MediaSize) findOptionOfType(MediaList.MediaSize.class);
        boolean endlessPaper = paper != null && paper.height == -1;
        boolean multiplePages = !(pageCount <= 1 && pagesPerSheet <= 1);
        String copiesTitle = getString(stringIds.copies);
        int shownCopies = exportPrinter ? 1 : copies;
        rows.add(createRowView(context, legacy, copiesTitle, String.valueOf(shownCopies), !exportPrinter, () -> showCopiesDialog()));
        List rangeParts = new ArrayList();
        // Shows the typed range, else the range built from toggled thumbnails, else the all-pages
        // label. Parity and reverse labels are appended, so range "1-3" with parity 1 and reverse
        // set yields three parts joined with ", ".
        String currentRange = !TextUtils.isEmpty(pageRange) ? pageRange : getPageRangeText();
        rangeParts.add(TextUtils.isEmpty(currentRange) ? getString(stringIds.allPages) : currentRange);
        if (parityIndex > 0) {
            rangeParts.add(getResources().getStringArray(arrayIds.pageParities)[parityIndex]);
        }
        if (reverseFlag) {
            rangeParts.add(getString(stringIds.reverseOrder));
        }
        rows.add(createRowView(context, legacy, getString(isPagesPreviewActive() ? stringIds.sheets : stringIds.pages),
                TextUtils.join(", ", rangeParts), pageCount > 1, () -> showPageRangeDialog()));
        // Endless paper (height -1) forces 1 and disables the row. The row stays enabled when
        // pages per sheet is above 1 even if that left a single sheet, so the user can go back to
        // 1.
        rows.add(createRowView(context, legacy, getString(stringIds.pagesPerSheet), String.valueOf(endlessPaper ? 1 : pagesPerSheet),
                !endlessPaper && multiplePages, () -> showPagesPerSheetDialog()));
        return rows;
    }

    @Override
    public DriverCatalog getDriver() {
        return printTask;
    }

    /**
     * Adopts the printer only if the screen is alive, the printer is still the app's current one,
     * it now has a driver, and no other check has adopted a printer. Otherwise the result is
     * dropped.
     */
    private void onPrinterInfoRefreshed(Printer printer, App app) {
        if (!isFinishing() && !isDestroyed() && printer == app.getDocumentEngine().getCurrentPrinter() && printer.hasDriver()
                && currentPrinter == null) {
            currentPrinter = printer;
            loadPrinterSettings(false);
        }
    }

    // Looks up drivers by make and model for printers that have none yet
    private void refreshPrinterInfo(Printer printer, App app) {
        // Runs on the thread started by checkPrinterAccess. Printers of kind 8 or 5 skip the
        // lookup. A lookup failure is only logged, and the main-thread check is posted in every
        // case.
        if (!printer.hasDriver() && printer.kind != 8 && printer.kind != 5) {
            try {
                printer.setDrivers(PrinterUtils.findDrivers(printer.getMakeName(), printer.getModelName()));
            } catch (Exception exception) {
                AppLog.error(exception);
            }
        }
        uiHandler.post(() -> onPrinterInfoRefreshed(printer, app));
    }

    /**
     * Part of the panel host contract. Its value is reverseOrder, which doPrint passes to
     * printPages.
     */
    @Override
    public boolean isTwoSided() {
        return reverseOrder;
    }

    @Override
    public void setTwoSided(boolean twoSided) {
        reverseOrder = twoSided;
    }

    @Override
    public List getSelections() {
        return optionGroups;
    }

    @Override
    public MediaList.MediaSize getDefaultSelection() {
        return defaultPaper;
    }

    @Override
    public Printer getPrintSettings() {
        return currentPrinter;
    }

    @Override
    protected boolean isWideLayout() {
        return true;
    }

    protected String getSource() {
        return source;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // 4567 is the request code used by openSettingsForResult, and -1 is RESULT_OK.
        // refreshOptions then re-measures with the restored choices.
        if (requestCode == 4567) {
            if (resultCode == -1) {
                currentPrinter = savedPrinter;
                optionGroups = savedPrinterOptions;
                duplex = savedReturnFlag;
                currentExtra = savedExtra;
                reverseOrder = savedWithPreview;
                refreshOptions();
            }

            // Clears the static fields on every result for that request, so no printer, option
            // list or task stays referenced after the settings screen closes.
            savedPrinter = null;
            savedPrinterOptions = null;
            savedReturnFlag = false;
            savedExtra = null;
            savedPaper = null;
            savedPrintTask = null;
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        updateLayoutForOrientation(newConfig.orientation);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The keep-screen-on setting is read once here, before the layout is set.
        if (((App) getApplicationContext()).getRenderEngineSelector().isKeepScreenOn()) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
        setContentView(layoutIds.printPreviewActivity);
        source = getIntent().getStringExtra("source");
        if (source == null) {
            source = "external";
        }
        // Another app that asks through the intent API to print an object or a document gets the
        // result back unless it says otherwise.
        String action = getIntent().getAction();
        // Callers that use the intent API's print-object or print-document action default to
        // receiving a result; the return extra can override that either way.
        returnResult = getIntent().getBooleanExtra("return", IntentAPI.ACTION_PRINT_OBJECT.equals(action) || IntentAPI.ACTION_PRINT_DOCUMENT.equals(action));
        requestedPage = getIntent().getIntExtra("pageNumber", -1);
        forcePrint = getIntent().getBooleanExtra("force_print", false);
        setupToolbar((Toolbar) findViewById(viewIds.toolbar));
        setTitle(stringIds.printPreviewTitle);
        previewController = new PrinterFooter(this, (ViewGroup) findViewById(viewIds.printerFooter));
        // Thumbnails scroll horizontally. The item count is pageCount, which stays 0 until the
        // first measuring pass completes.
        previewList = (RecyclerView) findViewById(viewIds.previewList);
        previewList.setLayoutManager(new LinearLayoutManager(this, RecyclerView.HORIZONTAL, false));
        previewList.setAdapter(previewAdapter);
        // Both orientation panels carry a print button and an options button.
        // updateLayoutForOrientation shows one panel at a time, so both are bound here.
        bindFooterButtons((ViewGroup) findViewById(viewIds.portraitPanel));
        bindFooterButtons((ViewGroup) findViewById(viewIds.landscapePanel));
        // Only forcePrintTriggered survives recreation. The rest of the state is rebuilt by the
        // reloadPrinter call at the end of onCreate.
        if (savedInstanceState != null) {
            forcePrintTriggered = savedInstanceState.getBoolean("forcePrintTriggered");
        }
        // The panel pads only its start edge (left in left-to-right layouts, right in
        // right-to-left ones), using the larger of the system-bar and cutout insets, and keeps its
        // other padding.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(viewIds.previewPanel), (view, insets) -> {
            androidx.core.graphics.Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            androidx.core.graphics.Insets displayCutout = insets.getInsets(WindowInsetsCompat.Type.displayCutout());
            int leftInset = Math.max(systemBars.left, displayCutout.left);
            int rightInset = Math.max(systemBars.right, displayCutout.right);
            if (view.getLayoutDirection() == View.LAYOUT_DIRECTION_RTL) {
                view.setPadding(view.getPaddingLeft(), view.getPaddingTop(), rightInset, view.getPaddingBottom());
                return insets;
            }
            view.setPadding(leftInset, view.getPaddingTop(), view.getPaddingRight(), view.getPaddingBottom());
            return insets;
        });
        // The list pads the opposite, end edge, so the panel and the list together keep content
        // clear of bars and cutouts on both sides.
        ViewCompat.setOnApplyWindowInsetsListener(previewList, (view, insets) -> {
            androidx.core.graphics.Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            androidx.core.graphics.Insets displayCutout = insets.getInsets(WindowInsetsCompat.Type.displayCutout());
            int leftInset = Math.max(systemBars.left, displayCutout.left);
            int rightInset = Math.max(systemBars.right, displayCutout.right);
            if (view.getLayoutDirection() == View.LAYOUT_DIRECTION_RTL) {
                view.setPadding(leftInset, view.getPaddingTop(), view.getPaddingRight(), view.getPaddingBottom());
                return insets;
            }
            view.setPadding(view.getPaddingLeft(), view.getPaddingTop(), rightInset, view.getPaddingBottom());
            return insets;
        });
        // Lays out for the current orientation before reloadPrinter starts work that later reads
        // the list size in refreshPreviewGrid.
        updateLayoutForOrientation(getResources().getConfiguration().orientation);
        reloadPrinter(true);
    }

    @Override
    protected void onResume() {
        super.onResume();
        previewController.refresh();
        // Compares objects, not names, so any new Printer instance from the document engine causes
        // a full reload.
        if (((App) getApplicationContext()).getDocumentEngine().getCurrentPrinter() != lastSeenPrinter) {
            reloadPrinter(true);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves only the force-print flag; requestedPageTriggered is not saved.
        outState.putBoolean("forcePrintTriggered", forcePrintTriggered);
    }

    @Override
    public void onPrinterChanged() {
        // Without force, reloadPrinter returns early when the adopted printer is already the app's
        // current one.
        if (previewController != null) {
            previewController.refresh();
        }
        reloadPrinter(false);
    }

    /**
     * Zero start and end leave chooseDefaultPaper without a document size to match.
     */
    protected void setPrintTask(DriverCatalog task) {
        applyPrintTask(task, 0, 0);
    }

    protected void applyPrintTask(DriverCatalog task, int start, int end) {
        printTask = task;
        printPageStart = start;
        printPageEnd = end;
        // Records the task's own values before restoring saved ones, so startPrintJob later saves
        // only values that differ from what the task set.
        pageOptionValues.clear();
        for (DriverCatalog.DriverOption option : (List<DriverCatalog.DriverOption>) printTask.getOptions()) {
            pageOptionValues.put(option.getKey(), option.getValue());
        }

        // Restores driver options the user changed last time, stored as key;value pairs
        Map savedValues = new HashMap();
        // Saved changes are alternating keys and values joined by ";" under the task id plus
        // ".changed"; options a=x and b=y give "a;x;b;y". An empty string splits into one part and
        // is skipped. Receipt tasks neither read nor write this entry.
        String stored = "";
        if (!(printTask instanceof ReceiptRenderer)) {
            stored = PreferenceManager.getDefaultSharedPreferences(this).getString(printTask.getId() + ".changed", "");
        }
        String[] parts = stored.split(";");
        if (parts.length > 1) {
            for (int index = 0; index < parts.length; index += 2) {
                savedValues.put(parts[index], parts[index + 1]);
            }
        }
        for (DriverCatalog.DriverOption option : (List<DriverCatalog.DriverOption>) printTask.getOptions()) {
            String savedValue = (String) savedValues.get(option.getKey());
            // A saved value is restored only if the option is changeable and the value is still
            // one of its choices. Stale values from an older driver are ignored.
            if (option.isChangeable() && savedValue != null && com.google.android.gms.common.util.ArrayUtils.contains(option.getValues(), savedValue)) {
                option.setValue(savedValue);
            }
        }
        refreshOptions();
    }

    @Override
    public void refresh() {
        loadPrinterSettings(true);
    }

    @Override
    public void setDuplexChanged(boolean paperChanged) {
        // Called after any dialog choice. A paper pick sets duplex, which keeps refreshOptions
        // from auto-choosing paper, and every call re-measures the document.
        if (paperChanged) {
            duplex = true;
        }
        refreshOptions();
    }

    private void updateLayoutForOrientation(int orientation) {
        // Returns early for an unchanged orientation, because the list size and a full adapter
        // refresh are costly.
        if (orientation == currentOrientation) {
            return;
        }
        currentOrientation = orientation;
        boolean landscape = orientation == Configuration.ORIENTATION_LANDSCAPE;
        findViewById(viewIds.landscapePanel).setVisibility(landscape ? View.VISIBLE : View.GONE);
        findViewById(viewIds.portraitPanelContainer).setVisibility(landscape ? View.GONE : View.VISIBLE);
        findViewById(viewIds.portraitDivider).setVisibility(landscape ? View.GONE : View.VISIBLE);

        int[] screenSize = ScreenUtils.getScreenSize(this);
        int screenHeight = screenSize[1];
        int reservedHeight = getResources().getDimensionPixelSize(dimenIds.previewFooterHeight);
        // The margin is 20 dp on small screens and 40 dp otherwise, converted to pixels; at
        // density 2 that is 40 or 80 px.
        int margin = (int) ((ScreenUtils.isSmallScreen(this) ? 20 : 40) * getResources().getDisplayMetrics().density);
        // The portrait list height is the first entry of getScreenSize minus the footer height and
        // that margin.
        int portraitListHeight = screenSize[0] - reservedHeight - margin;
        int primaryWidth = ScreenUtils.getAvailableSize(this);

        ViewGroup.LayoutParams params = previewList.getLayoutParams();
        params.height = landscape ? ViewGroup.LayoutParams.MATCH_PARENT : portraitListHeight;
        // In landscape, the list width is the available size less 240 dp, capped by the second
        // entry of getScreenSize. For example, 2000 px available at density 2 gives 2000 - 480 =
        // 1520 px before the cap.
        params.width = landscape ? Math.min(primaryWidth - (int) (getResources().getDisplayMetrics().density * 240.0f), screenHeight) : primaryWidth;
        previewList.setLayoutParams(params);
        previewAdapter.notifyDataSetChanged();
    }

    /**
     * Resets printer, options, duplex and extra before deciding, so nothing from the previous
     * printer mixes into the new one. A null printer still re-measures with default paper. An
     * unready printer is checked in the background while the preview shows without printer
     * options.
     */
    private void reloadPrinter(boolean force) {
        Printer systemPrinter = ((App) getApplicationContext()).getDocumentEngine().getCurrentPrinter();
        if (!force && currentPrinter == systemPrinter) {
            return;
        }
        lastSeenPrinter = systemPrinter;
        currentPrinter = null;
        optionGroups = null;
        duplex = false;
        currentExtra = null;
        if (systemPrinter == null || systemPrinter.isReady()) {
            currentPrinter = systemPrinter;
            if (systemPrinter != null) {
                loadPrinterSettings(false);
            } else {
                refreshOptions();
            }
        } else {
            checkPrinterAccess(systemPrinter);
            refreshOptions();
        }
    }

    /**
     * Starts two independent checks: a driver lookup on a new thread and, unless reachability is
     * known to be false, a status request. Whichever succeeds first adopts the printer, and the
     * other then finds currentPrinter set and does nothing.
     */
    private void checkPrinterAccess(Printer systemPrinter) {
        App app = (App) getApplicationContext();
        new Thread(() -> refreshPrinterInfo(systemPrinter, app)).start();
        if (!Boolean.FALSE.equals(PrinterReachability.getStatus(systemPrinter))) {
            PrinterStatusQueue.requestStatus(this, systemPrinter, result -> onPrinterAccessChecked(systemPrinter, app, result));
        }
    }

    /**
     * Same adoption rules as onPrinterInfoRefreshed, but triggered by a successful status reply
     * instead of a driver lookup.
     */
    private kotlin.Unit onPrinterAccessChecked(Printer printer, App app, PrintStatus status) {
        if (status.succeeded && currentPrinter == null && !isFinishing() && !isDestroyed()
                && printer == app.getDocumentEngine().getCurrentPrinter()) {
            currentPrinter = printer;
            loadPrinterSettings(false);
        }
        return kotlin.Unit.INSTANCE;
    }

    /**
     * Status check made just before printing. Success adopts the printer and continues with
     * doPrint; failure shows error code 1 with the returned status.
     */
    private kotlin.Unit onStatusChecked(String progressTag, Printer printer, PrintStatus status) {
        dismissProgress(progressTag);
        if (!isFinishing() && !isDestroyed()) {
            if (status.succeeded) {
                currentPrinter = printer;
                doPrint();
            } else {
                showErrorByCode(1, status);
            }
        }
        return kotlin.Unit.INSTANCE;
    }

    /**
     * currentPrinter must not be null. Each call gets a fresh tag for its progress dialog. The
     * dialog is skipped while doPrint's own dialog is showing, and the tag and flag go to
     * OptionsLoadCallback.
     */
    private void loadPrinterSettings(boolean launchPreviewAfterLoad) {
        String requestTag = UUID.randomUUID().toString();
        if (pendingRequestId == null) {
            showProgressDialog(requestTag, getString(stringIds.pleaseWait));
        }
        currentPrinter.loadOptions(this,
                new OptionsLoadCallback(this, requestTag, launchPreviewAfterLoad));
    }

    /**
     * Copies the instance state into the static fields before starting the settings screen,
     * because that screen reads them instead of intent extras.
     */
    private void openSettingsForResult() {
        savedPrinter = currentPrinter;
        savedPrinterOptions = optionGroups;
        savedReturnFlag = duplex;
        savedExtra = currentExtra;
        savedPaper = defaultPaper;
        savedPrintTask = printTask;
        savedWithPreview = reverseOrder;
        startActivityForResult(new Intent(this, ActivityOptions.class), 4567);
    }

    /**
     * Does nothing until a task exists. Otherwise it settles the paper, pushes paper and pages per
     * sheet into the task, calls the onOptionsLoaded hook, and measures on the executor.
     * onPreviewSizeReady continues on the main thread.
     */
    private void refreshOptions() {
        if (printTask == null) {
            return;
        }

        MediaList.MediaSize currentMediaSize = (MediaList.MediaSize) findOptionOfType(MediaList.MediaSize.class);
        // The automatic choice runs at most once, only when the options contain a paper size and
        // the user has not picked one. The paper is read again because chooseDefaultPaper may
        // replace the group's selection.
        if (currentMediaSize != null && !previewRendering) {
            previewRendering = true;
            defaultPaper = null;
            if (!duplex) {
                chooseDefaultPaper();
                currentMediaSize = (MediaList.MediaSize) findOptionOfType(MediaList.MediaSize.class);
                defaultPaper = currentMediaSize;
            }
        }
        if (currentMediaSize == null) {
            currentMediaSize = DEFAULT_PAPER;
        }
        currentPaper = currentMediaSize;
        printTask.setPaper(currentMediaSize);
        printTask.setPagesPerSheet(pagesPerSheet);
        onOptionsLoaded(currentPrinter, optionGroups, printTask);

        MediaList.MediaSize renderPaper = currentPaper;
        // At 72 dpi one dot equals one point. This pass needs only the page count and the page
        // height, not pixels.
        ResolutionList.Resolution baseResolution = new ResolutionList.Resolution("_", 72, 72);
        String progressTag = UUID.randomUUID().toString();
        if (pendingRequestId == null) {
            showProgressDialog(progressTag, getString(stringIds.pleaseWait));
        }
        renderExecutor.execute(() -> computePreviewSize(renderPaper, baseResolution, progressTag));
    }

    // Picks a paper size and resolution that suit the document, the defaults and the locale
    private void chooseDefaultPaper() {
        // Relies on optionGroups holding a paper group, which refreshOptions guarantees by calling
        // only when a media size is selected. The first rule that yields a paper wins: the app's
        // default paper name, then the size closest to the document for FILES tasks, then a 4x6
        // size for IMAGES tasks when photo paper is preferred, then letter instead of A4 in the
        // listed locales.
        OptionGroup paperGroup = null;
        OptionGroup resolutionGroup = null;
        for (OptionGroup group : (List<OptionGroup>) optionGroups) {
            AttributeOption.OptionValue selected = group.selected;
            if (selected instanceof MediaList.MediaSize) {
                paperGroup = group;
                continue;
            }
            if (selected instanceof ResolutionList.Resolution) {
                resolutionGroup = group;
            }
        }
        String defaultPaperName = ((App) getApplication()).getDocumentEngine().getOptions().getDefaultPaper();
        AttributeOption.OptionValue paper = null;
        // "None" in any case turns off the named default. The literal 4x6 label also accepts any
        // name that FOUR_BY_SIX_PATTERN matches.
        if (!defaultPaperName.equalsIgnoreCase("None")) {
            for (AttributeOption.OptionValue option : (List<AttributeOption.OptionValue>) paperGroup.options) {
                if (option.name.equalsIgnoreCase(defaultPaperName)
                        || defaultPaperName.equals("4\"x6\" (10x15 cm)") && FOUR_BY_SIX_PATTERN.matcher(option.name).matches()) {
                    paper = option;
                    break;
                }
            }
        }
        // Keeps the paper whose short and long sides are both no further from the document than
        // the best so far, so a later size with equal differences replaces an earlier one. An a4
        // or letter name that passes this test is taken at once. A 595x842 document against a
        // 595x842 paper named a4 gives differences 0 and 0 and stops there.
        if (paper == null && printTask.getType().equals("FILES")) {
            if (printPageStart > 0 && printPageEnd > 0) {
                int shortSide = Math.min(printPageStart, printPageEnd);
                int longSide = Math.max(printPageStart, printPageEnd);
                int bestShortDifference = Integer.MAX_VALUE;
                int bestLongDifference = Integer.MAX_VALUE;
                AttributeOption.OptionValue closestPaper = null;
                for (AttributeOption.OptionValue option : (List<AttributeOption.OptionValue>) paperGroup.options) {
                    if (!(option instanceof MediaList.MediaSize)) {
                        continue;
                    }
                    MediaList.MediaSize size = (MediaList.MediaSize) option;
                    int height = size.height;
                    // Endless paper has no fixed height, so it is measured as if it matched the
                    // document's long side.
                    if (height == -1) {
                        height = longSide;
                    }
                    int sizeShortSide = Math.min(size.width, height);
                    int sizeLongSide = Math.max(size.width, height);
                    int shortDifference = Math.abs(shortSide - sizeShortSide);
                    int longDifference = Math.abs(longSide - sizeLongSide);
                    if (shortDifference > bestShortDifference || longDifference > bestLongDifference) {
                        continue;
                    }
                    if (option.name.equalsIgnoreCase("a4") || option.name.equalsIgnoreCase("letter")) {
                        paper = option;
                        break;
                    }
                    bestShortDifference = shortDifference;
                    closestPaper = option;
                    bestLongDifference = longDifference;
                }
                if (paper == null && closestPaper != null) {
                    paper = closestPaper;
                }
            }
        }
        AttributeOption.OptionValue resolution = null;
        // A resolution is sought only when a 4x6 paper exists and the driver offers resolutions.
        // It tries a name containing "photo" in any case, then HIGH_QUALITY_PATTERN, and the 4x6
        // paper is chosen even if no resolution matches.
        if (paper == null && ((App) getApplication()).getAppSettings().isPhotoPaperPreferred() && printTask.getType().equals("IMAGES")) {
            AttributeOption.OptionValue photoPaper = null;
            for (AttributeOption.OptionValue option : (List<AttributeOption.OptionValue>) paperGroup.options) {
                if (FOUR_BY_SIX_PATTERN.matcher(option.name).matches()) {
                    photoPaper = option;
                    break;
                }
            }
            if (photoPaper != null && resolutionGroup != null) {
                for (AttributeOption.OptionValue option : (List<AttributeOption.OptionValue>) resolutionGroup.options) {
                    if (option.name.toLowerCase().contains("photo")) {
                        resolution = option;
                        break;
                    }
                }
                if (resolution == null) {
                    for (AttributeOption.OptionValue option : (List<AttributeOption.OptionValue>) resolutionGroup.options) {
                        if (HIGH_QUALITY_PATTERN.matcher(option.name).matches()) {
                            resolution = option;
                            break;
                        }
                    }
                }
            }
            if (photoPaper != null) {
                paper = photoPaper;
            }
        }
        // Only replaces a current A4 selection, and only if a size named letter exists, so other
        // papers chosen by the driver stay as they are.
        if (paper == null && ((App) getApplication()).getAppSettings().isLetterPreferred() && LETTER_LOCALES.contains(Locale.getDefault())
                && paperGroup.selected.name.equalsIgnoreCase("a4")) {
            for (AttributeOption.OptionValue option : (List<AttributeOption.OptionValue>) paperGroup.options) {
                if (option.name.equalsIgnoreCase("letter")) {
                    paper = option;
                    break;
                }
            }
        }
        if (paper != null) {
            paperGroup.selected = paper;
        }
        if (resolutionGroup == null) {
            return;
        }
        // Remembers the resolution displaced by the photo choice and restores it later. If
        // "normal" was selected and "photo" is chosen, "normal" is stored. On a later pass with no
        // photo choice, "normal" is found, selected again, and the entry is set back to null
        // because both names match.
        String savedResolutionName = (String) pageOptionSelections.get(currentPrinter);
        AttributeOption.OptionValue savedResolution = null;
        for (AttributeOption.OptionValue option : (List<AttributeOption.OptionValue>) resolutionGroup.options) {
            if (option.name.equals(savedResolutionName)) {
                savedResolution = option;
                break;
            }
        }
        if (resolution != null && savedResolution == null) {
            savedResolution = resolutionGroup.selected;
        }
        if (resolution == null) {
            resolution = savedResolution;
        }
        if (resolution != null) {
            resolutionGroup.selected = resolution;
        }
        if (Objects.equals(resolution != null ? resolution.name : null, savedResolution != null ? savedResolution.name : null)) {
            savedResolution = null;
        }
        pageOptionSelections.put(currentPrinter, savedResolution != null ? savedResolution.name : null);
    }

    /**
     * Runs on renderExecutor. The render lambda only records the tile count and tile height into
     * one-element arrays, which are read after render returns and posted to the main thread.
     */
    private void computePreviewSize(MediaList.MediaSize paper, ResolutionList.Resolution size, String progressTag) {
        int[] resultHolder = new int[1];
        int[] heightHolder = new int[1];
        printTask.render(paper, size, (pageCount, tileWidth, tileHeight, callback) -> {
            resultHolder[0] = pageCount;
            heightHolder[0] = tileHeight;
        });
        uiHandler.post(() -> onPreviewSizeReady(progressTag, resultHolder, heightHolder));
    }

    /**
     * pageCount and paperHeight must be set before the headers and grid use them. The deferred
     * actions below run only once options are loaded.
     */
    private void onPreviewSizeReady(String progressTag, int[] resultHolder, int[] heightHolder) {
        dismissProgress(progressTag);
        pageCount = resultHolder[0];
        paperHeight = heightHolder[0];
        updateHeader((ViewGroup) findViewById(viewIds.portraitPanel));
        updateHeader((ViewGroup) findViewById(viewIds.landscapePanel));
        refreshPreviewGrid();

        // Finishes a print that doPrint postponed until the options arrived. The pending dialog is
        // dismissed only after doPrint has shown anything of its own.
        if (optionGroups != null && waitingForPrinter) {
            waitingForPrinter = false;
            String requestId = pendingRequestId;
            pendingRequestId = null;
            doPrint();
            dismissProgress(requestId);
        }
        // Starts the print requested by the force_print extra once per activity, including across
        // recreation.
        if (optionGroups != null && forcePrint && !forcePrintTriggered) {
            forcePrintTriggered = true;
            verifyPrinterThenPrint();
        }
        // Opens the requested page once, if it exists. Passing true makes onFullPreviewReady close
        // this screen after starting the viewer.
        if (optionGroups != null && requestedPage >= 0 && requestedPage < pageCount && !requestedPageTriggered) {
            requestedPageTriggered = true;
            renderPreviewPage(requestedPage, true);
        }
    }

    private void refreshPreviewGrid() {
        SparseArray<Parcelable> hierarchyState = new SparseArray<>();
        // Saves the list's view state before notifyDataSetChanged and restores it afterwards,
        // keeping the scroll position.
        previewList.saveHierarchyState(hierarchyState);
        int listHeight = previewList.getHeight();
        if (listHeight <= 0) {
            listHeight = previewList.getMeasuredHeight();
        }
        // Fits the longer paper side into the list height less 40 dp, treating a point as 1/72
        // inch. A 1000 px list at density 2 with 612 by 792 point paper gives (1000 - 80) * 72 /
        // 792 = 83 dpi.
        int dpi = ((listHeight <= 0 ? ScreenUtils.getAvailableSize(this) : listHeight) - (int) (getResources().getDisplayMetrics().density * 40.0f))
                * 72 / Math.max(currentPaper.width, paperHeight);
        ResolutionList.Resolution size = previewSize = new ResolutionList.Resolution("pp", dpi, dpi);

        int paperWidth = currentPaper.width;
        int tileWidth;
        // Guards the division below: a zero paper width or zero dpi would make tileWidth 0.
        if (paperWidth == 0) {
            AppLog.error(new Exception("paper width zero"));
            tileWidth = 1;
        } else if (size.xDpi != 0) {
            tileWidth = Units.pointsToDots(paperWidth, size.xDpi);
        } else {
            AppLog.error(new Exception("preview printout dpi zero"));
            tileWidth = 1;
        }
        // For example, a 1080 px wide list with 300 px tiles keeps 1080 / 300 + 4 = 7 pages in
        // cache and queue.
        maxCachedPages = previewList.getWidth() / tileWidth + 4;
        // Clearing the cache and queue and incrementing the generation under one lock makes a
        // running render loop stop at its next check, so it cannot cache an old bitmap.
        synchronized (pendingPageNumbers) {
            cachedPageNumbers.clear();
            cachedBitmaps.clear();
            pendingPageNumbers.clear();
            renderGeneration++;
        }

        // Resizing keeps the selection flags for indexes that still exist, and new pages start
        // unselected.
        if (selectedPages.length != pageCount) {
            boolean[] oldSelection = selectedPages;
            selectedPages = new boolean[pageCount];
            for (int index = 0; index < selectedPages.length; index++) {
                selectedPages[index] = index < oldSelection.length && oldSelection[index];
            }
        }
        previewAdapter.notifyDataSetChanged();
        previewList.restoreHierarchyState(hierarchyState);
    }

    /**
     * Shows a progress dialog and renders one page at double the thumbnail dpi on the executor. It
     * needs previewSize, which refreshPreviewGrid sets.
     */
    private void renderPreviewPage(int pageIndex, boolean forPrintPreview) {
        String progressTag = UUID.randomUUID().toString();
        showProgressDialog(progressTag, getString(stringIds.pleaseWait));
        MediaList.MediaSize renderPaper = currentPaper;
        ResolutionList.Resolution renderSize = new ResolutionList.Resolution("_", previewSize.xDpi * 2, previewSize.yDpi * 2);
        renderExecutor.execute(() -> writeFullPreview(renderPaper, renderSize, pageIndex, progressTag, forPrintPreview));
    }

    /**
     * Writes the page as a quality-100 JPEG to one fixed cache file, overwritten on each call. If
     * no bitmap came back, outputFile is null and no viewer opens, but launchPrintAfterSave still
     * finishes the screen.
     */
    private void writeFullPreview(MediaList.MediaSize paper, ResolutionList.Resolution size, int pageIndex, String progressTag, boolean launchPrintAfterSave) {
        Bitmap[] bitmapHolder = {null};
        printTask.render(paper, size, (pageCount, tileWidth, tileHeight, callback) -> captureTile(bitmapHolder, pageIndex, paper, size, pageCount, tileWidth, tileHeight, callback));

        File outputFile = bitmapHolder[0] != null ? new File(getCacheDir(), "full_preview.tmp") : null;
        if (bitmapHolder[0] != null) {
            FileOutputStream output = null;
            try {
                output = new FileOutputStream(outputFile);
                bitmapHolder[0].compress(Bitmap.CompressFormat.JPEG, 100, output);
            } catch (FileNotFoundException exception) {
                AppLog.error(exception);
            } finally {
                if (output != null) {
                    try {
                        output.close();
                    } catch (IOException exception) {
                        AppLog.error(exception);
                    }
                }
            }
        }

        uiHandler.post(() -> onFullPreviewReady(progressTag, outputFile, launchPrintAfterSave));
    }

    /**
     * Stores the single rendered page into the shared holder so writeFullPreview can read it after
     * render returns.
     */
    private void captureTile(Bitmap[] bitmapHolder, int pageIndex, MediaList.MediaSize paper, ResolutionList.Resolution size, int tileCount, int tileWidth, int tileHeight, PreviewRenderer.TileCallback callback) {
        bitmapHolder[0] = renderPreviewTile(callback, tileCount, pageIndex, paper, size);
    }

    /**
     * Dismisses the progress dialog, then opens the image viewer when a file was written.
     */
    private void onFullPreviewReady(String progressTag, File previewFile, boolean launchPrintAfterSave) {
        dismissProgress(progressTag);
        if (previewFile != null) {
            ImageViewerActivity.start(this, previewFile);
        }
        if (launchPrintAfterSave) {
            finish();
        }
    }

    /**
     * Returns null when the measuring pass found no height, when the page is beyond the tile
     * count, or when the callback has drawn nothing by the time onTile returns.
     */
    private Bitmap renderPreviewTile(PreviewRenderer.TileCallback callback, int pageCount, int pageIndex, MediaList.MediaSize paper, ResolutionList.Resolution size) {
        Bitmap[] bitmapHolder = {null};
        if (paperHeight > 0 && pageIndex < pageCount) {
            callback.onTile(pageIndex, (cropImage, source) -> drawPreviewTile(bitmapHolder, paper, size, cropImage, source));
        }
        return bitmapHolder[0];
    }

    // Whites out the unprintable margins and rotates landscape pages
    private void drawPreviewTile(Bitmap[] bitmapHolder, MediaList.MediaSize paper, ResolutionList.Resolution size, boolean cropImage, PreviewRenderer.BitmapSource source) {
        // The bitmap covers the whole paper at the given dpi, using paperHeight instead of
        // paper.height. The margins are painted white: the left strip up to leftMargin, the right
        // strip from width minus rightMargin, and the top and bottom strips the same way. Any
        // Throwable, including running out of memory, is logged and leaves whatever bitmap was
        // already stored.
        try {
            bitmapHolder[0] = source.createBitmap(0, 0, Units.pointsToDots(paper.width, size.xDpi), Units.pointsToDots(paperHeight, size.yDpi));
            Canvas canvas = new Canvas(bitmapHolder[0]);
            int leftWhite = Units.pointsToDots(paper.leftMargin, size.xDpi);
            int topWhite = Units.pointsToDots(paper.topMargin, size.yDpi);
            int rightWhite = Units.pointsToDots(paper.width - paper.rightMargin, size.xDpi);
            int bottomWhite = Units.pointsToDots(paperHeight - paper.bottomMargin, size.yDpi);
            Paint paint = DriverCatalog.Companion.createPaint();
            paint.setColor(Color.WHITE);
            canvas.drawRect(new Rect(0, 0, leftWhite, bitmapHolder[0].getHeight()), paint);
            canvas.drawRect(new Rect(rightWhite, 0, bitmapHolder[0].getWidth(), bitmapHolder[0].getHeight()), paint);
            canvas.drawRect(new Rect(0, 0, bitmapHolder[0].getWidth(), topWhite), paint);
            canvas.drawRect(new Rect(0, bottomWhite, bitmapHolder[0].getWidth(), bitmapHolder[0].getHeight()), paint);
            // The cropImage flag rotates the finished bitmap 270 degrees with filtering and
            // replaces it in the holder.
            if (cropImage) {
                Matrix matrix = new Matrix();
                matrix.postRotate(270.0f);
                bitmapHolder[0] = Bitmap.createBitmap(bitmapHolder[0], 0, 0, bitmapHolder[0].getWidth(), bitmapHolder[0].getHeight(), matrix, true);
            }
        } catch (Throwable throwable) {
            AppLog.error(throwable);
        }
    }

    /**
     * Sheet labels apply only with several pages per sheet, a task that reports source pages, and
     * paper that is not endless.
     */
    private boolean isPagesPreviewActive() {
        MediaList.MediaSize paper = (MediaList.MediaSize) findOptionOfType(MediaList.MediaSize.class);
        return pagesPerSheet > 1 && printTask != null && printTask.getSourcePageCount() > 0 && (paper == null || paper.height != -1);
    }

    private void updateHeaders() {
        updateHeader((ViewGroup) findViewById(viewIds.portraitPanel));
        updateHeader((ViewGroup) findViewById(viewIds.landscapePanel));
    }

    /**
     * Rebuilds one panel header from scratch: icon, subtitle, document name, page count and the
     * option rows. Each call removes the old rows first, so repeated calls do not pile up rows.
     */
    private void updateHeader(ViewGroup header) {
        ImageView iconView = (ImageView) header.findViewById(viewIds.sourceIcon);
        Integer iconId = UriResolver.sourceIcons.get(source);
        int sourceIcon = iconId != null ? iconId : defaultIcon;
        iconView.setVisibility(sourceIcon < 0 ? View.GONE : View.VISIBLE);
        if (sourceIcon >= 0) {
            iconView.setImageResource(sourceIcon);
        }

        TextView sourceLabel = (TextView) header.findViewById(viewIds.subtitleText);
        sourceLabel.setVisibility(subtitle == null ? View.GONE : View.VISIBLE);
        if (subtitle != null) {
            sourceLabel.setText(subtitle);
        }

        TextView title = (TextView) header.findViewById(viewIds.documentNameText);
        title.setVisibility(documentName == null ? View.GONE : View.VISIBLE);
        if (documentName != null) {
            title.setText(documentName);
        }

        TextView pageCountLabel = (TextView) header.findViewById(viewIds.pageCountText);
        pageCountLabel.setVisibility(pageCount > 0 ? View.VISIBLE : View.GONE);
        if (pageCount > 0) {
            // In sheet mode the text shows both counts; for example, 10 source pages at 4 per
            // sheet gives 10 and 3.
            pageCountLabel.setText(isPagesPreviewActive() ? getString(stringIds.sheetsAndPagesCount, printTask.getSourcePageCount(), pageCount) : String.format(getResources().getString(stringIds.pagesCount), pageCount));
        }

        ViewGroup optionList = (ViewGroup) header.findViewById(viewIds.optionsList);
        // Only a panel that has an options list gets rows.
        if (optionList != null) {
            optionList.removeAllViews();
            // Copies, pages, paper, orientation, pages per sheet, color mode and duplex always go
            // in, each option row only if present. Every later row is added only while fewer than
            // ten children exist, so a long driver list is cut off.
            List builtInRows = buildOptionRows(this, true);
            optionList.addView((View) builtInRows.get(0));
            optionList.addView((View) builtInRows.get(1));
            addOptionRow(optionList, MediaList.MediaSize.class);
            addDriverRow(optionList, "orientation");
            optionList.addView((View) builtInRows.get(2));
            // Color mode comes from the printer's option when there is one, and otherwise from the
            // driver option.
            if (!addOptionRow(optionList, ColorModeAttribute.Value.class)) {
                addDriverRow(optionList, "color_mode");
            }
            addOptionRow(optionList, DuplexAttribute.DuplexMode.class);
            if (optionList.getChildCount() < 10) {
                addOptionRow(optionList, PaperSourceOption.Value.class);
            }
            if (optionList.getChildCount() < 10) {
                addOptionRow(optionList, ResolutionList.Resolution.class);
            }
            if (optionList.getChildCount() < 10) {
                addOptionRow(optionList, TrayList.TrayOption.class);
            }
            if (optionList.getChildCount() < 10) {
                addDriverRow(optionList, "margin");
            }
            if (optionList.getChildCount() < 10) {
                addDriverRow(optionList, "content_area");
            }
            if (optionGroups != null) {
                for (OptionGroup group : (List<OptionGroup>) optionGroups) {
                    // Extra printer options and extra driver options need at least two choices to
                    // get a row, while the fixed rows above need only one.
                    if (optionList.getChildCount() < 10 && !BUILT_IN_OPTION_TYPES.contains(group.selected.getClass())) {
                        addOptionRowOfType(optionList, group.selected.getClass(), 2);
                    }
                }
            }
            if (printTask != null) {
                for (DriverCatalog.DriverOption option : (List<DriverCatalog.DriverOption>) printTask.getOptions()) {
                    if (optionList.getChildCount() < 10 && !STANDARD_OPTION_KEYS.contains(option.getKey())) {
                        addDriverOptionRow(optionList, option.getKey(), 2);
                    }
                }
            }
            // The driver row is clickable only when the printer allows changing its driver.
            if (optionList.getChildCount() < 10 && currentPrinter != null && currentPrinter.getDriverInfo() != null) {
                addRow(optionList, getString(stringIds.driver), currentPrinter.getDriverInfo().getName(), currentPrinter.canChangeDriver(), () -> launchDriverPicker());
            }
        }
    }

    private void addDriverRow(ViewGroup optionList, String optionId) {
        addDriverOptionRow(optionList, optionId, 1);
    }

    /**
     * Adds a row for the first driver option with this key and at least minimumChoices values. A
     * single-value option is shown but disabled.
     */
    private void addDriverOptionRow(ViewGroup optionList, String optionId, int minimumChoices) {
        if (printTask == null) {
            return;
        }
        for (DriverCatalog.DriverOption option : (List<DriverCatalog.DriverOption>) printTask.getOptions()) {
            if (option.getKey().equals(optionId) && option.getValues().length >= minimumChoices) {
                String optionTitle = OptionLabelsKt.getKeyLabel(option, this);
                String optionValue = OptionLabelsKt.getValueLabel(option, this);
                boolean enabled = option.getValues().length > 1;
                addRow(optionList, optionTitle, optionValue, enabled, () -> showDriverOptionChooser(optionTitle, option));
                return;
            }
        }
    }

    private boolean addOptionRow(ViewGroup optionList, Class optionType) {
        return addOptionRowOfType(optionList, optionType, 1);
    }

    /**
     * Returns true when a row was added, which lets updateHeader fall back to the driver's color
     * option.
     */
    private boolean addOptionRowOfType(ViewGroup optionList, Class optionType, int minimumChoices) {
        if (optionGroups == null) {
            return false;
        }
        for (OptionGroup group : (List<OptionGroup>) optionGroups) {
            if (optionType.isInstance(group.selected) && group.options.size() >= minimumChoices) {
                String valueText = PrintOptionLabels.optionLabel(group.selected, this);
                // Identity comparison: the auto-selected label shows only while the selection is
                // the paper chooseDefaultPaper picked.
                if (group.selected == defaultPaper) {
                    valueText = getString(stringIds.autoSelectedValue, valueText);
                }
                String title = PrintOptionLabels.summaryFor(group.selected, this);
                addRow(optionList, title, valueText, group.options.size() > 1, () -> showOptionChoice(title, group));
                return true;
            }
        }
        return false;
    }

    /**
     * Same look as createRowView's legacy branch, but it appends to the list and logs, instead of
     * throwing, if inflation fails.
     */
    private void addRow(ViewGroup optionList, String title, String value, boolean enabled, Runnable onClick) {
        try {
            ViewGroup row = (ViewGroup) getLayoutInflater().inflate(layoutIds.optionRow, null);
            ((TextView) row.findViewById(viewIds.optionRowTitle)).setText(title + ":");
            ((TextView) row.findViewById(viewIds.optionRowValue)).setText(value);
            row.setBackgroundResource(drawableIds.optionRowBackground);
            row.setEnabled(enabled);
            row.setAlpha(enabled ? 1.0f : 0.4f);
            if (enabled) {
                row.setOnClickListener(view -> onClick.run());
            }
            optionList.addView(row);
        } catch (Exception exception) {
            AppLog.error(exception);
        }
    }

    private void bindFooterButtons(ViewGroup footer) {
        footer.findViewById(viewIds.printButton).setOnClickListener(view -> onPrintClick(view));
        footer.findViewById(viewIds.optionsButton).setOnClickListener(view -> onPrintClickSettings(view));
    }

    /**
     * A new choice is stored in the shared group and re-measures the document; a paper choice also
     * sets duplex. Picking the current value again only closes the dialog.
     */
    private void showOptionChoice(String title, OptionGroup group) {
        new AlertDialogBuilder(this).setTitle(title).setSingleChoiceItems(new BaseAdapter() {
            @Override
            public int getCount() {
                return group.options.size();
            }

            @Override
            public Object getItem(int position) {
                return group.options.get(position);
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                CheckableRowView optionView = convertView instanceof CheckableRowView ? (CheckableRowView) convertView : new CheckableRowView(PrintPreviewActivity.this);
                AttributeOption.OptionValue optionValue = (AttributeOption.OptionValue) group.options.get(position);
                optionView.setName(PrintOptionLabels.optionLabel(optionValue, PrintPreviewActivity.this));
                // Checked state compares by identity with the group's selection, while the click
                // handler uses equals.
                optionView.setChecked(optionValue == group.selected);
                return optionView;
            }
        }, -1, (dialog, position) -> {
            dialog.dismiss();
            AttributeOption.OptionValue selected = (AttributeOption.OptionValue) group.options.get(position);
            if (!group.selected.equals(selected)) {
                group.selected = selected;
                setDuplexChanged(selected instanceof MediaList.MediaSize);
            }
        }).show();
    }

    /**
     * Values that DriverCatalog reports as unsupported for the current paper are disabled and
     * cannot be picked. Changing a value re-measures without touching duplex.
     */
    private void showDriverOptionChooser(String title, DriverCatalog.DriverOption option) {
        List disabledChoices = new ArrayList();
        MediaList.MediaSize paper = (MediaList.MediaSize) findOptionOfType(MediaList.MediaSize.class);
        if (paper != null && printTask != null) {
            disabledChoices.addAll(DriverCatalog.Companion.getUnsupportedValues(paper, printTask.getOptions()));
        }
        new AlertDialogBuilder(this).setTitle(title).setSingleChoiceItems(new BaseAdapter() {
            @Override
            public int getCount() {
                return option.getValues().length;
            }

            @Override
            public Object getItem(int position) {
                return option.getValues()[position];
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public boolean isEnabled(int position) {
                return !disabledChoices.contains(option.getValues()[position]);
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                CheckableRowView optionView = convertView instanceof CheckableRowView ? (CheckableRowView) convertView : new CheckableRowView(PrintPreviewActivity.this);
                optionView.setName(OptionLabelsKt.getOptionLabel(option, position, PrintPreviewActivity.this));
                optionView.setChecked(option.getValues()[position].equals(option.getValue()));
                optionView.setEnabled(isEnabled(position));
                return optionView;
            }
        }, -1, (dialog, position) -> {
            dialog.dismiss();
            String selected = option.getValues()[position];
            if (!option.getValue().equals(selected)) {
                option.setValue(selected);
                setDuplexChanged(false);
            }
        }).show();
    }

    /**
     * Changing pages per sheet changes what each index means, so the typed range and toggles are
     * cleared before re-measuring.
     */
    private void onPagesPerSheetPicked(DialogInterface dialog, int selectedIndex) {
        dialog.dismiss();
        int pagesCount = PAGES_PER_SHEET_OPTIONS[selectedIndex];
        if (pagesCount != pagesPerSheet) {
            pagesPerSheet = pagesCount;
            pageRange = "";
            Arrays.fill(selectedPages, false);
            refreshOptions();
        }
    }

    /**
     * Reuses the page settings layout with the range controls hidden. The count field takes no
     * typing and changes only through the buttons, and minus stops at 1.
     */
    private void showCopiesDialog() {
        View dialogView = View.inflate(this, layoutIds.pageSettingsDialog, null);
        int[] hiddenRows = {viewIds.rangeTitle, viewIds.rangeGroup, viewIds.parityGroup, viewIds.rangeDivider, viewIds.reverseCheckBox, viewIds.extraSettingsGroup};
        for (int rowId : hiddenRows) {
            dialogView.findViewById(rowId).setVisibility(View.GONE);
        }
        EditText copiesField = (EditText) dialogView.findViewById(viewIds.copiesInput);
        copiesField.setKeyListener(null);
        copiesField.setInputType(InputType.TYPE_NULL);
        copiesField.setText(String.valueOf(copies));
        dialogView.findViewById(viewIds.copiesHint).setVisibility(View.GONE);
        ((Button) dialogView.findViewById(viewIds.copiesPlusButton)).setOnClickListener(view -> copiesField.setText(String.valueOf(Integer.parseInt(copiesField.getText().toString()) + 1)));
        ((Button) dialogView.findViewById(viewIds.copiesMinusButton)).setOnClickListener(view -> copiesField.setText(String.valueOf(Math.max(1, Integer.parseInt(copiesField.getText().toString()) - 1))));
        new AlertDialogBuilder(this).setView(dialogView).setPositiveButton(stringIds.ok, (dialog, which) -> onCopiesConfirmed(copiesField, dialog, which))
                .setNegativeButton(stringIds.cancel, null).show();
    }

    private void onCopiesConfirmed(EditText copiesField, DialogInterface dialog, int which) {
        // Read again on OK, with a floor of 1. Cancel leaves copies unchanged.
        copies = Math.max(1, Integer.parseInt(copiesField.getText().toString()));
        updateHeaders();
    }

    private void showPagesPerSheetDialog() {
        String[] pageCounts = new String[PAGES_PER_SHEET_OPTIONS.length];
        int selectedPosition = 0;
        for (int index = 0; index < pageCounts.length; index++) {
            pageCounts[index] = String.valueOf(PAGES_PER_SHEET_OPTIONS[index]);
            if (PAGES_PER_SHEET_OPTIONS[index] == pagesPerSheet) {
                selectedPosition = index;
            }
        }
        new AlertDialogBuilder(this).setTitle(stringIds.pagesPerSheet).setSingleChoiceItems(pageCounts, selectedPosition, (dialog, which) -> onPagesPerSheetPicked(dialog, which)).show();
    }

    /**
     * Prefilled from the typed range or from the toggles. Typing in the field or tapping it
     * selects the range option.
     */
    private void showPageRangeDialog() {
        View dialogView = View.inflate(this, layoutIds.pageSettingsDialog, null);
        int[] hiddenRows = {viewIds.copiesTitle, viewIds.copiesGroup, viewIds.extraSettingsGroup};
        for (int rowId : hiddenRows) {
            dialogView.findViewById(rowId).setVisibility(View.GONE);
        }
        String currentRange = !TextUtils.isEmpty(pageRange) ? pageRange : getPageRangeText();
        RadioButton allPagesButton = (RadioButton) dialogView.findViewById(viewIds.allPagesRadio);
        RadioButton rangeButton = (RadioButton) dialogView.findViewById(viewIds.pageRangeRadio);
        allPagesButton.setChecked(TextUtils.isEmpty(currentRange));
        rangeButton.setChecked(!TextUtils.isEmpty(currentRange));

        EditText rangeField = (EditText) dialogView.findViewById(viewIds.pageRangeInput);
        rangeField.setText(currentRange);
        // Returning false lets the key event reach the field as usual after the radio button is
        // checked.
        rangeField.setOnKeyListener((view, keyCode, event) -> {
            rangeButton.setChecked(true);
            return false;
        });
        rangeField.setOnClickListener(view -> rangeButton.setChecked(true));

        Spinner paritySpinner = (Spinner) dialogView.findViewById(viewIds.paritySpinner);
        paritySpinner.setSelection(parityIndex);

        CheckBox reverseCheckbox = (CheckBox) dialogView.findViewById(viewIds.reverseCheckBox);
        reverseCheckbox.setChecked(reverseFlag);

        new AlertDialogBuilder(this).setView(dialogView).setPositiveButton(stringIds.ok,
                (dialog, which) -> onPageRangeConfirmed(rangeButton, rangeField, paritySpinner, reverseCheckbox, dialog, which))
                .setNegativeButton(stringIds.cancel, null).show();
    }

    /**
     * A range that fails isValidPageRange shows a toast and leaves every setting unchanged. Valid
     * text is normalized against pageCount: with 5 pages, "4,2-3" becomes "2-4" and "2-9" becomes
     * "2-5". Choosing all pages also clears the toggles.
     */
    private void onPageRangeConfirmed(RadioButton rangeButton, EditText rangeField, Spinner paritySpinner, CheckBox reverseCheckbox,
                                      DialogInterface dialog, int which) {
        String enteredRange = rangeButton.isChecked() ? rangeField.getText().toString().trim() : "";
        if (!TextUtils.isEmpty(enteredRange) && !isValidPageRange(enteredRange)) {
            Toast.makeText(this, stringIds.invalidPageRange, Toast.LENGTH_LONG).show();
            return;
        }
        pageRange = !TextUtils.isEmpty(enteredRange) ? formatPageRange(parsePageRange(enteredRange, pageCount)) : "";
        if (TextUtils.isEmpty(enteredRange)) {
            Arrays.fill(selectedPages, false);
        }
        parityIndex = paritySpinner.getSelectedItemPosition();
        reverseFlag = reverseCheckbox.isChecked();
        previewAdapter.notifyDataSetChanged();
        updateHeaders();
    }

    /**
     * currentPrinter must not be null. The driver query comes from the printer itself.
     */
    private void launchDriverPicker() {
        pickDriverLauncher.launch(currentPrinter.getDriverQuery());
    }

    /**
     * A cancelled pick yields null and changes nothing. Otherwise the options are reloaded for the
     * new driver.
     */
    private void onDriverPicked(DriverInfo driver) {
        if (driver != null && currentPrinter != null) {
            currentPrinter.setDriver(driver);
            refresh();
        }
    }

    private void onUriPicked(Uri uri) {
        if (uri != null) {
            // Flag 2 is Intent.FLAG_GRANT_WRITE_URI_PERMISSION, which keeps write access across
            // restarts. The stored export job then runs with the chosen URI as its extra value.
            getContentResolver().takePersistableUriPermission(uri, 2);
            if (currentPrinter != null && pendingJob != null) {
                startPrintJob(pendingJob, pendingPage, pendingFlag, uri, pendingLaunchCallback, true);
            }
        }
    }

    private void onPrintClick(View view) {
        verifyPrinterThenPrint();
    }

    private void onPrintClickSettings(View view) {
        openSettingsForResult();
    }

    private void onSkipDialogChanged(CompoundButton buttonView, boolean isChecked) {
        ((App) getApplicationContext()).getRenderEngineSelector().setShowPrintResult(!isChecked);
    }

    /**
     * Called by the print job, possibly off the main thread, so UI work is posted. It returns the
     * printing flag, which becomes true once the progress dialog's cancel action has run.
     */
    private boolean onPrintProgressOrResult(Integer pageNumber, Integer totalPages, PrintStatus result, Integer pagesPrinted) {
        if (pageNumber != null && totalPages != null) {
            uiHandler.post(() -> onPrintProgress(pageNumber, totalPages));
        }

        if (result != null && pagesPrinted != null) {
            uiHandler.post(() -> onPrintResult(result, pagesPrinted));
        }

        return printing;
    }

    private void onPrintProgress(Integer pageNumber, Integer totalPages) {
        // Page numbers arrive zero-based, so page 0 of 3 is shown as 1 of 3.
        updateProgressDialog(pendingTitle, getString(stringIds.printingPageOfTotal, pageNumber + 1, totalPages), totalPages);
    }

    /**
     * Callers that asked for a result get RESULT_OK with the outcome in extras, and the screen
     * closes. Otherwise a success may show a summary, a cancellation shows how many pages printed,
     * and a failure shows error code 2.
     */
    private void onPrintResult(PrintStatus result, Integer pagesPrinted) {
        if (printing) {
            printing = false;
        }

        dismissProgress(pendingTitle);
        if (returnResult) {
            // A failed result overrides a cancelled one, giving PRINTING_ERROR.
            String resultType = result.isCancelled ? "CANCEL" : "OK";
            if (result.isFailed) {
                resultType = "PRINTING_ERROR";
            }
            Intent resultIntent = new Intent();
            resultIntent.putExtra("result", resultType);
            resultIntent.putExtra("resultString", resultType);
            resultIntent.putExtra("resultType", result.message);
            resultIntent.putExtra("resultTypeString", result.message);
            resultIntent.putExtra("resultDetailedMessage", result.message);
            resultIntent.putExtra("pagesCount", pagesPrinted);
            resultIntent.putExtra("pagesPrinted", pagesPrinted);
            setResult(-1, resultIntent);
            finish();
            return;
        }

        // The summary dialog respects the user's "don't show again" choice, which
        // onSkipDialogChanged stores.
        if (result.succeeded && ((App) getApplication()).getRenderEngineSelector().isShowPrintResult() && !isFinishing() && !isDestroyed()) {
            View jobView = View.inflate(this, layoutIds.printSummaryDialog, null);
            String statusText = getString(stringIds.pagesCount, pagesPrinted);
            if (currentPrinter != null) {
                statusText = PrintOptionLabels.jobTitle(currentPrinter, this) + " \u00b7 " + statusText;
            }
            ((TextView) jobView.findViewById(viewIds.printSummaryText)).setText(statusText);
            ((CheckBox) jobView.findViewById(viewIds.dontShowAgainCheckBox)).setOnCheckedChangeListener((buttonView, isChecked) -> onSkipDialogChanged(buttonView, isChecked));
            new AlertDialogBuilder(this).setView(jobView).setPositiveButton(stringIds.close, null).show();
        }

        if (result.isCancelled && !isFinishing() && !isDestroyed()) {
            String cancelMessage = getString(stringIds.printCanceled) + " ";
            if (pagesPrinted.intValue() > 0) {
                cancelMessage += getString(stringIds.pagesPrinted, pagesPrinted);
            } else {
                cancelMessage += getString(stringIds.noPagesPrinted);
            }
            new AlertDialogBuilder(this).setMessage(cancelMessage).setPositiveButton(stringIds.ok, null).show();
        }

        if (result.isFailed) {
            showErrorByCode(2, result);
        }
    }

    // Checks a recently unreachable printer again before printing
    private void verifyPrinterThenPrint() {
        // Prefers the adopted printer over the app's current one. When reachability last reported
        // false, a check under 10 s old goes straight to the offline prompt, and an older one is
        // checked again first.
        Printer printer = ((App) getApplicationContext()).getDocumentEngine().getCurrentPrinter();
        if (currentPrinter != null) {
            printer = currentPrinter;
        }
        if (printer != null && PrinterReachability.isSupported(printer) && Boolean.FALSE.equals(PrinterReachability.getStatus(printer))) {
            if (PrinterReachability.getAgeMillis(printer) < 10000L) {
                showPrintConfirmDialog();
            } else {
                String progressTag = UUID.randomUUID().toString();
                showProgressDialog(progressTag, getString(stringIds.pleaseWait));
                PrinterReachability.checkStatus(this, printer, true, result -> onPrinterStatusCheckedLater(progressTag, result));
            }
        } else {
            printOrShowPrompt();
        }
    }

    /**
     * Reachable continues to print, while false or null shows the offline prompt, which still lets
     * the user print anyway.
     */
    private kotlin.Unit onPrinterStatusCheckedLater(String progressTag, Boolean reachable) {
        dismissProgress(progressTag);
        if (!isFinishing() && !isDestroyed()) {
            if (Boolean.TRUE.equals(reachable)) {
                printOrShowPrompt();
            } else {
                showPrintConfirmDialog();
            }
        }
        return kotlin.Unit.INSTANCE;
    }

    /**
     * Skipped once the screen is closing, because a dialog cannot be shown then.
     */
    private void showPrintConfirmDialog() {
        if (isFinishing() || isDestroyed()) {
            return;
        }
        new AlertDialogBuilder(this).setTitle(stringIds.printerOfflineTitle).setMessage(stringIds.printerOfflineMessage)
                .setPositiveButton(stringIds.printAnyway, (dialog, which) -> printOrShowPrompt()).setNegativeButton(stringIds.cancel, null).show();
    }

    /**
     * An unready app printer that no other adopted printer replaces gets a status check first.
     * Otherwise printing continues immediately.
     */
    private void printOrShowPrompt() {
        Printer systemPrinter = ((App) getApplicationContext()).getDocumentEngine().getCurrentPrinter();
        if (systemPrinter != null && !systemPrinter.isReady() && (currentPrinter == null || currentPrinter == systemPrinter)) {
            loadPrinterJobs(systemPrinter);
        } else {
            doPrint();
        }
    }

    private void loadPrinterJobs(Printer printer) {
        String progressTag = UUID.randomUUID().toString();
        showProgressDialog(progressTag, getString(stringIds.pleaseWait));
        PrinterStatusQueue.requestStatus(this, printer, result -> onStatusChecked(progressTag, printer, result));
    }

    /**
     * Stricter than parsePageRange: each part must be a positive page or an increasing N-M pair.
     * "3-5,7" passes, while "5-5", "3-", "-3", "0" and "1,,2" fail, because split with -1 keeps
     * empty parts. Parse errors are logged.
     */
    private boolean isValidPageRange(String range) {
        String[] parts = range.trim().split(",", -1);
        for (String part : parts) {
            if (part.contains("-")) {
                String[] rangeParts = part.split("-");
                if (rangeParts.length != 2) {
                    return false;
                }
                int start;
                int end;
                try {
                    start = Integer.parseInt(rangeParts[0].trim());
                    end = Integer.parseInt(rangeParts[1].trim());
                } catch (NumberFormatException e) {
                    AppLog.error(e);
                    return false;
                }
                if (start >= end) {
                    return false;
                }
            } else {
                int page;
                try {
                    page = Integer.parseInt(part.trim());
                } catch (NumberFormatException e) {
                    AppLog.error(e);
                    return false;
                }
                if (page <= 0) {
                    return false;
                }
            }
        }
        return true;
    }

    private void doPrint() {
        int parity = 0;
        // A ready printer without options triggers a load first, and onPreviewSizeReady calls
        // doPrint again when it finishes.
        if (currentPrinter != null && currentPrinter.isReady() && optionGroups == null) {
            waitingForPrinter = true;
            if (pendingRequestId == null) {
                pendingRequestId = UUID.randomUUID().toString();
                showProgressDialog(pendingRequestId, getString(stringIds.pleaseWait));
            }
            loadPrinterSettings(false);
            return;
        }

        if (currentPrinter != null && currentPrinter.isReady()) {
            // Without premium, only kinds 11, 5 and 8 and receipt tasks may print; everything else
            // opens the purchase screen.
            if (!((App) getApplicationContext()).getPurchaseManager().isPremium()) {
                int kind = currentPrinter.kind;
                if (kind != 11 && kind != 5 && kind != 8 && !(printTask instanceof ReceiptRenderer)) {
                    PurchaseActivity.launchWithSource(this, "print");
                    return;
                }
            }

            // Print request passed in by another app
            if (forcePrint) {
                // Intent extras override the screen's settings. Copies below 1 become 1, a missing
                // or invalid range prints all pages, parity takes only odd or even, and pages per
                // sheet is 1. Range "2-3" with parity "odd" prints page 3 only.
                int forcedCopies = getIntent().getIntExtra("copies", 1);
                if (forcedCopies <= 0) {
                    forcedCopies = 1;
                }
                String forcedRange = getIntent().getStringExtra("range");
                if (forcedRange == null || !isValidPageRange(forcedRange)) {
                    forcedRange = "all";
                }
                String forcedParity = getIntent().getStringExtra("parity");
                if (!"odd".equalsIgnoreCase(forcedParity) && !"even".equalsIgnoreCase(forcedParity)) {
                    forcedParity = "all";
                }
                boolean forcedReverse = getIntent().getBooleanExtra("reverse", false);
                if (forcedRange.equals("all")) {
                    forcedRange = "";
                }
                if (forcedParity.equals("even")) {
                    parity = 2;
                } else if (forcedParity.equals("odd")) {
                    parity = 1;
                }
                printPages(forcedCopies, true, forcedRange, false, parity, forcedReverse, 1);
                return;
            }

            // Kind 11 always gets one copy. An empty typed range falls back to the toggled pages,
            // marked as a custom range for the summary.
            boolean exportPrinter = currentPrinter.kind == 11;
            String requestedRange = pageRange;
            boolean customRange = false;
            if (TextUtils.isEmpty(requestedRange)) {
                requestedRange = getPageRangeText();
                customRange = !TextUtils.isEmpty(requestedRange);
            }
            printPages(exportPrinter ? 1 : copies, reverseOrder, requestedRange, customRange, parityIndex, reverseFlag, pagesPerSheet);
            return;
        }
        new AlertDialogBuilder(this).setMessage(stringIds.noPrinterSelected)
                .setPositiveButton(stringIds.ok, (dialog, which) -> PrinterFooter.showChooser(PrintPreviewActivity.this, true))
                .setNegativeButton(stringIds.cancel, null).show();
    }

    private void printPages(int copies, boolean newest, String pageRangeTitle, boolean isRange, int parityIndex, boolean reverse, int pagesPerSheet) {
        // Parses the range again: an empty side copies the other side, and parts with no positive
        // start or an end below the start are ignored, so "3-" here selects only page 3. An empty
        // range selects every page.
        boolean[] selected = new boolean[pageCount];
        Arrays.fill(selected, false);

        if (TextUtils.isEmpty(pageRangeTitle)) {
            Arrays.fill(selected, true);
        } else {
            StringTokenizer tokenizer = new StringTokenizer(pageRangeTitle, ",");
            while (tokenizer.hasMoreTokens()) {
                int start;
                int end;
                String pageTitle = tokenizer.nextToken();
                int separator = pageTitle.indexOf("-");
                String startTitle = (separator >= 0 ? pageTitle.substring(0, separator) : pageTitle).trim();
                String endTitle = (separator >= 0 ? pageTitle.substring(separator + 1) : pageTitle).trim();

                if (startTitle.length() > 0) {
                    try {
                        start = Integer.parseInt(startTitle);
                    } catch (Exception exception) {
                        AppLog.error(exception);
                        start = 0;
                    }
                } else {
                    start = 0;
                }

                if (endTitle.length() > 0) {
                    try {
                        end = Integer.parseInt(endTitle);
                    } catch (Exception exception) {
                        AppLog.error(exception);
                        end = 0;
                    }
                } else {
                    end = 0;
                }

                // Empty or unparsable sides become 0 above, so a single number N becomes N-N.
                if (start == 0) {
                    start = end;
                }
                if (end == 0) {
                    end = start;
                }

                if (start > 0 && end >= start) {
                    for (int index = start - 1; index < end; index++) {
                        if (index < pageCount) {
                            selected[index] = true;
                        }
                    }
                }
            }
        }

        List selectedIndexes = new ArrayList();
        for (int index = 0; index < pageCount; index++) {
            // With 5 pages, "1-5" and parityIndex 1 keep indexes 0, 2 and 4, which are pages 1, 3
            // and 5. Reverse then gives 4, 2, 0.
            if (selected[index] && (parityIndex == 0 || parityIndex == 1 && index % 2 == 0 || parityIndex == 2 && index % 2 == 1)) {
                selectedIndexes.add(index);
            }
        }

        if (reverse) {
            Collections.reverse(selectedIndexes);
        }

        // If nothing is left after filtering, the invalid-range toast is shown instead of
        // printing.
        if (selectedIndexes.size() > 0) {
            // Prints only the chosen pages of the current document
            DriverCatalog filteredTask = new DriverCatalog(source) {
                @Override
                public AppLog.Options.Content getContent() {
                    return printTask.getContent();
                }

                @Override
                public List getOptions() {
                    return printTask.getOptions();
                }

                @Override
                public String getId() {
                    return printTask.getId();
                }

                @Override
                public String getType() {
                    return printTask.getType();
                }

                @Override
                public void onRender(MediaList.MediaSize paper, ResolutionList.Resolution size, PreviewRenderer.TileRequest tileRequest) {
                    printTask.render(paper, size, tileRequest);
                }
            };
            filteredTask.setPageIndexes(selectedIndexes);
            filteredTask.setPagesPerSheet(1);
            // Range mode for the summary: 0 for no range, 1 for a typed or forced range, 2 for a
            // range from toggled thumbnails. The next flag says whether fewer than all pages were
            // chosen.
            analytics.Analytics.Options.Summary launchCallback = Printer.buildOptionsSummary(copies, newest,
                    TextUtils.isEmpty(pageRangeTitle) ? 0 : isRange ? 2 : 1, selectedIndexes.size() < pageCount,
                    parityIndex, reverse, pagesPerSheet);
            // Kind 11 saves to a document instead. The job and its arguments wait in the pending
            // fields until onUriPicked. Export types other than archive or pdf launch no picker.
            if (currentPrinter != null && currentPrinter.kind == 11) {
                pendingJob = filteredTask;
                pendingPage = copies;
                pendingFlag = newest;
                pendingLaunchCallback = launchCallback;
                InputTypeOption.Value exportType = (InputTypeOption.Value) findOptionOfType(InputTypeOption.Value.class);
                if (exportType != null) {
                    String typeName = exportType.name;
                    App.CreateDocumentContract.ExportFormat exportFormat;
                    if (typeName.equals("archive")) {
                        exportFormat = App.CreateDocumentContract.ExportFormat.ZIP;
                    } else if (typeName.equals("pdf")) {
                        exportFormat = App.CreateDocumentContract.ExportFormat.PDF;
                    } else {
                        exportFormat = null;
                    }
                    if (exportFormat != null) {
                        saveDocumentLauncher.launch(new App.CreateDocumentContract.ExportInput(documentName, exportFormat));
                    }
                }
            } else {
                startPrintJob(filteredTask, copies, newest, null, launchCallback, true);
            }
            return;
        }

        Toast.makeText(this, stringIds.invalidPageRange, Toast.LENGTH_LONG).show();
    }

    /**
     * Installs the driver library for driverKey behind a progress dialog. The loader's callback
     * reports progress and the final outcome.
     */
    private void submitPrintJob(String driverKey, PreviewRenderer renderer, int copies, boolean keepCopies, Object extra, analytics.Analytics.Options.Summary callback) {
        String progressTag = UUID.randomUUID().toString();
        showProgressDialog(progressTag, getString(stringIds.pleaseWait));
        ((App) getApplicationContext()).getLibraryLoader().install(driverKey,
                (status, supported) -> onPrinterStatusFor(progressTag, renderer, copies, keepCopies, extra, callback, driverKey, status, supported));
    }

    /**
     * status carries download progress and supported the final outcome. Both are moved to the main
     * thread, and both are ignored once the screen is closing.
     */
    private kotlin.Unit onPrinterStatusFor(String progressTag, PreviewRenderer renderer, int copies, boolean keepCopies, Object extra, analytics.Analytics.Options.Summary callback, String driverKey, Integer status, Boolean supported) {
        if (!isFinishing() && !isDestroyed()) {
            if (status != null) {
                runOnUiThread(() -> showDownloadProgress(progressTag, status));
            }
            if (supported != null) {
                runOnUiThread(() -> onDownloadFinished(progressTag, supported, renderer, copies, keepCopies, extra, callback, driverKey));
            }
        }
        return null;
    }

    private void showDownloadProgress(String progressTag, Integer status) {
        updateProgressMessage(progressTag, getString(stringIds.downloadProgress, status));
    }

    /**
     * On success the print restarts from startPrintJob, which now finds the driver current.
     * Otherwise the loader's status text is shown as error code 1.
     */
    private void onDownloadFinished(String progressTag, Boolean supported, PreviewRenderer renderer, int copies, boolean keepCopies, Object extra, analytics.Analytics.Options.Summary callback, String driverKey) {
        dismissProgress(progressTag);
        if (supported) {
            startPrintJob(renderer, copies, keepCopies, extra, callback, true);
            return;
        }
        showErrorByCode(1, PrintStatus.failure(0, ((App) getApplicationContext()).getLibraryLoader().getStatusText(driverKey)));
    }

    private void startPrintJob(PreviewRenderer renderer, int copies, boolean keepCopies, Object extra, analytics.Analytics.Options.Summary callback, boolean allowRetry) {
        // Re-entered at each stage. An outdated driver is downloaded first, asking the user unless
        // it is bundled. allowRetry true runs the transport checks, which call back here with
        // false. An enabled secure-print option with no extra asks for credentials, which come
        // back as the extra. Only then is the job submitted.
        String driverKey = ((App) getApplicationContext()).getDriverKey(currentPrinter.getDriverInfo());
        if (driverKey != null && !((App) getApplicationContext()).getLibraryLoader().isUpToDate(driverKey)) {
            if (!((App) getApplicationContext()).getLibraryLoader().isBundled(driverKey)) {
                new AlertDialogBuilder(this).setMessage(stringIds.driverDownloadPrompt)
                        .setPositiveButton(stringIds.download, (dialog, which) -> retryPrint(driverKey, renderer, copies, keepCopies, extra, callback, dialog, which))
                        .setNegativeButton(stringIds.cancel, null).show();
                return;
            }
            submitPrintJob(driverKey, renderer, copies, keepCopies, extra, callback);
            return;
        }

        // Transport checks run once per attempt; every path out of ensureTransportReady calls back
        // with false, so they are not repeated.
        if (allowRetry) {
            ensureTransportReady(renderer, copies, keepCopies, extra, callback);
            return;
        }

        // The credentials themselves count as the extra, so the dialog is not shown again for the
        // same attempt.
        JobSettings.EnabledOption secureOption = (JobSettings.EnabledOption) findOptionOfType(JobSettings.EnabledOption.class);
        if (secureOption != null && secureOption.name.equals("enabled") && extra == null) {
            showSecurePrintDialog(renderer, copies, keepCopies, callback);
            return;
        }

        // Cancelling this dialog sets printing, which the job sees as the return value of its
        // progress callback.
        pendingTitle = UUID.randomUUID().toString();
        showCancellableProgress(pendingTitle, getString(stringIds.pleaseWait), () -> setPrinting());
        List selectedOptions = new ArrayList();
        // Collects every group's current selection. This needs optionGroups, which doPrint makes
        // sure is loaded.
        for (OptionGroup group : (List<OptionGroup>) optionGroups) {
            selectedOptions.add(group.selected);
        }
        if (duplex) {
            OptionHelper.markCollated(selectedOptions, true);
        }
        Object resolvedExtra = currentExtra;
        if (resolvedExtra != null) {
            JobHelper.attach(selectedOptions, resolvedExtra);
        }
        // Remembers driver options that differ from the document's defaults
        Map changedOptions = new HashMap();
        // Compares with the values recorded in applyPrintTask and stores the differences in the
        // key;value format that applyPrintTask reads next time. An empty string is stored when
        // nothing changed.
        for (DriverCatalog.DriverOption option : (List<DriverCatalog.DriverOption>) printTask.getOptions()) {
            if (option.isChangeable() && !option.getValue().equals(pageOptionValues.get(option.getKey()))) {
                changedOptions.put(option.getKey(), option.getValue());
            }
        }
        List changedValues = new ArrayList();
        for (Map.Entry entry : (Set<Map.Entry>) changedOptions.entrySet()) {
            changedValues.add((String) entry.getKey() + ";" + (String) entry.getValue());
        }
        String changedPages = TextUtils.join(";", changedValues);
        // Receipt tasks skip this, matching applyPrintTask, which never reads their entry.
        if (!(printTask instanceof ReceiptRenderer)) {
            PreferenceManager.getDefaultSharedPreferences(this).edit().putString(printTask.getId() + ".changed", changedPages).apply();
        }
        currentPrinter.print(this, "app", renderer, selectedOptions, copies, keepCopies, extra, callback,
                (pageNumber, totalPages, result, pagesPrinted) -> onPrintProgressOrResult(pageNumber, totalPages, result, pagesPrinted));
    }

    private void ensureTransportReady(PreviewRenderer renderer, int copies, boolean keepCopies, Object extra, analytics.Analytics.Options.Summary callback) {
        // Kind 1 needs an enabled Bluetooth adapter. Kinds 0 and 3 go through the network check
        // below, and every other kind prints right away.
        int kind = currentPrinter.kind;
        if (kind != 0) {
            if (kind == 1) {
                BluetoothManager bluetoothManager = (BluetoothManager) getSystemService("bluetooth");
                BluetoothAdapter adapter = bluetoothManager != null ? bluetoothManager.getAdapter() : null;
                if (adapter != null && adapter.isEnabled()) {
                    startPrintJob(renderer, copies, keepCopies, extra, callback, false);
                    return;
                }
                new AlertDialogBuilder(this).setMessage(stringIds.bluetoothDisabled).setPositiveButton(stringIds.ok, null).show();
                return;
            }
            if (kind != 3) {
                startPrintJob(renderer, copies, keepCopies, extra, callback, false);
                return;
            }
        }
        // Network printers: warn about or stop on an unsuitable connection
        if (!UriResolver.isWifiConnected(this) && !UriResolver.isEthernetConnected(this) && ((App) getApplication()).getAppSettings().isNetworkCheckEnabled()
                && (!UriResolver.isMobileConnected(this) || ((App) getApplication()).getAppSettings().isMobileNetworkCheckEnabled())) {
            // Reached when neither Wi-Fi nor Ethernet is up and the network check applies: always
            // without a mobile network, and with one only if that check is on. With mobile data
            // available the user is warned unless they opted out; with no network the print stops.
            if (UriResolver.isMobileConnected(this) && UriResolver.isNetworkAvailable(this)) {
                if (((App) getApplication()).getRenderEngineSelector().isShowEnableWifiWithEthernet()) {
                    View confirmView = View.inflate(this, layoutIds.networkWarningDialog, null);
                    ((CheckBox) confirmView.findViewById(viewIds.dontShowAgainCheckBox)).setOnCheckedChangeListener((buttonView, isChecked) -> onConfirmDialogChanged(buttonView, isChecked));
                    new AlertDialogBuilder(this).setView(confirmView)
                            .setMessage(currentPrinter.kind == 3 ? stringIds.remoteNetworkWarning : stringIds.localNetworkWarning)
                            .setPositiveButton(stringIds.proceed, (dialog, which) -> retryStartPrintJob(renderer, copies, keepCopies, extra, callback, dialog, which))
                            .setNegativeButton(stringIds.cancel, null).show();
                    return;
                }
                startPrintJob(renderer, copies, keepCopies, extra, callback, false);
                return;
            }
            new AlertDialogBuilder(this).setMessage(currentPrinter.kind == 3 ? stringIds.remoteNetworkUnavailable : stringIds.localNetworkUnavailable)
                    .setPositiveButton(stringIds.ok, null).show();
            return;
        }
        startPrintJob(renderer, copies, keepCopies, extra, callback, false);
    }

    /**
     * Ticking "don't show again" turns the mobile network warning off for later prints.
     */
    private void onConfirmDialogChanged(CompoundButton buttonView, boolean isChecked) {
        ((App) getApplication()).getRenderEngineSelector().setShowEnableWifiWithEthernet(!isChecked);
    }

    private void retryStartPrintJob(PreviewRenderer renderer, int copies, boolean keepCopies, Object extra, analytics.Analytics.Options.Summary callback, DialogInterface dialog, int which) {
        startPrintJob(renderer, copies, keepCopies, extra, callback, false);
    }

    private void retryPrint(String driverKey, PreviewRenderer renderer, int copies, boolean keepCopies, Object extra, analytics.Analytics.Options.Summary callback, DialogInterface dialog, int which) {
        submitPrintJob(driverKey, renderer, copies, keepCopies, extra, callback);
    }

    /**
     * Prefills the job name and the last user name, and shows the PIN text unmasked.
     */
    private void showSecurePrintDialog(PreviewRenderer renderer, int copies, boolean keepCopies, analytics.Analytics.Options.Summary callback) {
        View dialogView = getLayoutInflater().inflate(layoutIds.securePrintDialog, null);
        EditText jobNameInput = (EditText) dialogView.findViewById(viewIds.secureJobNameInput);
        jobNameInput.setText(documentName);
        EditText usernameInput = (EditText) dialogView.findViewById(viewIds.secureUserInput);
        usernameInput.setText(PreferenceManager.getDefaultSharedPreferences(this).getString("secure_print_user", null));
        EditText pinInput = (EditText) dialogView.findViewById(viewIds.securePinInput);
        pinInput.setTransformationMethod(null);

        androidx.appcompat.app.AlertDialog dialog = new AlertDialogBuilder(this)
                .setTitle(stringIds.securePrint)
                .setView(dialogView)
                .setPositiveButton(stringIds.ok, (clickedDialog, which) -> onSecurePrintCredentials(jobNameInput, usernameInput, pinInput, renderer, copies, keepCopies, callback, clickedDialog, which))
                .setNegativeButton(stringIds.cancel, null)
                .show();

        // The OK button stays disabled until every field is filled in
        TextWatcher watcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(jobNameInput.getText().length() != 0 && usernameInput.getText().length() != 0 && pinInput.getText().length() != 0);
            }
        };
        // One watcher serves all three fields, because it reads every field again on each change.
        jobNameInput.addTextChangedListener(watcher);
        usernameInput.addTextChangedListener(watcher);
        pinInput.addTextChangedListener(watcher);
        // Runs once with null to disable OK before anything is typed. afterTextChanged ignores its
        // argument.
        watcher.afterTextChanged(null);
    }

    private void onSecurePrintCredentials(EditText jobNameInput, EditText usernameInput, EditText pinInput, PreviewRenderer renderer, int copies, boolean keepCopies, analytics.Analytics.Options.Summary callback, DialogInterface dialog, int which) {
        // Saves the user name for next time, then prints with the credentials as the extra value,
        // which skips this dialog on re-entry.
        JobSettings.Credentials credentials = new JobSettings.Credentials(jobNameInput.getText().toString(), usernameInput.getText().toString(), pinInput.getText().toString());
        PreferenceManager.getDefaultSharedPreferences(this).edit().putString("secure_print_user", credentials.user).apply();
        startPrintJob(renderer, copies, keepCopies, credentials, callback, false);
    }

    /**
     * Runs when the user cancels the print progress dialog.
     */
    private void setPrinting() {
        printing = true;
    }

    private String getPageRangeText() {
        return formatPageRange(selectedPages);
    }

    /**
     * Public entry for loaded option lists. Each list item is a pair of choices and current value,
     * and the work moves to the main thread.
     */
    public static void postPreviewResultFrom(PrintPreviewActivity printPreviewActivity, String pendingRequestId, boolean isOption, List printValues) {
        printPreviewActivity.postPreviewResult(pendingRequestId, isOption, printValues);
    }

    private void postPreviewResult(String pendingRequestId, boolean isOption, List printValues) {
        uiHandler.post(() -> showPreviewPages(pendingRequestId, printValues, isOption));
    }

    /**
     * Drops results once the screen is closing. When the flag is true and groups exist, each new
     * group takes the choice whose name equals the current selection of the same class.
     */
    private void showPreviewPages(String pendingRequestId, List printValues, boolean reverseFlagI) {
        dismissProgress(pendingRequestId);
        if (isFinishing() || isDestroyed()) {
            return;
        }

        // Keeps the user's current choices when the option lists are reloaded
        List normalizedOptions = new ArrayList();
        for (kotlin.Pair pair : (List<kotlin.Pair>) printValues) {
            AttributeOption.OptionValue value = (AttributeOption.OptionValue) pair.getSecond();
            List choices = (List) pair.getFirst();
            if (reverseFlagI && optionGroups != null) {
                for (OptionGroup group : (List<OptionGroup>) optionGroups) {
                    // Matching uses the exact class and the name, and with duplicate names the
                    // last match wins.
                    if (group.selected.getClass() == value.getClass()) {
                        for (AttributeOption.OptionValue choice : (List<AttributeOption.OptionValue>) choices) {
                            if (choice.name.equals(group.selected.name)) {
                                value = choice;
                            }
                        }
                    }
                }
            }
            normalizedOptions.add(new OptionGroup(value, choices));
        }

        optionGroups = normalizedOptions;
        // duplex and the extra value are derived from the fresh lists before refreshOptions
        // re-measures.
        duplex = OptionHelper.searchJob(printValues);
        currentExtra = JobHelper.find(printValues);
        refreshOptions();
    }
}
