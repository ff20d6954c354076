package app.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.preference.PreferenceManager;

import app.printing.EngineTestSupport;
import app.diagnostics.AppLog;
import app.printing.PreviewRenderer;
import app.printing.PrintStatus;

import com.torrofen.printhand.App;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import options.AttributeOption;
import options.MediaList;
import options.ResolutionList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.PrinterStandIn;
import util.LabelPair;

/**
 * The rules of Printer.print: software copies and collation, the duplex pad page, bands
 * and the out-of-memory halving, and the PrintStatus a job ends with. A printer made by the
 * engine for a raw URI prints to the printer stand-in; the pages are read back from its bytes.
 */
@RunWith(RobolectricTestRunner.class)
public class PrintJobRulesTest {
    private final App app = (App) RuntimeEnvironment.getApplication();
    private final PrinterStandIn standIn = new PrinterStandIn();
    private int port;

    @Before
    public void start() throws Exception {
        port = standIn.startRaw(0);
    }

    @After
    public void stop() throws Exception {
        standIn.close();
    }

    @Test
    public void copies_softwareCopiesRepeatTheDocumentOrEachPage() throws Exception {
        Printer printer = rawPrinter(null);
        assertEquals("RGBRGB", colours(print(printer, new Pages(3), choose(printer, "fast"), 2, true, 1)));
        assertEquals("RRGGBB", colours(print(printer, new Pages(3), choose(printer, "fast"), 2, false, 2)));
    }

    @Test
    public void duplex_oddDocumentGetsBlankBackBetweenCopiesOnly() throws Exception {
        // Back sides are sent turned over; their colour is not read back, only the fronts and the
        // pages asked of the renderer: seven sheet sides from six rendered pages.
        Printer printer = rawPrinter(null);
        // Each name given to choose replaces the default of whichever option offers it. Here one
        // name sets speed and one sets two-sided printing.
        List duplex = choose(printer, "fast", "DuplexNoTumble");
        Pages collated = new Pages(3);
        String sides = colours(print(printer, collated, duplex, 2, true, 1));
        assertEquals("RBRB", fronts(sides));
        // Collated output is R G B, blank, R G B, which is seven sides. The blank lets the second
        // copy start on a new sheet, and none follows the last copy. Fronts are sides 0, 2, 4 and
        // 6: R B R B.
        assertEquals(7, sides.length());
        assertEquals(Arrays.asList(0, 1, 2, 0, 1, 2), collated.asked);

        Pages uncollated = new Pages(3);
        sides = colours(print(printer, uncollated, duplex, 2, false, 2));
        assertEquals("RRBB", fronts(sides));
        // Uncollated output sends the sheet of pages 0 and 1 twice (R G R G), then page 2 twice
        // with a blank back between (B W B). That is seven sides again, with fronts R R B B.
        assertEquals(7, sides.length());
        assertEquals(Arrays.asList(0, 1, 0, 1, 2, 2), uncollated.asked);

        // a single page is never padded
        assertEquals("RR", colours(print(printer, new Pages(1), duplex, 2, true, 3)));
    }

    @Test
    public void bands_smallBandsAndHalvingAfterOutOfMemory() throws Exception {
        // Small bands: a 4x12in receipt page (2369 rows) is asked for in bands of 1024 rows.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("small_bands", true).commit();
        // The esc_bitmap driver asks for the page in bands, and small_bands caps each band: 1024 +
        // 1024 + 321 = 2369 rows.
        Printer receipt = rawPrinter("esc_bitmap");
        Pages tall = new Pages(1);
        print(receipt, tall, choose(receipt, "4x12in"), 1, false, 1);
        assertEquals(Arrays.asList(1024, 1024, 321), tall.bands);
        // Reset so the later prints in this test use the default band size.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("small_bands", false).commit();

        // Out of memory above 200 rows: the 745-row page is halved to bands of 186 rows, which the
        // driver sends as stripes of 128 and 58 rows.
        Pages scarce = new Pages(1);
        // Any band taller than 200 rows now throws OutOfMemoryError inside the renderer.
        scarce.memoryRows = 200;
        Result halved = print(receipt, scarce, choose(receipt, "3x4in"), 1, false, 2);
        assertTrue(halved.status.succeeded);
        // Four bands of 186 rows give 4 x (128 + 58) = 744 rows. Row 745 goes out as a final
        // one-row stripe, and the job still succeeds.
        assertEquals(Arrays.asList(128, 58, 128, 58, 128, 58, 128, 58, 1), stripes(halved.data));

        // A driver that takes whole pages cannot halve: the job fails as out of memory.
        Pages whole = new Pages(1);
        whole.memoryRows = 200;
        Printer page = rawPrinter(null);
        Result failed = print(page, whole, choose(page, "fast"), 1, false, 3);
        assertTrue(failed.status.isFailed);
        assertEquals(11, failed.status.code);
        assertEquals(0, failed.sent);
    }

