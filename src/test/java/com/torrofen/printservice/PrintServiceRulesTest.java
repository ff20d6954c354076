/*
 * Checks rules of the print service that sit outside any one driver's output: a provisioning file
 * picked up when PrintersManager is built, an owner's login surviving a save to XML, which
 * catalogue drivers are offered for a model and transport, and the licence check a driver runs
 * when it prints. The printers and the half-black page come from DriverFamiliesTest's helpers, and
 * the catalogue and manager are the shared ones on PrintHand. Work that ends in callbacks is
 * awaited by polling with waitFor, so a callback that never comes fails the test by timeout.
 */
package com.torrofen.printservice;

import static app.printing.EngineTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.ContextWrapper;
import android.os.Environment;

import com.torrofen.printhand.PrintHand;
import com.torrofen.printhandutils.XmlUtils;
import com.torrofen.printservice.core.Printer;
import com.torrofen.printservice.core.transporttype.TransportType;
import com.torrofen.printservice.core.transporttype.TransportTypeBJNP;
import com.torrofen.printservice.core.transporttype.TransportTypeIPP;
import com.torrofen.printservice.core.transporttype.TransportTypeRAW;
import com.torrofen.printservice.drivers.DriverPackInternal;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import stubs.PrinterStandIn;

/** The print service's rules: the provisioning file, the driver chosen for a model, the licence check in the drivers' print. */
@RunWith(RobolectricTestRunner.class)
public class PrintServiceRulesTest {
    /**
     * The Robolectric application; it builds the PrintersManager under test and is wrapped below
     * to pose as another app.
     */
    private final Context app = RuntimeEnvironment.getApplication();

    /**
     * Ids of the driver options the catalogue offers for the printer's first transport, in the
     * catalogue's order; an empty list means no driver fits.
     */
    private static List<String> drivers(Printer printer) {
        List<String> ids = new ArrayList<>();
        for (DriverOption option : PrintHand.driverManager.getDriverOptions((TransportType) printer.getTransportTypes().get(0), printer)) {
            ids.add(option.getId());
        }
        return ids;
    }

    @Test
    public void provisioningFile_importedAtStartAndCurrentPrinterSetUpWithItsModelsDriver() throws Exception {
        try (PrinterStandIn standIn = new PrinterStandIn()) {
            int port = standIn.startRaw(0);
            File file = new File(Environment.getExternalStorageDirectory(), "PrintHand/printers.xml");
            file.getParentFile().mkdirs();
            Files.write(file.toPath(), ("<printers>"
                    + "<printer><name>Labels</name><model>Zebra QLn420</model><protocol>raw</protocol><ip>127.0.0.1</ip>"
                    + "<port>" + port + "</port><queue></queue><owner>Ann</owner><current>true</current></printer>"
                    + "<printer><name>Office</name><model>Laser</model><protocol>LPD</protocol><ip>printer.invalid</ip>"
                    + "<port>515</port><queue>lp</queue><owner>Bob</owner><current>false</current></printer>"
                    + "</printers>").getBytes(StandardCharsets.UTF_8));

            // Building the manager is what imports the file, and the next assertion requires the
            // file to be gone afterwards, so the same file cannot be imported twice.
            new PrintersManager(app, PrintHand.reports, null);
            assertFalse(file.exists());

            Result[] loaded = new Result[1];
            // Loading the saved current printer finishes through onFinished, which stores its
            // result in loaded.
            PrintHand.printersManager.loadSavedPrinter(new InstallListener() {
                public void onStart() {
                }

                public void onProgress(int progress) {
                }

                public void onFinished(Result result) {
                    loaded[0] = result;
                }
            });
            // Waits, for up to 10 s, until the load has finished and a current printer is set.
            waitFor(10000, () -> loaded[0] != null && PrintHand.printersManager.getCurrentPrinter() != null);
            Printer current = (Printer) PrintHand.printersManager.getCurrentPrinter();
            assertEquals("Labels", current.getTitle());
            assertEquals("Ann", current.getOwnerName());
            // The file names no driver, so this id is the catalogue's zebra driver picked for the
            // model Zebra QLn420.
            assertEquals("internal|||zebra", current.drv_name);
            // A raw entry becomes a pdl address from ip and port; the empty queue adds nothing to
            // it.
            assertEquals("pdl://127.0.0.1:" + port, current.getTransportTypes().get(0).getAddress());
            Printer recent = (Printer) PrintHand.printersManager.getRecentPrinters().get(0);
            assertEquals(7, recent.getType());
            assertEquals("lpd://printer.invalid:515/lp", recent.getTransportTypes().get(0).getAddress());
        }
    }

