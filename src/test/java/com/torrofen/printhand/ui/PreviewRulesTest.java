/*
 * Checks the page rules of a print on ActivityPreviewTest by swapping in Pages, a DriverCatalog
 * that records every page it is asked to draw. open waits for the screen's own one-page document,
 * replaces it with setPrintTask, and waits until the new count shows. printed presses Print and,
 * if the print-to-file printer left a pendingJob, renders that job sheet by sheet and collects the
 * pages drawn for each sheet in order. The private dialog methods of PrintPreviewActivity are
 * reached by reflection. The main looper is idled after every click or call, because dialogs and
 * their results are posted to it.
 */
package com.torrofen.printhand.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import app.printing.EngineTestSupport;
import app.core.Printer;
import app.diagnostics.AppLog;
import app.print.layout.DriverCatalog;
import app.printing.PrintStatus;
import app.printing.PrinterManager;

import com.torrofen.printhand.App;
import com.torrofen.printhand.PurchaseActivity;

import common.viewIds;

import java.lang.reflect.Method;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import options.MediaList;
import options.ResolutionList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.PrinterStandIn;

/**
 * The rules a print from the preview rests on, on the preview screen itself
 * (ActivityPreviewTest with a document of numbered pages in place of the test page): the page
 * range, parity and reverse order chosen in the page dialog, pages per sheet, the licence gate
 * for a free user, and the error of a printer that cannot be reached. The print-to-file printer
 * (kind 11) prints for a free user and keeps the job it would export; its pages are read back
 * from that job.
 */
@RunWith(RobolectricTestRunner.class)
public class PreviewRulesTest {
    private final App app = (App) RuntimeEnvironment.getApplication();

    @Test
    public void pageRange_typedRangeParityAndReverseChooseThePagesPrinted() throws Exception {
        // Six pages. printed reports them as zero-based indexes 0 to 5.
        Pages document = new Pages(6);
        ActivityPreviewTest preview = open(fileExportPrinter(), document);

        // An invalid range is refused with a message and changes nothing.
        AlertDialog dialog = pageDialog(preview);
        ((RadioButton) dialog.findViewById(viewIds.pageRangeRadio)).setChecked(true);
        ((EditText) dialog.findViewById(viewIds.pageRangeInput)).setText("3-3");
        // A one-page span such as "3-3" counts as invalid here.
        ok(dialog);
        assertEquals(preview.getString(common.stringIds.invalidPageRange), ShadowToast.getTextOfLatestToast());
        // All six pages still print, so the refused range left the earlier choice unchanged.
        assertEquals(List.of(0, 1, 2, 3, 4, 5), printed(preview, document));

        // "5,1-3,9" is read as pages 1-3 and 5; odd pages of those, in reverse: 5, 3, 1.
        dialog = pageDialog(preview);
        ((RadioButton) dialog.findViewById(viewIds.pageRangeRadio)).setChecked(true);
        ((EditText) dialog.findViewById(viewIds.pageRangeInput)).setText("5,1-3,9");
        ((Spinner) dialog.findViewById(viewIds.paritySpinner)).setSelection(1);
        ((CheckBox) dialog.findViewById(viewIds.reverseCheckBox)).setChecked(true);
        ok(dialog);
        // The list holds zero-based indexes, so 4, 2, 0 are pages 5, 3, 1.
        assertEquals(List.of(4, 2, 0), printed(preview, document));

        // The range is kept normalized: the dialog opens again with "1-3,5"; even pages of it.
        dialog = pageDialog(preview);
        assertEquals("1-3,5", ((EditText) dialog.findViewById(viewIds.pageRangeInput)).getText().toString());
        ((Spinner) dialog.findViewById(viewIds.paritySpinner)).setSelection(2);
        ((CheckBox) dialog.findViewById(viewIds.reverseCheckBox)).setChecked(false);
        // Parity choice 2 keeps even pages. Of pages 1, 2, 3 and 5 only page 2 is left, which is
        // index 1; with reverse off the order is unchanged.
        ok(dialog);
        assertEquals(List.of(1), printed(preview, document));
    }

