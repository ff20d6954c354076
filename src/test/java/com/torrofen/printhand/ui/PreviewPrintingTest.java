package com.torrofen.printhand.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.core.Printer;
import app.printing.PrintStatus;
import app.printing.PrinterManager;
import app.support.PrintService2;

import com.torrofen.printhand.App;
import com.torrofen.printhand.R;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.DesktopServerStandIn;

/**
 * A text and an HTML document are each opened in their preview screen as the app's
 * callers start it, with a desktop print server printer (kind 5, which a free user may print
 * to) as the current printer; the page count and the option rows shown are checked, then Print is
 * pressed and the server stand-in receives one job with one upload per page.
 */
@RunWith(RobolectricTestRunner.class)
public class PreviewPrintingTest {
    /**
     * One printer with public id p-7 and one paper format, 9, named A4 and marked default.
     * printShown's job check looks for both ids, and its paper row expects A4.
     */
    private static final String PRINTERS = "<?xml version=\"1.0\" encoding=\"utf-8\"?><data><printers><printer>"
            + "<title>Office</title><public-id>p-7</public-id><details>"
            + "<capabilities stripes=\"false\" color=\"1\" duplex=\"1\"/>"
            + "<bins default=\"15\"><bin bin=\"15\" name=\"Auto\"/></bins>"
            + "<paper-formats default=\"9\"><paper-format format=\"9\" name=\"A4\" width=\"2100\" height=\"2970\"/></paper-formats>"
            + "</details></printer></printers></data>";
    private final App app = (App) RuntimeEnvironment.getApplication();
    private final DesktopServerStandIn server = new DesktopServerStandIn(PRINTERS);

    @Before
    public void start() throws Exception {
        serverPrinter();
    }

    @After
    public void stop() {
        // Removes the host that serverPrinter registered under the service name Desk, so no
        // service is left behind for the next test.
        PrintService2.removeService("Desk");
        server.close();
    }

    @Test
    public void text_previewShowsPagesAndOptionsThenPrints() throws Exception {
        StringBuilder lines = new StringBuilder();
        // 150 short lines fill two pages, which is the count this test expects.
        for (int i = 1; i <= 150; i++) lines.append("line ").append(i).append('\n');
        Uri uri = write("notes.txt", lines.toString().getBytes(StandardCharsets.UTF_8));
        Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
        // start2 only sends an intent from caller; open builds the preview from that intent.
        ActivityPreviewText.start2(caller, "files", uri);
        printShown(open(ActivityPreviewText.class, caller), 2);
    }

    @Test
    public void html_previewShowsPagesAndOptionsThenPrints() throws Exception {
        Uri uri = write("page.html", "<html><body><h1>Title</h1><p>Body</p></body></html>".getBytes(StandardCharsets.UTF_8));
        Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
        ActivityPreviewHtml.startHtmlPreview(caller, "files", uri);
        // The short HTML fits on one page.
        printShown(open(ActivityPreviewHtml.class, caller), 1);
    }

    /**
     * Checks the page count and the first option rows (copies, pages, paper, orientation, pages per
     * sheet), presses Print and checks the server got one job for the printer and each page.
     */
    private void printShown(Activity preview, int pages) throws Exception {
        View panel = preview.findViewById(R.id.portrait_panel);
        assertEquals("Pages: " + pages, ((TextView) panel.findViewById(R.id.page_count_text)).getText().toString());
        ViewGroup rows = panel.findViewById(R.id.options_list);
        assertEquals("Copies: 1", row(rows, 0));
        assertEquals("Pages: All pages", row(rows, 1));
        // Row 3, orientation, is not checked; row 4 is pages per sheet.
        assertEquals("Paper size: A4 (auto)", row(rows, 2));
        assertEquals("Pages per sheet: 1", row(rows, 4));

        panel.findViewById(R.id.print_button).performClick();
        // Polls for up to 30 seconds until there is one upload per page, idling the looper between
        // checks so the print's callbacks can run.
        long end = System.currentTimeMillis() + 30000;
        while (server.uploads().size() < pages && System.currentTimeMillis() < end) idle(100);
        // A further half second lets any extra job or upload arrive, so the exact counts below
        // would catch a duplicate.
        idle(500);

        assertEquals(1, server.jobs().size());
        // The job text must name printer p-7 and paper format 9, the defaults from PRINTERS. The
        // job text is the failure message.
        assertTrue(server.jobs().get(0), server.jobs().get(0).contains("<printer>p-7</printer><paper-format>9</paper-format>"));
        assertEquals(pages, server.uploads().size());
        // Each upload is tagged with its page as n/total. The last one must read pages/pages, for
        // example 2/2 for the text document.
        assertEquals(pages + "/" + pages, server.uploads().get(pages - 1).page);
    }

    /**
     * Joins a row's title and value with a space, giving text such as "Copies: 1". The title text
     * carries its own colon.
     */
    private static String row(ViewGroup rows, int index) {
        View row = rows.getChildAt(index);
        return ((TextView) row.findViewById(R.id.option_row_title)).getText() + " "
                + ((TextView) row.findViewById(R.id.option_row_value)).getText();
    }

    /** Starts the preview from the intent the caller sent and waits for the document and options to load. */
    private Activity open(Class<? extends Activity> type, Activity caller) throws Exception {
        // Reads the intent the start method sent, so the preview receives exactly the extras its
        // callers pass.
        Intent intent = shadowOf(caller).getNextStartedActivity();
        Activity preview = Robolectric.buildActivity(type, intent).setup().get();
        // Idling for a fixed 3 seconds, rather than waiting on a condition, is the only time
        // allowed for the document and options to load before printShown reads them.
        idle(3000);
        return preview;
    }

    private void idle(long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            // idle runs every message already due on the main looper. The short sleep lets
            // background work post more messages before the next pass.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    private Uri write(String name, byte[] data) throws Exception {
        // Written to the app's cache dir and handed on as a file Uri.
        File file = new File(app.getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(data);
        }
        return Uri.fromFile(file);
    }

    /**
     * The server's printer as the printer screen builds it from the server's list (kind 5), with the
     * server's host known as the host search leaves it, connected and made the current printer.
     */
    private void serverPrinter() throws Exception {
        PrintService2.ServiceHost host = new PrintService2.ServiceHost("desk", "Desk", "127.0.0.1", server.start(0), false);
        // Registered in the service map under its service name, as a host search would leave it.
        PrintService2.INSTANCE.getServices().put(host.getServiceName(), host);
        PrinterManager engine = app.getDocumentEngine();
        Printer printer = ActivityPrinter.buildRemoteJob(engine, PrintService2.listPrintersBlocking(host).get(0));
        CompletableFuture<PrintStatus> connected = new CompletableFuture<>();
        engine.connectPrinter(printer, connected::complete);
        // Waits at most 30 seconds for the connect callback and fails unless it reports success.
        assertTrue(connected.get(30, TimeUnit.SECONDS).succeeded);
        engine.setCurrentPrinter(printer);
    }
}
