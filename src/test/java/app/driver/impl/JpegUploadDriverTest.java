package app.driver.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;

import app.support.PrintService2;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.List;

import options.OptionRegistry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.DesktopServerStandIn;

/** Job J25: a printer listed by the desktop print server gets a new job, then the page as an upload. */
@RunWith(RobolectricTestRunner.class)
public class JpegUploadDriverTest {
    private static final String PRINTERS = "<?xml version=\"1.0\" encoding=\"utf-8\"?><data><printers><printer>"
            + "<title>Office</title><public-id>p-7</public-id><details>"
            + "<capabilities stripes=\"false\" color=\"1\" duplex=\"1\"/>"
            + "<bins default=\"15\"><bin bin=\"15\" name=\"Auto\"/></bins>"
            + "<paper-formats default=\"9\"><paper-format format=\"9\" name=\"A4\" width=\"2100\" height=\"2970\" area-x=\"50\" area-y=\"50\"/></paper-formats>"
            + "</details></printer></printers></data>";

    @Test
    public void desktopServerJob_listsPrinterCreatesJobAndUploadsPage() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        try (DesktopServerStandIn server = new DesktopServerStandIn(PRINTERS)) {
            int port = server.start(0);
            List<PrintService2.PrinterInfo2> printers = PrintService2.listPrintersBlocking(
                    new PrintService2.ServiceHost("desk", "desk", "127.0.0.1", port, false));
            assertEquals(1, printers.size());
            PrintService2.PrinterInfo2 printer = printers.get(0);
            assertEquals("p-7", printer.getId());
            assertEquals(595, printer.getPaperFormats().get(0).getWidth());

            JpegUploadDriver driver = new JpegUploadDriver(new JpegUploadDriver.FakeDriverProvider(printer), printer);
            OptionRegistry registry = new OptionRegistry();
            driver.defineOptions(ctx, registry);
            DriverContext dc = new DriverContext(registry, 842, 1, 2, true, false);

            Bitmap page = Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888);
            page.eraseColor(Color.WHITE);
            OutputSink sink = (options, body) -> {
                try {
                    body.write(new ByteArrayInputStream(new byte[0]), new ByteArrayOutputStream(), pageBody -> {
                        try {
                            pageBody.write(0, true, callback -> {
                                try {
                                    callback.write(0, page);
                                } catch (IOException e) {
                                    throw new UncheckedIOException(e);
                                }
                            });
                        } catch (IOException e) {
                            throw new UncheckedIOException(e);
                        }
                    });
                } catch (IOException e) {
                    throw new UncheckedIOException(e);
                }
            };
            driver.renderJob(ctx, null, dc, sink);

            assertEquals(1, server.jobs().size());
            String job = server.jobs().get(0);
            assertTrue(job, job.contains("<printer>p-7</printer>"));
            assertTrue(job, job.contains("<paper-format>9</paper-format>"));
            assertTrue(job, job.contains("<bin>15</bin>"));
            assertTrue(job, job.contains("<copies>2</copies><collate>1</collate><color>0</color><duplex>0</duplex>"));
            assertEquals(1, server.uploads().size());
            DesktopServerStandIn.Upload upload = server.uploads().get(0);
            assertEquals("1", upload.job);
            assertEquals("1/1", upload.page);
            assertTrue(upload.data.length > 0);
        }
    }
}