    @Test
    public void pagesPerSheet_sheetsCountedAndPrintedWithTheirPages() throws Exception {
        Pages document = new Pages(10);
        ActivityPreviewTest preview = open(fileExportPrinter(), document);
        // All ten pages are counted before any pages-per-sheet choice is made.
        assertEquals(10, pageCount(preview));

        // 4 per sheet (the third choice): 10 pages on 3 sheets, the last with pages 9 and 10.
        call(preview, "showPagesPerSheetDialog");
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // performItemClick(2) taps the third item of the dialog's list as a user would.
        shadowOf(dialog.getListView()).performItemClick(2);
        // The expected text is built from the app's own format string with 10 pages and 3 sheets:
        // 10 pages at 4 per sheet round up to 3. This keeps the check independent of the wording.
        String sheets = preview.getString(common.stringIds.sheetsAndPagesCount, 10, 3);
        // The count text is updated later than the click, so the test waits for it.
        waitFor(() -> sheets.equals(pageCountText(preview)));
        // Each sheet asks Pages for its own pages, so the concatenation over the three sheets is 0
        // to 9, with none missing or repeated.
        assertEquals(List.of(0, 1, 2, 3, 4, 5, 6, 7, 8, 9), printed(preview, document));
    }

    @Test
    public void licenceGate_freeUserIsSentToPurchaseAndNothingPrints() throws Exception {
        try (PrinterStandIn standIn = new PrinterStandIn()) {
            int port = standIn.startRaw(0);
            // A kind 6 raw printer, unlike the kind 11 printer the other tests use, is behind the
            // licence gate for a free user.
            ActivityPreviewTest preview = open(rawPrinter("127.0.0.1:" + port), new Pages(2));
            click(preview);
            // peek leaves the intent in place for the read below.
            waitFor(() -> shadowOf(preview).peekNextStartedActivity() != null);
            Intent next = shadowOf(preview).getNextStartedActivity();
            assertEquals(PurchaseActivity.class.getName(), next.getComponent().getClassName());
            // Waits up to a second and expects no job at all.
            assertEquals(0, standIn.awaitJobs(1, 1_000).size());
        }
    }

