/*
 * Prints pages through the engine to a DesktopServerStandIn serving PRINTERS as its printer list,
 * and checks the job and the page uploads it records. savedPrinter starts the server, registers
 * its host with PrintService2, lists its printers and rebuilds one as the printer screen would
 * save it, making a kind 5 printer. connect and print then drive the engine and wait on futures
 * for the statuses. forgetHost removes the registered host after each test.
 */
package app.support;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;

import app.core.Printer;
import app.diagnostics.AppLog;
import app.diagnostics.PrintOptionLabels;
import app.printing.PreviewRenderer;
import app.printing.PrintStatus;
import app.printing.PrinterManager;

import com.torrofen.printhand.App;
import com.torrofen.printhand.ui.ActivityPrinter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import options.AttributeOption;
import options.MediaList;
import options.TrayList;
import stubs.DesktopServerStandIn;
import util.LabelPair;

/** Printing to a printer shared by the desktop print server, through the app's engine. */
@RunWith(RobolectricTestRunner.class)
public class DesktopServerPrintingTest {
    /**
     * The list holds one printer, p-7, with bin 15 and paper format 9 as defaults. Sizes are in
     * tenths of a millimetre, so 2100 by 2970 is 210 by 297 mm. The paper test edits this text by
     * exact substrings, so those substrings must stay as they are.
     */
    private static final String PRINTERS = "<?xml version=\"1.0\" encoding=\"utf-8\"?><data><printers><printer>"
            + "<title>Office</title><public-id>p-7</public-id><details>"
            + "<capabilities stripes=\"false\" color=\"1\" duplex=\"1\"/>"
            + "<bins default=\"15\"><bin bin=\"15\" name=\"Auto\"/></bins>"
            + "<paper-formats default=\"9\"><paper-format format=\"9\" name=\"A4\" width=\"2100\" height=\"2970\"/></paper-formats>"
            + "</details></printer></printers></data>";

    @After
    public void forgetHost() {
        // The host was put in under the service name Desk, so removing Desk leaves the next test
        // without it.
        PrintService2.removeService("Desk");
    }

    @Test
    public void desktopServer_twoPagesGoAsOneJobWithTwoUploads() throws Exception {
        try (DesktopServerStandIn server = new DesktopServerStandIn(PRINTERS)) {
            Printer printer = savedPrinter(server, "p-7");
            assertTrue(connect(printer).succeeded);

            PrintStatus status = print(printer, 2);

            assertTrue(status.message, status.succeeded);
            // Two pages still make one job on the server, with one upload per page.
            assertEquals(1, server.jobs().size());
            String job = server.jobs().get(0);
            // The job names the printer by its public id and uses the list's default paper 9 and
            // bin 15, since print keeps the options as loaded.
            assertTrue(job, job.contains("<printer>p-7</printer><paper-format>9</paper-format>"));
            assertTrue(job, job.contains("<bin>15</bin>"));
            // Color and duplex are sent as 0, even though the capabilities allow both.
            assertTrue(job, job.contains("<copies>1</copies><collate>0</collate><color>0</color><duplex>0</duplex>"));
            List<DesktopServerStandIn.Upload> uploads = server.uploads();
            assertEquals(2, uploads.size());
            // Uploads carry the server's job id, 1 for the first job, and the page as
            // number/total.
            assertEquals("1", uploads.get(0).job);
            assertEquals("1/2", uploads.get(0).page);
            assertEquals("2/2", uploads.get(1).page);
            // each upload is the page as a JPEG
            assertEquals((byte) 0xFF, uploads.get(1).data[0]);
            assertEquals((byte) 0xD8, uploads.get(1).data[1]);
        }
    }

    @Test
    public void desktopServer_printerNoLongerSharedGivesCode10() throws Exception {
        try (DesktopServerStandIn server = new DesktopServerStandIn(PRINTERS)) {
            // p-8 is not in the server's list. Connecting therefore answers code 10 and leaves the
            // printer without a transport.
            Printer printer = savedPrinter(server, "p-8");

            PrintStatus status = connect(printer);

            assertEquals(10, status.code);
            assertNull(printer.getTransport());
        }
    }

    /** A paper with a printable area keeps the margins the area leaves; the tray row reads as the preview shows it. */
    @Test
    public void desktopServer_paperAreaGivesMarginsAndTrayRowShowsTitleAndName() throws Exception {
        // Worked: area-x 50 and area-width 2000 leave 2100 − 50 − 2000 = 50 on the right, and
        // area-y 60 and area-height 2850 leave 2970 − 60 − 2850 = 60 at the bottom. In tenths of a
        // millimetre that is 5 mm and 6 mm.
        String printers = PRINTERS.replace("name=\"Auto\"", "name=\"Manual feed\"").replace("height=\"2970\"/>",
                "height=\"2970\" area-x=\"50\" area-y=\"60\" area-width=\"2000\" area-height=\"2850\"/>");
        try (DesktopServerStandIn server = new DesktopServerStandIn(printers)) {
            Printer printer = savedPrinter(server, "p-7");
            assertTrue(connect(printer).succeeded);

            List<AttributeOption.OptionValue> options = selectedOptions(printer);

            // 5 mm left and right, 6 mm top and bottom, in points
            MediaList.MediaSize a4 = find(options, MediaList.MediaSize.class);
            // 5 mm is 5 / 25.4 × 72 ≈ 14.17 points, and 6 mm is ≈ 17.01. Both sides are 5 mm, yet
            // the expected values are 14 on the left and 15 on the right, and the assertion pins
            // exactly these.
            assertEquals(Arrays.asList(14, 17, 15, 17), Arrays.asList(a4.leftMargin, a4.topMargin, a4.rightMargin, a4.bottomMargin));
            TrayList.TrayOption tray = find(options, TrayList.TrayOption.class);
            Context app = RuntimeEnvironment.getApplication();
            // The tray row joins the option's summary title and the bin name taken from the edited
            // list.
            assertEquals("Paper source: Manual feed", PrintOptionLabels.summaryFor(tray, app) + ": " + PrintOptionLabels.optionLabel(tray, app));
        }
    }