    @Test
    public void status_successCountsPagesCancelStopsTheRest() throws Exception {
        Printer printer = rawPrinter(null);
        Result ok = print(printer, new Pages(2), choose(printer, "fast"), 1, false, 1);
        assertTrue(ok.status.succeeded);
        assertEquals(2, ok.sent);

        Pages pages = new Pages(3);
        // The callback raises the cancel flag once it is told about page 1. Only the first, red
        // page is sent and the status reports a cancel.
        pages.cancelAt = 1;
        Result cancelled = print(printer, pages, choose(printer, "fast"), 1, false, 2);
        assertTrue(cancelled.status.isCancelled);
        assertEquals(1, cancelled.sent);
        assertEquals("R", colours(cancelled));
    }

    /** A printer of kind 6 with a raw URI to the stand-in, as saved with the given driver (null: none). */
    private Printer rawPrinter(String driver) {
        return EngineTestSupport.networkPrinter("RAW", "raw://127.0.0.1:" + port, driver);
    }

    /** The printer's options with each default replaced by the value of one of these names. */
    private static List choose(Printer printer, String... names) throws Exception {
        // loadOptions answers through a callback, and the future blocks the test until it runs,
        // for at most 10 seconds.
        CompletableFuture<List> chosen = new CompletableFuture<>();
        printer.loadOptions(RuntimeEnvironment.getApplication(), pairs -> {
            List selected = new ArrayList();
            for (LabelPair<List<AttributeOption.OptionValue>, AttributeOption.OptionValue> pair : pairs) {
                AttributeOption.OptionValue value = pair.second();
                for (AttributeOption.OptionValue candidate : pair.first()) {
                    // When several candidates match, the last one in the option's list wins. With
                    // no match the option keeps its default.
                    if (Arrays.asList(names).contains(candidate.name)) value = candidate;
                }
                selected.add(value);
            }
            chosen.complete(selected);
        });
        return chosen.get(10, TimeUnit.SECONDS);
    }

    private static class Result {
        PrintStatus status;
        int sent;
        byte[] data;
    }

    /** Prints and waits for the result; jobs is how many jobs the stand-in then holds. */
    private Result print(Printer printer, Pages pages, List options, int copies, boolean collate, int jobs)
            throws Exception {
        Result result = new Result();
        CompletableFuture<Result> done = new CompletableFuture<>();
        // Held in an array so the lambda can set it. Once it is true, every later callback returns
        // true, which asks print to cancel.
        boolean[] cancelled = { false };
        printer.print(app, "test", pages, options, copies, collate, null,
                Printer.buildOptionsSummary(copies, collate, 0, false, 0, false, pages.count),
                (page, progress, status, sent) -> {
                    if (page != null && page == pages.cancelAt) cancelled[0] = true;
                    // The first callback that carries a status completes the future and keeps its
                    // sent count.
                    if (status != null) {
                        result.status = status;
                        result.sent = sent;
                        done.complete(result);
                    }
                    return cancelled[0];
                });
        done.get(60, TimeUnit.SECONDS);
        List<PrinterStandIn.Job> received = standIn.awaitJobs(jobs, 10_000);
        assertEquals(jobs, received.size());
        if (jobs > 0) result.data = received.get(jobs - 1).data;
        return result;
    }

