package com.torrofen.printservice;

import static app.printing.EngineTestSupport.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Picture;
import android.graphics.Rect;

import com.torrofen.printhand.PrintHand;
import com.torrofen.printservice.core.Printer;
import com.torrofen.printservice.core.transporttype.TransportType;
import com.torrofen.printservice.core.transporttype.TransportTypeBJNP;
import com.torrofen.printservice.core.transporttype.TransportTypeIPP;
import com.torrofen.printservice.core.transporttype.TransportTypeRAW;
import com.torrofen.printservice.util.User;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.CloudPrintStandIn;
import stubs.PrinterStandIn;

/**
 * The print service's drivers: each driver family, chosen by the app's driver catalogue for
 * a printer, is set up by PrintersManager and turns a page into its printer language on the stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class DriverFamiliesTest {
    private final PrinterStandIn standIn = new PrinterStandIn();
    private int raw;

    @Before
    public void start() throws Exception {
        raw = standIn.startRaw(0);
    }

    @After
    public void stop() throws Exception {
        standIn.close();
    }

    /** A page whose left half is black, as a bitmap and as a picture. */
    static IPage page() {
        Paint black = new Paint();
        black.setColor(Color.BLACK);
        return new IPage() {
            @Override
            public Bitmap getBitmapFragment(Rect fragment) {
                Bitmap bitmap = Bitmap.createBitmap(fragment.width(), fragment.height(), Bitmap.Config.ARGB_8888);
                bitmap.eraseColor(Color.WHITE);
                new Canvas(bitmap).drawRect(0, 0, fragment.width() / 2f, fragment.height(), black);
                return bitmap;
            }

            @Override
            public Picture getPicture() {
                Picture picture = new Picture();
                Canvas canvas = picture.beginRecording(200, 300);
                canvas.drawColor(Color.WHITE);
                canvas.drawRect(0, 0, 100, 300, black);
                picture.endRecording();
                return picture;
            }
        };
    }

    /** A printer of this model reached through these transports, with URF formats when given. */
    static Printer printer(String model, String urf, TransportType... transports) {
        Printer printer = new Printer(6);
        printer.title = model;
        printer.model = model;
        printer.owner = new User();
        printer.capabilities = new Hashtable<>();
        if (urf != null) {
            printer.capabilities.put("URF", urf);
        }
        for (TransportType transport : transports) {
            printer.id.add(transport.id);
            printer.addTransportType(transport);
        }
        return printer;
    }

    /** Sets the printer up with the catalogue's driver of this id on the transport (as current), and prints one page. */
    static Result print(Printer printer, String driverId, TransportType transport) throws InterruptedException {
        DriverOption driver = null;
        for (DriverOption option : PrintHand.driverManager.getDriverOptions(transport, printer)) {
            if (option.getId().equals(driverId) || option.getId().startsWith(driverId + "|")) {
                driver = option;
            }
        }
        Result[] setUp = new Result[1];
        PrintHand.printersManager.addPrinterWithTransport(printer, driver, transport, true, new InstallListener() {
            @Override
            public void onStart() {
            }

            @Override
            public void onProgress(int progress) {
            }

            @Override
            public void onFinished(Result result) {
                setUp[0] = result;
            }
        });
        waitFor(10000, () -> setUp[0] != null);
        assertEquals(Result.OK, setUp[0]);
        assertEquals(printer, PrintHand.printersManager.getCurrentPrinter());
        Result[] printed = new Result[1];
        printer.printDocument("page", new Vector<>(Arrays.asList(page())), 1, new IPrintCallback() {
            public void start() {
            }

            public void startingPrintJob() {
            }

            public void preparePage(int page) {
            }

            public void sendingPage(int page, int percent) {
            }

            public boolean needCancel() {
                return false;
            }

            public void finishingPrintJob() {
            }

            public void finish(Result result, int pages, int done) {
                printed[0] = result;
            }
        });
        waitFor(60000, () -> printed[0] != null);
        return printed[0];
    }

    private String rawJob(String model, String driverId) throws Exception {
        TransportTypeRAW transport = new TransportTypeRAW(model + "._pdl-datastream._tcp.local.", "pdl://127.0.0.1:" + raw);
        assertEquals(Result.OK, print(printer(model, null, transport), driverId, transport));
        List<PrinterStandIn.Job> jobs = standIn.awaitJobs(1, 5000);
        return new String(jobs.get(0).data, StandardCharsets.ISO_8859_1);
    }

    private static byte[] head(String job, int length) {
        return job.substring(0, length).getBytes(StandardCharsets.ISO_8859_1);
    }

    @Test
    public void brotherPocketJet_userModeClearAndPaperCommands() throws Exception {
        String job = rawJob("Brother PJ-663", "internal|||brother");
        assertTrue(job.substring(0, 700).matches("\u0000+"));
        assertArrayEquals(new byte[] {0x1b, 0x69, 0x61, 0x00, 0x1b, 0x40, 0x1b, 0x7e, 0x70}, head(job.substring(700), 9));
    }

    @Test
    public void brotherMw_a6PaperCommandAfterModeSetting() throws Exception {
        String job = rawJob("Brother MW-260", "internal|||brother");
        assertTrue(job.contains("\u001B@\u001Bia\u0001\u001BiM\u0002K\u0080"));
    }

    @Test
    public void datamax_labelStartedRowsAndEnd() throws Exception {
        String job = rawJob("Datamax O'Neil", "internal|||datamax");
        assertTrue(job, job.startsWith("\u001B@\u001BB"));
        assertTrue(job.contains("U"));
    }

    @Test
    public void zebraCpcl_labelWithCompressedGraphic() throws Exception {
        String cpcl = rawJob("Zebra QLn420", "internal|||zebra");
        assertTrue(cpcl, cpcl.startsWith("! 0 200 200 "));
        assertTrue(cpcl.contains("\r\nCG 72 "));
        assertTrue(cpcl.endsWith("PRINT\r\n"));
    }

    @Test
    public void zebraZpl_graphicDownloadedAndRecalled() throws Exception {
        String zpl = rawJob("Zebra ZT230", "internal|||zebra_zpl");
        assertTrue(zpl, zpl.contains("~DG000.GRF,"));
        assertTrue(zpl, zpl.contains("^XA"));
        assertTrue(zpl, zpl.contains("^XG000.GRF"));
    }

    @Test
    public void prtThermal_eightDotBitImageBands() throws Exception {
        String job = rawJob("PRT PT-II", "internal|||prt");
        assertTrue(job.startsWith("\u001B3\u0000\u001B*\u0001"));
        assertTrue(job.endsWith("\u001B2"));
    }

    @Test
    public void n5Handheld_oneBitRowsOf576Dots() throws Exception {
        TransportTypeRAW transport = new TransportTypeRAW("N5USB", "pdl://127.0.0.1:" + raw);
        assertEquals(Result.OK, print(printer("N5", null, transport), "internal N5 driver", transport));
        byte[] job = standIn.awaitJobs(1, 5000).get(0).data;
        // 3 x 3 in at 192 dpi: 576 rows of 72 bytes, the left half of each row black
        assertEquals(576 * 72, job.length);
        assertEquals((byte) 0xFF, job[0]);
        assertEquals(0, job[71]);
    }

    @Test
    public void canonInkjet_ivecStartJobAndJpegPage() throws Exception {
        TransportTypeRAW transport = new TransportTypeRAW("canon._pdl-datastream._tcp.local.", "pdl://127.0.0.1:" + raw);
        TransportTypeBJNP bjnp = new TransportTypeBJNP("canon._canon-bjnp1._tcp.local.", "bjnp://127.0.0.1:8611");
        assertEquals(Result.OK, print(printer("Canon PIXMA MG3600", null, bjnp, transport), "internal|||canon_bjnp", transport));
        String job = new String(standIn.awaitJobs(1, 5000).get(0).data, StandardCharsets.ISO_8859_1);
        assertTrue(job, job.startsWith("<?xml version=\"1.0\" encoding=\"utf-8\" ?>"));
        assertTrue(job.contains("<ivec:operation>StartJob</ivec:operation>"));
        assertTrue(job.contains("\u00FF\u00D8"));
        assertTrue(job.contains("<ivec:operation>EndJob</ivec:operation>"));
    }

    @Test
    public void airPrintRaster_unirastJobOverIpp() throws Exception {
        PrinterStandIn ipp = new PrinterStandIn();
        int port = ipp.startIpp(0);
        TransportTypeIPP transport = new TransportTypeIPP("air._ipp._tcp.local.", "ipp://127.0.0.1:" + port + "/ipp/print", "PH4Android");
        assertEquals(Result.OK, print(printer("AirPrinter", "W8,SRGB24,RS300,DM1", transport), "internal|||urf", transport));
        byte[] job = ipp.awaitJobs(1, 5000).get(0).data;
        assertEquals("UNIRAST\u0000", new String(job, 0, 8, StandardCharsets.ISO_8859_1));
        assertEquals(1, job[11]);
        ipp.close();
    }

    @Test
    public void businessService_jobPostedPageUploadedAndJobClosed() throws Exception {
        CloudPrintStandIn service = new CloudPrintStandIn("ann", "secret", "u-1");
        service.addPrinter("c-3", "<printer online=\"true\"><public-id>c-3</public-id><title>Front desk</title><model>Office</model>"
                + "<details><paper-formats default=\"9\"><paper-format format=\"9\" name=\"A4\" width=\"2100\" height=\"2970\"/></paper-formats>"
                + "<capabilities stripes=\"false\" color=\"1\" duplex=\"0\"/></details></printer>");
        service.start(0);
        Printer printer = businessPrinter(service);
        TransportType transport = (TransportType) printer.getTransportTypes().get(0);
        assertEquals(Result.OK, print(printer, "internal|||business", transport));
        CloudPrintStandIn.Job job = service.jobs().get(0);
        assertTrue(job.xml, job.xml.contains("<printer>c-3</printer><paper-format>9</paper-format>"));
        assertEquals(1, job.uploads.size());
        assertEquals("1/1", job.uploads.get(0).page);
        assertEquals("1", job.status);
        service.close();
    }

    @Test
    public void businessService_printerWithoutPaperEntriesPrintsOnFallbackLetter() throws Exception {
        CloudPrintStandIn service = new CloudPrintStandIn("ann", "secret", "u-1");
        service.addPrinter("c-3", "<printer online=\"true\"><public-id>c-3</public-id><title>Front desk</title><model>Office</model>"
                + "<details><paper-formats default=\"9\"></paper-formats><capabilities stripes=\"false\"/></details></printer>");
        service.start(0);
        Printer printer = businessPrinter(service);
        assertEquals(Result.OK, print(printer, "internal|||business", (TransportType) printer.getTransportTypes().get(0)));
        assertTrue(service.jobs().get(0).xml, service.jobs().get(0).xml.contains("<paper-format>letter</paper-format>"));
        service.close();
    }

    /** Searches the business service for its printers; the first one found, once the search has ended. */
    private static Printer businessPrinter(CloudPrintStandIn service) throws Exception {
        Printer[] found = new Printer[1];
        Result[] searched = new Result[1];
        PrintHand.printersManager.discoverBusinessWithSsl("ann", "secret", service.url(), false, new ActionCallback() {
            public void resetState() {
            }

            public void onPrintersUpdated(List<PrintDevice> printers) {
                found[0] = (Printer) printers.get(0);
            }

            public void onFinished(Result result) {
                searched[0] = result;
            }

            public void onMessage(String message) {
            }

            public void onDataReceived(java.util.Map data) {
            }
        });
        waitFor(10000, () -> searched[0] != null);
        return found[0];
    }

    /** Their print resolutions are hidden strings (empty), so these drivers end with an internal error and send nothing. */
    @Test
    public void hiddenResolutionDrivers_endWithInternalErrorAndSendNothing() throws Exception {
        String[][] drivers = {{"Epson TM-T88", "internal|||epson_escpos"}, {"GWP 100", "internal|||gwp"}, {"OKI ML-320", "internal|||oki"},
                {"Canon LBP6000", "internal|||canon_ufr2"}, {"SPRT T9", "internal|||sprt"}};
        for (String[] driver : drivers) {
            TransportTypeRAW transport = new TransportTypeRAW(driver[0] + "._pdl-datastream._tcp.local.", "pdl://127.0.0.1:" + raw);
            Result result = print(printer(driver[0], null, transport), driver[1], transport);
            assertEquals(driver[0], Result.PRINTING_ERROR, result);
            assertEquals(driver[0], ResultType.ERROR_INTERNAL, result.getType());
        }
        assertTrue(standIn.jobs().isEmpty());
    }
}
