/*
 * Sends the test page from a saved network printer to a PrinterStandIn listening on a local port,
 * then checks the bytes that arrive. For the esc_bitmap driver that means the ESC/POS start and
 * end sequences; for tspl_label it means the label commands and the bitmap length. It also checks
 * the LPD control file and the IPP printer URI. Each test starts one listener, builds a printer
 * with EngineTestSupport.networkPrinter or the printer screen's builders, and prints through
 * printTestPage, which waits for the final PrintStatus. The failure cases check status codes and
 * messages, and the Wi-Fi Direct case goes through the real picker and printer screens.
 */
package app.printing;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.core.Printer;
import app.driver.PrinterUtils;
import app.print.layout.ReceiptRenderer;

import com.torrofen.printhand.App;
import com.torrofen.printhand.R;
import com.torrofen.printhand.WiFiDirectPrinterPickerActivity;
import com.torrofen.printhand.ui.ActivityPrinter;
import com.torrofen.printing.wifidirect.WiFiDirectPrinting;


import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowActivity;

import printer.discovery.PrinterDiscovery;
import stubs.PrinterStandIn;
import stubs.WifiP2pPrinterShadow;
import util.LabelPair;

/**
 * The test page printed from the engine (PrinterManager, Printer, a built-in driver and the network
 * transport of a kind 6 printer) to the printer stand-in over raw, LPD and IPP; then what the engine reports when
 * the printer asks for TLS, refuses the queue or drops the connection.
 */
@RunWith(RobolectricTestRunner.class)
public class NetworkPrintingTest {
    /** ESC @ (reset), ESC L (page mode), ESC W with the print area 576 dots wide: the ESC/POS driver's job start. */
    private static final byte[] ESC_POS_START = {0x1B, 0x40, 0x1B, 0x4C, 0x1B, 0x57, 0, 0, 0, 0, 0x40, 0x02};
    /** Form feed, then ESC J 'P': the ESC/POS driver's job end. */
    private static final byte[] ESC_POS_END = {'\f', 0x1B, 0x4A, 'P'};

    /**
     * JUnit makes a new test instance per test, so each test gets its own listener, and close()
     * shuts whatever that test started.
     */
    private final PrinterStandIn standIn = new PrinterStandIn();

    @After
    public void close() throws Exception {
        standIn.close();
    }

    @Test
    public void networkPrinting_rawJobCarriesEscPosBands() throws Exception {
        // Port 0 lets the system choose a free port, which startRaw returns so it can be put in
        // the printer's URI.
        int port = standIn.startRaw(0);
        PrintStatus status = printTestPage(EngineTestSupport.networkPrinter("RAW", "socket://127.0.0.1:" + port, "esc_bitmap"));
        assertTrue(status.message, status.succeeded);
        // awaitJobs waits up to 5000 ms for one job. If none arrived, get(0) throws and the test
        // fails.
        PrinterStandIn.Job job = standIn.awaitJobs(1, 5000).get(0);
        assertEquals("raw", job.protocol);
        assertEscPosPage(job.data);
    }

    @Test
    public void networkPrinting_lpdJobCarriesControlFileAndTsplDataFile() throws Exception {
        int port = standIn.startLpd(0, "labels");
        PrintStatus status = printTestPage(EngineTestSupport.networkPrinter("LPD", "lpd://127.0.0.1:" + port + "/labels", "tspl_label"));
        assertTrue(status.message, status.succeeded);
        PrinterStandIn.Job job = standIn.awaitJobs(1, 5000).get(0);
        assertEquals("labels", job.queue);
        // The control file is compared whole, so any change to the lines the engine writes for
        // LPD, to their order or to the final newline fails here.
        assertEquals("HANDROID\nPANDROID\nJFROMANDROID\nldfA001ANDROID\nUdfA001ANDROID\nNFROMANDROID\n", job.controlFile);
        // 4x6in labels at 203 dpi: 812 dots wide, 102 bytes a row, then the bitmap and one print
        String data = new String(job.data, StandardCharsets.ISO_8859_1);
        // Worked: 4 in at 203 dpi is 812 dots, and 812 / 8 = 101.5 rounds up to 102 bytes a row.
        // On failure the first 60 characters of the job appear in the message.
        assertTrue(data.substring(0, 60), data.startsWith("I8,A\r\nq812\r\nOD\r\nJF\r\nWN\r\nZT\r\nN\r\nGW0,0,102,"));
        assertTrue(data.endsWith("\r\nP1\r\n"));
    }