    /** Pages of one colour each (red, green, blue, ...), cut in the bands the printer asks for. */
    private static class Pages implements PreviewRenderer {
        final int count;
        final List<Integer> bands = new ArrayList<>();
        final List<Integer> asked = new ArrayList<>();
        /**
         * Bands taller than this throw OutOfMemoryError. The default never does.
         */
        int memoryRows = Integer.MAX_VALUE;
        /**
         * Page index at which the print callback asks to cancel. The value -1 never matches.
         */
        int cancelAt = -1;

        Pages(int count) {
            this.count = count;
        }

        @Override
        public void render(MediaList.MediaSize mediaSize, ResolutionList.Resolution resolution, TileRequest request) {
            request.requestTile(count, count, mediaSize.height, (page, callback) -> {
                // Records every page index requested, so duplex and collation order can be
                // checked.
                asked.add(page);
                callback.onPage(true, (left, top, right, bottom) -> {
                    // Throwing here mimics the renderer running out of memory for a band of this
                    // height.
                    if (bottom - top > memoryRows) throw new OutOfMemoryError();
                    bands.add(bottom - top);
                    Bitmap band = Bitmap.createBitmap(right - left, bottom - top, Bitmap.Config.ARGB_8888);
                    // Page 0 is red, 1 green, 2 blue, then the colours repeat, so colours can tell
                    // pages apart.
                    band.eraseColor(new int[] {Color.RED, Color.GREEN, Color.BLUE}[page % 3]);
                    return band;
                });
            });
        }

        @Override
        public AppLog.Trace.Snapshot getRenderer() {
            return () -> "test";
        }
    }

    /** The colour of each JPEG page in the job: R, G, B or W (blank). */
    private static String colours(Result result) {
        byte[] d = result.data;
        StringBuilder pages = new StringBuilder();
        // Scans for a JPEG start-of-image marker, then forward to the next end-of-image marker,
        // decodes that span and reads its centre pixel. Moving i to the end keeps the same image
        // from being scanned twice.
        for (int i = 0; i + 2 < d.length; i++) {
            if ((d[i] & 0xFF) == 0xFF && (d[i + 1] & 0xFF) == 0xD8 && (d[i + 2] & 0xFF) == 0xFF) {
                int end = i + 2;
                while (!((d[end] & 0xFF) == 0xFF && (d[end + 1] & 0xFF) == 0xD9)) end++;
                Bitmap page = BitmapFactory.decodeByteArray(d, i, end + 2 - i);
                int c = page.getPixel(page.getWidth() / 2, page.getHeight() / 2);
                // High red together with high green reads as white, the blank pad side.
                pages.append(Color.red(c) > 200 ? (Color.green(c) > 200 ? 'W' : 'R') : Color.green(c) > 200 ? 'G' : 'B');
                i = end;
            }
        }
        return pages.toString();
    }

    /** The front sides of a duplex job: every other page from the first. */
    private static String fronts(String sides) {
        StringBuilder fronts = new StringBuilder();
        for (int i = 0; i < sides.length(); i += 2) fronts.append(sides.charAt(i));
        return fronts.toString();
    }

    /** The row counts of the ESC/POS bitmap stripes (ESC X 4 bytes-per-row rows, then the rows). */
    private static List<Integer> stripes(byte[] d) {
        List<Integer> rows = new ArrayList<>();
        int i = 0;
        while (i + 4 < d.length) {
            // The header carries bytes per row at i+3 and rows at i+4. Skipping 5 + bytes x rows
            // steps over the image data, so bytes inside it are never taken for a header.
            if (d[i] == 0x1B && d[i + 1] == 0x58 && d[i + 2] == 0x34) {
                rows.add(d[i + 4] & 0xFF);
                i += 5 + (d[i + 3] & 0xFF) * (d[i + 4] & 0xFF);
            } else {
                i++;
            }
        }
        return rows;
    }
}
