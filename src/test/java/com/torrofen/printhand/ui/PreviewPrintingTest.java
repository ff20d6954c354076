package com.torrofen.printhand.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.core.Printer;
import app.printing.PrintStatus;
import app.printing.PrinterManager;

import com.torrofen.printhand.App;
import com.torrofen.printhand.PurchaseActivity;
import com.torrofen.printhand.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.PrinterStandIn;

/**
 * Job J22: a text, an HTML document and images are each opened in their preview screen as the
 * app's callers start it, with the raw printer stand-in as the current printer; the page count
 * and the option rows shown are checked, then Print is pressed. The user is a free user, and the
 * licence gate lets a free user print only to print-to-file, desktop-server and cloud printers:
 * for this network printer Print opens the purchase screen and the stand-in receives no bytes.
 */
@RunWith(RobolectricTestRunner.class)
public class PreviewPrintingTest {
    private final App app = (App) RuntimeEnvironment.getApplication();
    private final PrinterStandIn standIn = new PrinterStandIn();
    private int port;

    @Before
    public void start() throws Exception {
        port = standIn.startRaw(0);
        rawPrinter();
    }

    @After
    public void stop() throws Exception {
        standIn.close();
    }

    @Test
    public void text_J22_previewShowsPagesAndOptionsThenFreeUserMeetsGate() throws Exception {
        StringBuilder lines = new StringBuilder();
        for (int i = 1; i <= 150; i++) lines.append("line ").append(i).append('\n');
        Uri uri = write("notes.txt", lines.toString().getBytes(StandardCharsets.UTF_8));
        Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
        ActivityPreviewText.start2(caller, "files", uri);
        Activity preview = open(ActivityPreviewText.class, caller);
        assertShown(preview, "Pages: 3");
        assertGate(preview);
    }

    @Test
    public void html_J22_previewShowsPagesAndOptionsThenFreeUserMeetsGate() throws Exception {
        Uri uri = write("page.html", "<html><body><h1>Title</h1><p>Body</p></body></html>".getBytes(StandardCharsets.UTF_8));
        Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
        ActivityPreviewHtml.startHtmlPreview(caller, "files", uri);
        Activity preview = open(ActivityPreviewHtml.class, caller);
        assertShown(preview, "Pages: 1");
        assertGate(preview);
    }

    @Test
    public void images_J22_previewShowsPagesAndOptionsThenFreeUserMeetsGate() throws Exception {
        Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
        ActivityPreviewImages.startWithUris(caller, "gallery", Arrays.asList(image("red.png", Color.RED), image("blue.png", Color.BLUE)));
        Activity preview = open(ActivityPreviewImages.class, caller);
        assertShown(preview, "Pages: 2");
        assertGate(preview);
    }

    /** The page count and the first option rows: copies, pages, paper, orientation, pages per sheet. */
    private static void assertShown(Activity preview, String pageCount) {
        View panel = preview.findViewById(R.id.portrait_panel);
        assertEquals(pageCount, ((TextView) panel.findViewById(R.id.page_count_text)).getText().toString());
        ViewGroup rows = panel.findViewById(R.id.options_list);
        assertEquals("Copies: 1", row(rows, 0));
        assertEquals("Pages: All pages", row(rows, 1));
        assertTrue(row(rows, 2), row(rows, 2).startsWith("Paper size: "));
        assertEquals("Pages per sheet: 1", row(rows, 4));
    }

    /** Print as a free user: the purchase screen opens from "print" and nothing reaches the printer. */
    private void assertGate(Activity preview) throws Exception {
        preview.findViewById(R.id.portrait_panel).findViewById(R.id.print_button).performClick();
        idle(1000);
        Intent next = shadowOf(preview).getNextStartedActivity();
        assertEquals(PurchaseActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("print", next.getStringExtra("source"));
        assertEquals(0, standIn.awaitJobs(1, 1000).size());
    }

    private static String row(ViewGroup rows, int index) {
        View row = rows.getChildAt(index);
        return ((TextView) row.findViewById(R.id.option_row_title)).getText() + " "
                + ((TextView) row.findViewById(R.id.option_row_value)).getText();
    }

    /** Starts the preview from the intent the caller sent and waits for the document and options to load. */
    private Activity open(Class<? extends Activity> type, Activity caller) throws Exception {
        Intent intent = shadowOf(caller).getNextStartedActivity();
        Activity preview = Robolectric.buildActivity(type, intent).setup().get();
        idle(3000);
        return preview;
    }

    private void idle(long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    private Uri image(String name, int colour) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(colour);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
        return write(name, png.toByteArray());
    }

    private Uri write(String name, byte[] data) throws Exception {
        File file = new File(app.getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(data);
        }
        return Uri.fromFile(file);
    }

    /** A printer of kind 6 with a raw URI to the stand-in, made the engine's current printer. */
    private void rawPrinter() {
        PrinterManager engine = app.getDocumentEngine();
        Printer printer = engine.createPrinter(6, Collections.singleton("127.0.0.1"), "Stand-in", "127.0.0.1", "raw");
        printer.setLocation("RAW");
        printer.setComment("raw://127.0.0.1:" + port);
        PrintStatus[] connected = new PrintStatus[1];
        engine.connectPrinter(printer, status -> connected[0] = status);
        assertTrue(connected[0].succeeded);
        engine.setCurrentPrinter(printer);
    }
}