    @Test
    public void networkPrinting_tsplGraphicHoldsTheRowsItsHeaderDeclares() throws Exception {
        int port = standIn.startRaw(0);
        PrintStatus status = printTestPage(EngineTestSupport.networkPrinter("RAW", "socket://127.0.0.1:" + port, "tspl_label"));
        assertTrue(status.message, status.succeeded);
        String data = new String(standIn.awaitJobs(1, 5000).get(0).data, StandardCharsets.ISO_8859_1);
        // GW0,0,<bytes a row>,<rows>, then that many bytes of one-bit dots, then the print
        Matcher gw = Pattern.compile("GW0,0,(\\d+),(\\d+),").matcher(data);
        assertTrue(gw.find());
        // The bitmap ends at bytes a row times rows past the header. For example, 102 bytes a row
        // and 10 rows put the print command 1020 bytes after the header. Anything more or less
        // there breaks the equality below.
        int end = gw.end() + Integer.parseInt(gw.group(1)) * Integer.parseInt(gw.group(2));
        assertEquals("\r\nP1\r\n", data.substring(end));
    }

    @Test
    public void networkPrinting_ippPrintJobCarriesDriverDocument() throws Exception {
        int port = standIn.startIpp(0);
        PrintStatus status = printTestPage(EngineTestSupport.networkPrinter("IPP", "ipp://127.0.0.1:" + port + "/ipp/print", "esc_bitmap"));
        assertTrue(status.message, status.succeeded);
        PrinterStandIn.Job job = standIn.awaitJobs(1, 5000).get(0);
        // the stand-in keeps only Print-Job operations
        assertEquals("/ipp/print", job.queue);
        assertTrue(job.controlFile, job.controlFile.contains("printer-uri=http://127.0.0.1:" + port + "/ipp/print\n"));
        assertEscPosPage(job.data);
    }

    /** The stand-in serves TLS with the JDK's own provider, which runs only with Robolectric's Conscrypt off. */
    @Test
    @ConscryptMode(ConscryptMode.Mode.OFF)
    public void networkPrinting_ippPrinterAnswering426GetsTheJobOverTls() throws Exception {
        // Per the test's name, this listener answers plain requests with 426. The job arrives only
        // if the engine tries again over TLS, and the https printer-uri checked below shows that
        // it did.
        int port = standIn.startIppTlsOnly(0);
        PrintStatus status = printTestPage(EngineTestSupport.networkPrinter("IPP", "ipp://127.0.0.1:" + port + "/ipp/print", "esc_bitmap"));
        assertTrue(status.message, status.succeeded);
        PrinterStandIn.Job job = standIn.awaitJobs(1, 5000).get(0);
        assertTrue(job.controlFile, job.controlFile.contains("printer-uri=https://127.0.0.1:" + port + "/ipp/print\n"));
        assertEscPosPage(job.data);
    }

    /** A Star printer on the network as the printer screen adds it: its StarIO port (TCP:) kept in its settings. */
    @Test
    public void networkPrinting_starPrinterJobGoesThroughItsStarPort() throws Exception {
        int port = standIn.startRaw(0);
        App app = (App) RuntimeEnvironment.getApplication();
        // Most fields stay null. The test gives the address twice, two model strings and, last,
        // the TCP: port string that leads to the listener's port.
        PrinterDiscovery.DiscoveredPrinter host = new PrinterDiscovery.DiscoveredPrinter(null, null, null, null, null, "127.0.0.1",
                null, null, null, null, null, null, "Star TSP143", "127.0.0.1", "TSP143", null, null, null, null,
                "TCP:127.0.0.1:" + port, null);
        Printer printer = ActivityPrinter.buildNetworkJob(app.getDocumentEngine(), host);
        // The job is filled with the esc_bitmap driver for this model, so the page is checked with
        // the same ESC/POS start and end as in the raw test.
        ActivityPrinter.fillNetworkJob(printer, host, app, app.getDocumentEngine().getOptions(), PrinterUtils.jobFor("esc_bitmap", "TSP143"));

        PrintStatus status = printTestPage(printer);

        assertTrue(status.message, status.succeeded);
        // The transport name shows that the page went through the port kept in the printer's
        // settings, not through the plain socket transport the other tests use.
        assertEquals("StarMicronics", printer.getTransportName());
        assertEscPosPage(standIn.awaitJobs(1, 5000).get(0).data);
    }

    @Test
    public void networkPrinting_refusedLpdQueueAndDroppedConnectionFail() throws Exception {
        int lpd = standIn.startLpd(0, "labels");
        // The URI asks for queue "other", but the listener accepts only "labels". The engine
        // reports this as code 14, with the queue name and the listener's answer code in the
        // message.
        PrintStatus refused = printTestPage(EngineTestSupport.networkPrinter("LPD", "lpd://127.0.0.1:" + lpd + "/other", "tspl_label"));
        assertEquals(14, refused.code);
        assertEquals("LPD queue refused: \"other\" (code 1)", refused.message);

        int dropping = standIn.startDropping(0);
        // Per its name, this listener drops the connection. The status must be failed with code 8,
        // and its message is shown if the code differs.
        PrintStatus dropped = printTestPage(EngineTestSupport.networkPrinter("RAW", "socket://127.0.0.1:" + dropping, "esc_bitmap"));
        assertTrue(dropped.isFailed);
        assertEquals(dropped.message, 8, dropped.code);
        // Neither failing printer left a recorded job behind.
        assertTrue(standIn.jobs().isEmpty());
    }

