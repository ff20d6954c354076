package com.torrofen.printhand.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.widget.TextView;

import app.printing.EngineTestSupport;
import app.core.Printer;
import app.printing.PrintStatus;
import app.printing.PrinterManager;
import app.target.GenericTarget;

import com.torrofen.printhand.App;
import com.torrofen.printhand.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import options.InputTypeOption;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/**
 * Print to file: a document printed on a print-to-file printer (kind 11) as a ZIP archive
 * of JPEG pages. PDF output is not checked: the platform PdfDocument has no implementation under
 * Robolectric.
 */
@RunWith(RobolectricTestRunner.class)
public class PrintToFileTest {
    private final App app = (App) RuntimeEnvironment.getApplication();

    @Rule
    public final TemporaryFolder temp = new TemporaryFolder();

    @Test
    public void pdfFile_readByPdfiumPackAndPrintedToFileAsZip() throws Exception {
        // The pdfium pack is installed (its version recorded, its library in place), and chosen.
        EngineTestSupport.usePdfium();
        Printer printer = fileOutputPrinter();
        File pdf = pdf(3);

        Intent intent = new Intent(app, ActivityPreviewFilesPDF.class).putExtra("path", pdf.getPath());
        ActivityPreviewFilesPDF preview = Robolectric.buildActivity(ActivityPreviewFilesPDF.class, intent).setup().get();
        TextView pages = preview.findViewById(R.id.preview_dashboard_v).findViewById(R.id.page_count_text);
        waitFor(() -> pages.getText().toString().equals("3 pages"));

        preview.findViewById(R.id.preview_dashboard_v).findViewById(R.id.print_button).performClick();
        // With no document picked, the job goes to a new file of the Documents folder.
        GenericTarget target = (GenericTarget) printer.getTransport();
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals("3 of 3 pages were printed.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertPages(target.lastFile, 3);
    }

    @Test
    public void printToFile_writesTheDocumentPickedInTheSavePicker() throws Exception {
        fileOutputPrinter();
        Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
        ActivityPreviewImages.startWithUris(caller, "gallery", Arrays.asList(image("red.png", Color.RED), image("blue.png", Color.BLUE)));
        Activity preview = Robolectric.buildActivity(ActivityPreviewImages.class, shadowOf(caller).getNextStartedActivity()).setup().get();
        TextView pages = preview.findViewById(R.id.portrait_panel).findViewById(R.id.page_count_text);
        waitFor(() -> pages.getText().toString().equals("Pages: 2"));

        // A free user prints to file: the save picker opens for a ZIP archive.
        preview.findViewById(R.id.portrait_panel).findViewById(R.id.print_button).performClick();
        waitFor(() -> shadowOf(preview).peekNextStartedActivityForResult() != null);
        Intent picker = shadowOf(preview).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, picker.getAction());
        assertEquals("application/zip", picker.getType());
        // The documents provider hands out a file of the test's folder for the document picked.
        File out = new File(temp.getRoot(), "printed.zip");
        Uri picked = Uri.parse("content://documents.standin/document/printed.zip");
        shadowOf(app.getContentResolver()).registerOutputStream(picked, new FileOutputStream(out));
        shadowOf(preview).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(picked));

        // The job ends with its summary: the printer and the pages printed.
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.print_summary_text) != null);
        TextView summary = ShadowDialog.getLatestDialog().findViewById(R.id.print_summary_text);
        assertTrue(summary.getText().toString(), summary.getText().toString().endsWith("Pages: 2"));
        assertPages(out, 2);
    }

    /** One JPEG entry per page, 001.jpg, 002.jpg, ...: the whole sheet (letter) at 150 dpi. */
    private static void assertPages(File zip, int count) throws Exception {
        List<String> names = new ArrayList<>();
        try (ZipInputStream in = new ZipInputStream(new FileInputStream(zip))) {
            for (ZipEntry entry; (entry = in.getNextEntry()) != null; ) {
                names.add(entry.getName());
                byte[] jpeg = in.readAllBytes();
                Bitmap page = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
                assertEquals(1275, page.getWidth());
                assertEquals(1650, page.getHeight());
            }
        }
        List<String> expected = new ArrayList<>();
        for (int i = 1; i <= count; i++) expected.add(String.format("%03d.jpg", i));
        assertEquals(expected, names);
    }

    /** The print-to-file printer, connected and current, with the ZIP archive chosen as its output. */
    private Printer fileOutputPrinter() {
        PrinterManager engine = app.getDocumentEngine();
        Printer printer = engine.createPrinter(11, Collections.singleton("file"), "File", "file", "file");
        PrintStatus[] connected = new PrintStatus[1];
        engine.connectPrinter(printer, status -> connected[0] = status);
        assertTrue(connected[0].succeeded);
        printer.setChosenOptions(Collections.singletonMap(InputTypeOption.Value.class.getName(), "archive"));
        engine.setCurrentPrinter(printer);
        return printer;
    }

    /** A PDF of letter pages, each a dark square in its middle. */
    private File pdf(int pages) throws Exception {
        File file = temp.newFile("document.pdf");
        try (PDDocument document = new PDDocument()) {
            for (int i = 0; i < pages; i++) {
                PDPage page = new PDPage(PDRectangle.LETTER);
                document.addPage(page);
                try (PDPageContentStream content = new PDPageContentStream(document, page)) {
                    content.addRect(156, 246, 300, 300);
                    content.fill();
                }
            }
            document.save(file);
        }
        return file;
    }

    private Uri image(String name, int colour) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(colour);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
        File file = temp.newFile(name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(png.toByteArray());
        }
        return Uri.fromFile(file);
    }

    /** Runs the main looper until the condition holds (background work posts back to it). */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        EngineTestSupport.waitFor(60_000, condition);
    }
}