    @Test
    public void unreachablePrinter_printFailsWithThePrintingError() throws Exception {
        int closed;
        // Binds a free port and closes the socket at once, so the port number is known and nothing
        // listens on it.
        try (ServerSocket socket = new ServerSocket(0)) {
            closed = socket.getLocalPort();
        }
        // The test page prints for a free user; the printer's port no longer answers.
        Printer printer = rawPrinter("127.0.0.1:" + closed);
        // No document is swapped in, so the screen's own test page is what prints.
        ActivityPreviewTest preview = Robolectric.buildActivity(ActivityPreviewTest.class).setup().get();
        waitFor(() -> pageCount(preview) > 0);
        click(preview);
        // Waits until the newest dialog is a showing AlertDialog whose title is the
        // error_title_state_2 string.
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && ((AlertDialog) ShadowDialog.getLatestDialog()).isShowing()
                && titleOf((AlertDialog) ShadowDialog.getLatestDialog()).equals(preview.getString(com.torrofen.printhand.R.string.error_title_state_2)));
        // No activity was started, so the failure came from the printer and not from the licence
        // gate.
        assertNull(shadowOf(preview).getNextStartedActivity());
    }

    /** The preview as its callers start it, with the document in place of the test page. */
    private ActivityPreviewTest open(Printer printer, Pages document) throws Exception {
        ActivityPreviewTest preview = Robolectric.buildActivity(ActivityPreviewTest.class).setup().get();
        // Waits for the screen's own single page first, so the swap below does not race the
        // activity's initial load.
        waitFor(() -> pageCount(preview) == 1);
        preview.setPrintTask(document);
        waitFor(() -> pageCount(preview) == document.count);
        return preview;
    }

    /** Presses print and reads back, in order, the pages of the job kept for export. */
    private List<Integer> printed(ActivityPreviewTest preview, Pages document) throws Exception {
        // Cleared first so that a job left by an earlier print cannot be read back as this print's
        // job.
        preview.pendingJob = null;
        click(preview);
        shadowOf(Looper.getMainLooper()).idle();
        // No job means nothing was printed, which is reported as an empty list.
        if (preview.pendingJob == null) return List.of();
        List<Integer> pages = new ArrayList<>();
        // Renders on letter at 72 dpi, so one sheet is 612 by 792, the size of the bitmap
        // requested for each tile. Per sheet, asked is cleared, the sheet's tile is drawn, and the
        // pages Pages drew in the meantime are appended.
        preview.pendingJob.render(Pages.LETTER, new ResolutionList.Resolution("_", 72, 72), (count, width, height, callback) -> {
            for (int sheet = 0; sheet < count; sheet++) {
                document.asked.clear();
                // Reading asked right after onTile assumes the tile's pages are drawn within that
                // call.
                callback.onTile(sheet, (rotate, source) -> source.createBitmap(0, 0, 612, 792));
                pages.addAll(document.asked);
            }
        });
        return pages;
    }

    private static void click(ActivityPreviewTest preview) {
        // The print button sits inside the portrait panel. Idling lets the work the click posts
        // run.
        preview.findViewById(viewIds.portraitPanel).findViewById(viewIds.printButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static AlertDialog pageDialog(ActivityPreviewTest preview) throws Exception {
        call(preview, "showPageRangeDialog");
        // Another dialog may come up meanwhile; the page dialog is the last one with the range field.
        List<android.app.Dialog> shown = ShadowDialog.getShownDialogs();
        // Scans from newest to oldest and takes the first dialog that has the range radio button.
        for (int i = shown.size() - 1; i >= 0; i--) {
            if (shown.get(i).findViewById(viewIds.pageRangeRadio) != null) return (AlertDialog) shown.get(i);
        }
        throw new AssertionError("no page dialog among " + shown.size() + " dialogs");
    }

    private static void ok(AlertDialog dialog) {
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void call(ActivityPreviewTest preview, String name) throws Exception {
        // Looked up on PrintPreviewActivity, which declares the dialog methods; invoking the
        // method on the preview requires ActivityPreviewTest to be one of its subclasses.
        Method method = PrintPreviewActivity.class.getDeclaredMethod(name);
        // The method is not public, so access must be opened before invoke.
        method.setAccessible(true);
        method.invoke(preview);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String titleOf(AlertDialog dialog) {
        TextView title = dialog.findViewById(androidx.appcompat.R.id.alertTitle);
        // Gives an empty string when the dialog has no title view, so an untitled dialog never
        // matches the error title.
        return title == null ? "" : title.getText().toString();
    }

    /** The page count the preview shows ("Pages: n"), or 0 before the first size pass. */
    private static int pageCount(ActivityPreviewTest preview) {
        String text = pageCountText(preview);
        // Strips every non-digit, so "Pages: 10" gives 10. A text with two numbers would have
        // their digits run together, so this suits single-number texts only.
        return text.isEmpty() ? 0 : Integer.parseInt(text.replaceAll("\\D", ""));
    }

    private static String pageCountText(ActivityPreviewTest preview) {
        return ((TextView) preview.findViewById(viewIds.portraitPanel).findViewById(viewIds.pageCountText)).getText().toString();
    }

    /** The print-to-file printer, connected by the engine and made current. */
    private Printer fileExportPrinter() {
        PrinterManager engine = app.getDocumentEngine();
        // Kind 11 with the id printer_pdf. Per the class notes, it prints for a free user and
        // keeps its job in pendingJob.
        return connect(engine.createPrinter(11, Collections.singleton("printer_pdf"), "File", "", ""));
    }

    /** A printer of kind 6 with a raw URI, connected by the engine and made current. */
    private Printer rawPrinter(String hostPort) {
        Printer printer = EngineTestSupport.networkPrinter("RAW", "raw://" + hostPort, null);
        app.getDocumentEngine().setCurrentPrinter(printer);
        return printer;
    }

    private Printer connect(Printer printer) {
        PrinterManager engine = app.getDocumentEngine();
        PrintStatus[] connected = new PrintStatus[1];
        // The status is read right after this call with no wait, so the callback must run before
        // connectPrinter returns; a null status would throw.
        engine.connectPrinter(printer, status -> connected[0] = status);
        assertTrue(connected[0].succeeded);
        engine.setCurrentPrinter(printer);
        return printer;
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Allows 30 seconds for every condition this class waits on.
        EngineTestSupport.waitFor(30_000, condition);
    }

    /** A document of numbered pages that notes which pages it is asked to draw. */
    private static class Pages extends DriverCatalog {
        /**
         * Letter as 612 by 792, the sheet size that printed renders on.
         */
        static final MediaList.MediaSize LETTER = new MediaList.MediaSize("letter", 612, 792, 0, 0, 0, 0);
        final int count;
        /**
         * Filled by onRender's page callback and cleared by printed before each sheet.
         */
        final List<Integer> asked = new ArrayList<>();

        Pages(int count) {
            super("test");
            this.count = count;
        }

        @Override
        protected void onRender(MediaList.MediaSize paper, ResolutionList.Resolution size, TileRequest request) {
            // Offers count pages at the paper's size. Each page the renderer asks for is recorded
            // before a blank bitmap of the requested rectangle is returned.
            request.requestTile(count, paper.width, paper.height, (page, callback) -> {
                asked.add(page);
                // The bitmap stays blank; only which pages are asked for matters to these tests.
                callback.onPage(false, (left, top, right, bottom) -> Bitmap.createBitmap(right - left, bottom - top, Bitmap.Config.ARGB_8888));
            });
        }

        @Override
        public AppLog.Options.Content getContent() {
            return null;
        }

        @Override
        public List<?> getOptions() {
            return Collections.emptyList();
        }

        @Override
        public String getId() {
            return "pages";
        }

        @Override
        public String getType() {
            return "DEFAULT";
        }
    }
}