    /**
     * Printing over Wi-Fi Direct: the printer screen's Wi-Fi Direct picker finds the printer peer
     * (stubs.WifiP2pPrinterShadow), connects to it to ask its model (PJL at the group owner, this machine), and
     * the screen saves it as current; its page goes through the Wi-Fi Direct transport to the group owner's raw port.
     */
    @Test
    public void wifiDirectPrinting_pickedPeerBecomesCurrentAndPrintsThroughItsGroup() throws Exception {
        standIn.answerPjlId("POS-80 Receipt");
        // The port is fixed rather than 0 because no URI built in this test carries a port, so the
        // Wi-Fi Direct path must find the listener on 9100 by itself.
        standIn.startRaw(9100);
        App app = (App) RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(WiFiDirectPrinting.INSTANCE.getPermission());
        ActivityPrinter screen = Robolectric.buildActivity(ActivityPrinter.class).setup().get();
        // The Wi-Fi Direct button is found by its view tag. Clicking it starts the picker for a
        // result, and the shadow hands over that start.
        screen.getWindow().getDecorView().findViewWithTag("wifidirect").performClick();
        ShadowActivity.IntentForResult started = shadowOf(screen).getNextStartedActivityForResult();

        // The picker is built from the captured intent, so it receives whatever extras the screen
        // put there.
        WiFiDirectPrinterPickerActivity picker = Robolectric.buildActivity(WiFiDirectPrinterPickerActivity.class, started.intent).setup().get();
        RecyclerView list = picker.findViewById(R.id.list);
        // The peer list fills through callbacks on the main looper, hence waitFor rather than a
        // direct check. One row means exactly one peer was found.
        EngineTestSupport.waitFor(10000, () -> list.getChildCount() == 1);
        assertEquals("Stand-in Printer", ((TextView) list.getChildAt(0).findViewById(R.id.title)).getText().toString());
        list.getChildAt(0).performClick();
        // After the row is clicked, the picker connects and asks the model before finishing, which
        // is why up to 30 s is allowed.
        EngineTestSupport.waitFor(30000, picker::isFinishing);
        // Robolectric does not pass results between activities by itself, so the picker's result
        // intent is delivered to the screen here. The screen then saves the printer and finishes.
        shadowOf(screen).receiveResult(started.intent, Activity.RESULT_OK, shadowOf(picker).getResultIntent());
        EngineTestSupport.waitFor(10000, screen::isFinishing);

        Printer current = app.getDocumentEngine().getCurrentPrinter();
        assertEquals(WifiP2pPrinterShadow.PRINTER_ADDRESS, current.identifier);
        // the model the printer gave at the group owner's address, which picked the receipt driver
        assertEquals("POS-80 Receipt", current.description);
        PrintStatus status = printTestPage(current);
        assertTrue(status.message, status.succeeded);
        assertEquals("WiFiDirect", current.getTransportName());
        // Two jobs are awaited, and the page is checked as the second one.
        List<PrinterStandIn.Job> jobs = standIn.awaitJobs(2, 5000);
        assertEscPosPage(jobs.get(1).data);
    }

    private static void assertEscPosPage(byte[] data) {
        // Arrays.copyOf pads with zeros when data is shorter than the start sequence, so a short
        // job fails the comparison instead of throwing.
        assertArrayEquals(ESC_POS_START, Arrays.copyOf(data, ESC_POS_START.length));
        // The last bytes are compared, so nothing may follow the job end.
        assertArrayEquals(ESC_POS_END, Arrays.copyOfRange(data, data.length - ESC_POS_END.length, data.length));
    }

    /** Prints the test page with the printer's loaded options, as the options screen does; returns the result. */
    private static PrintStatus printTestPage(Printer printer) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The final status arrives in the print callback, so a future carries it back to the test.
        CompletableFuture<PrintStatus> result = new CompletableFuture<>();
        printer.loadOptions(app, loaded -> {
            List selected = new ArrayList();
            // The selected value of each loaded pair is kept, so the page prints with the options
            // exactly as loaded.
            for (LabelPair pair : (List<LabelPair>) (List) loaded) selected.add(pair.second());
            printer.print(app, "app", new ReceiptRenderer(app, "test"), selected, 1, false, null,
                    Printer.buildOptionsSummary(1, false, 0, false, 0, false, 0), (page, progress, status, sent) -> {
                        // Only a call carrying a status completes the future. Earlier progress
                        // calls, whose status is null, are ignored.
                        if (status != null) result.complete(status);
                        return false;
                    });
        });
        // a Wi-Fi Direct printer is reached through callbacks on the main looper
        EngineTestSupport.waitFor(60000, result::isDone);
        // waitFor has already asserted that the future is done, so get returns at once.
        return result.get();
    }
}