    @Test
    public void savedPrinter_reloadedWithItsOwnersLogin() throws Exception {
        TransportTypeRAW raw = new TransportTypeRAW("p._pdl-datastream._tcp.local.", "pdl://127.0.0.1:9100");
        Printer printer = DriverFamiliesTest.printer("Zebra ZT230", null, raw);
        // Set after the helper has built the owner, so the round trip must carry a non-empty
        // login.
        printer.owner.login = "ann";
        Document document = XmlUtils.newDocument();
        Element saved = document.createElement("currentPrinter");
        document.appendChild(saved);
        // saveToElement writes the printer as a child of saved; the Printer constructor reads that
        // child back, and only the login is compared.
        printer.saveToElement(saved);
        assertEquals("ann", new Printer((Element) saved.getFirstChild()).owner.login);
    }

    @Test
    public void driverForModel_byMakerAndLineOrByHowThePrinterIsReached() {
        TransportTypeRAW raw = new TransportTypeRAW("p._pdl-datastream._tcp.local.", "pdl://127.0.0.1:9100");
        // Maker-specific families match on the model name: SPRT, PRT and a Brother QL label
        // printer each get exactly one driver.
        assertEquals(Arrays.asList("internal|||sprt"), drivers(DriverFamiliesTest.printer("SPRT T9", null, raw)));
        assertEquals(Arrays.asList("internal|||prt"), drivers(DriverFamiliesTest.printer("PRT PT-II", null, raw)));
        assertEquals(Arrays.asList("internal|||brother"), drivers(DriverFamiliesTest.printer("Brother QL-720NW", null, raw)));
        // Zebra models are offered two drivers, zebra before zebra_zpl.
        assertEquals(Arrays.asList("internal|||zebra", "internal|||zebra_zpl"), drivers(DriverFamiliesTest.printer("Zebra ZT230", null, raw)));
        // A known maker is not enough: these two models match no family and get no driver over
        // raw.
        assertEquals(Arrays.asList(), drivers(DriverFamiliesTest.printer("Brother HL-2270", null, raw)));
        assertEquals(Arrays.asList(), drivers(DriverFamiliesTest.printer("Epson WF-2630", null, raw)));
        TransportTypeBJNP bjnp = new TransportTypeBJNP("c._canon-bjnp1._tcp.local.", "bjnp://127.0.0.1:8611");
        // The Canon driver is offered for a printer reached over BJNP.
        assertEquals(Arrays.asList("internal|||canon_bjnp"), drivers(DriverFamiliesTest.printer("Canon MG3600", null, bjnp)));
        TransportTypeIPP ipp = new TransportTypeIPP("a._ipp._tcp.local.", "ipp://127.0.0.1:631/ipp/print", "PH4Android");
        // Over IPP the URF driver carries the printer's URF formats after a bar in its id;
        // DriverFamiliesTest's print() matches such ids by the part before that bar.
        assertEquals(Arrays.asList("internal|||urf|W8,RS300"), drivers(DriverFamiliesTest.printer("Office jet", "W8,RS300", ipp)));
        // Without URF capabilities the same IPP printer gets no driver.
        assertEquals(Arrays.asList(), drivers(DriverFamiliesTest.printer("Office jet", null, ipp)));
    }

    /** Prints a page with the driver made in another app's context (the licence check reads its package and settings). */
    private static Result printInOtherApp(Context other, String driverId, String model, PrinterStandIn standIn) throws Exception {
        TransportTypeRAW raw = new TransportTypeRAW("p._pdl-datastream._tcp.local.", "pdl://127.0.0.1:" + standIn.startRaw(0));
        Printer printer = DriverFamiliesTest.printer(model, null, raw);
        // The driver is built directly by a DriverPackInternal on the given context and attached,
        // bypassing the catalogue and PrintersManager, so it runs on the other context rather than
        // the app's.
        assertTrue(printer.attachDriver(new DriverPackInternal(other).getDriver(driverId, model, raw.getTransport())));
        Result[] printed = new Result[1];
        printer.printDocument("page", new Vector<>(Arrays.asList(DriverFamiliesTest.page())), 1, new IPrintCallback() {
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
        // Waits up to 30 s for the job to finish.
        waitFor(30000, () -> printed[0] != null);
        return printed[0];
    }

    @Test
    public void licenceCheck_inDriversPrint_anotherAppWithoutALicenceIsRefused() throws Exception {
        // Only the package name changes; every other call goes through to the test application, so
        // the settings read are the app's own.
        Context other = new ContextWrapper(app) {
            @Override
            public String getPackageName() {
                return "org.example.other";
            }
        };
        try (PrinterStandIn standIn = new PrinterStandIn()) {
            Result refused = printInOtherApp(other, "internal|||prt", "PRT PT-II", standIn);
            assertEquals(Result.PRINTING_ERROR, refused);
            assertEquals(ResultType.ERROR_FREE_VERSION, refused.getType());
            assertTrue(standIn.jobs().isEmpty());
        }
    }
}