    /** The printer's options as loaded, each with its selected value. */
    public static List<AttributeOption.OptionValue> selectedOptions(Printer printer) throws Exception {
        // loadOptions calls back with the loaded pairs. Only the first completion counts, and get
        // fails if no callback comes within 30 s.
        CompletableFuture<List<AttributeOption.OptionValue>> selected = new CompletableFuture<>();
        printer.loadOptions(RuntimeEnvironment.getApplication(), loaded -> {
            List<AttributeOption.OptionValue> values = new ArrayList<>();
            // second() of each pair is its selected value.
            for (LabelPair<List<AttributeOption.OptionValue>, AttributeOption.OptionValue> pair : loaded) values.add(pair.second());
            selected.complete(values);
        });
        return selected.get(30, TimeUnit.SECONDS);
    }

    public static <T> T find(List<AttributeOption.OptionValue> options, Class<T> type) {
        for (AttributeOption.OptionValue value : options) {
            // Returns the first option of that type; any later ones are ignored.
            if (type.isInstance(value)) return type.cast(value);
        }
        // Throws an AssertionError, so a missing option fails the test the way an assertion would.
        throw new AssertionError("no " + type.getSimpleName());
    }

    /**
     * A printer of the server as the printer screen builds it from the server's list (kind 5), with
     * the server's host known as the host search leaves it. id names the printer to save.
     */
    private static Printer savedPrinter(DesktopServerStandIn server, String id) throws Exception {
        // The server starts first because the host needs its port.
        int port = server.start(0);
        PrintService2.ServiceHost host = new PrintService2.ServiceHost("desk", "Desk", "127.0.0.1", port, false);
        // The host is registered under its service name, the way a host search would leave it;
        // forgetHost removes it.
        PrintService2.INSTANCE.getServices().put(host.getServiceName(), host);
        // The first listed printer, p-7, supplies the title, bins and papers. The saved printer
        // takes the id passed in, so p-8 yields a printer the server does not list.
        PrintService2.PrinterInfo2 listed = PrintService2.listPrintersBlocking(host).get(0);
        PrinterManager engine = ((App) RuntimeEnvironment.getApplication()).getDocumentEngine();
        PrintService2.PrinterInfo2 saved = new PrintService2.PrinterInfo2(host, id, listed.getTitle(), false, false,
                false, listed.getBins(), "", listed.getPaperFormats(), "");
        return ActivityPrinter.buildRemoteJob(engine, saved);
    }

    public static PrintStatus connect(Printer printer) throws Exception {
        CompletableFuture<PrintStatus> connected = new CompletableFuture<>();
        ((App) RuntimeEnvironment.getApplication()).getDocumentEngine().connectPrinter(printer, connected::complete);
        // Waits at most 30 s for connectPrinter's callback.
        return connected.get(30, TimeUnit.SECONDS);
    }

    /** Prints that many white pages with the printer's default options, as the options screen does. */
    public static PrintStatus print(Printer printer, int pages) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        CompletableFuture<PrintStatus> result = new CompletableFuture<>();
        printer.loadOptions(app, loaded -> {
            List selected = new ArrayList();
            for (LabelPair pair : (List<LabelPair>) (List) loaded) selected.add(pair.second());
            printer.print(app, "test", whitePages(pages), selected, 1, false, null,
                    Printer.buildOptionsSummary(1, false, 0, false, 0, false, 0), (page, progress, status, sent) -> {
                        // Only a call carrying a status completes the future; progress calls pass
                        // null.
                        if (status != null) result.complete(status);
                        return false;
                    });
        });
        return result.get(60, TimeUnit.SECONDS);
    }

    /** A document of count white pages of the paper chosen. */
    static PreviewRenderer whitePages(int count) {
        return new PreviewRenderer() {
            @Override
            public void render(options.MediaList.MediaSize media, options.ResolutionList.Resolution resolution,
                               TileRequest request) {
                // Each tile is a bitmap of right − left by bottom − top pixels, erased to white.
                // For example, the rectangle 0, 0, 100, 50 gives 100 × 50.
                request.requestTile(count, count, media.height, (page, callback) -> callback.onPage(true,
                        (left, top, right, bottom) -> {
                            Bitmap bitmap = Bitmap.createBitmap(right - left, bottom - top, Bitmap.Config.ARGB_8888);
                            bitmap.eraseColor(Color.WHITE);
                            return bitmap;
                        }));
            }

            @Override
            public AppLog.Trace.Snapshot getRenderer() {
                return () -> "test";
            }
        };
    }
}
