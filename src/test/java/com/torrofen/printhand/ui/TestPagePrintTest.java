package com.torrofen.printhand.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.TextView;

import app.printing.EngineTestSupport;
import app.core.Printer;

import com.torrofen.printhand.App;

import common.viewIds;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.PrinterStandIn;

/**
 * The test page (ActivityPreviewTest with its ReceiptRenderer), started as the printer
 * screen starts it, previewed and printed to the printer stand-in over raw.
 */
@RunWith(RobolectricTestRunner.class)
public class TestPagePrintTest {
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
    public void testPage_previewedAndPrintedToRawPrinter() throws Exception {
        Printer printer = rawPrinter();
        Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
        ActivityPreviewTest.startTestPreview(caller, "printer", printer);
        // Identity check: the very printer object passed in must become current.
        assertTrue(app.getDocumentEngine().getCurrentPrinter() == printer);
        Intent started = shadowOf(caller).getNextStartedActivity();
        ActivityPreviewTest preview = Robolectric.buildActivity(ActivityPreviewTest.class, started).setup().get();

        TextView pages = preview.findViewById(viewIds.portraitPanel).findViewById(viewIds.pageCountText);
        // The page count text stays empty until rendering is done, so the test waits for it to
        // fill.
        EngineTestSupport.waitFor(30_000, () -> pages.getText().length() > 0);
        assertEquals(String.format(preview.getString(common.stringIds.pagesCount), 1), pages.getText().toString());

        preview.findViewById(viewIds.portraitPanel).findViewById(viewIds.printButton).performClick();
        List<PrinterStandIn.Job> jobs = standIn.awaitJobs(1, 60_000);
        assertEquals(1, jobs.size());
        // A free user prints the test page: no purchase screen. The job holds the one page, a
        // JPEG of the whole sheet at the printer's resolution.
        assertNull(shadowOf(preview).getNextStartedActivity());
        byte[] data = jobs.get(0).data;
        List<Integer> starts = new ArrayList<>();
        // Collects each offset where the three-byte JPEG start marker appears; the bound i + 2 <
        // length keeps the lookahead inside the array.
        for (int i = 0; i + 2 < data.length; i++) {
            if ((data[i] & 0xFF) == 0xFF && (data[i + 1] & 0xFF) == 0xD8 && (data[i + 2] & 0xFF) == 0xFF) starts.add(i);
        }
        assertEquals(1, starts.size());
        // Decodes from the single marker to the end of the data. The image's shorter side must
        // exceed 1000 pixels.
        Bitmap page = BitmapFactory.decodeByteArray(data, starts.get(0), data.length - starts.get(0));
        assertTrue(Math.min(page.getWidth(), page.getHeight()) > 1000);
    }

    /** A printer of kind 6 with a raw URI to the stand-in, connected by the engine. */
    private Printer rawPrinter() {
        return EngineTestSupport.networkPrinter("RAW", "raw://127.0.0.1:" + port, null);
    }
}
