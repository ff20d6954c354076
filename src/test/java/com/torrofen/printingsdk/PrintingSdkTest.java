package com.torrofen.printingsdk;

import static app.printing.EngineTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;

import app.diagnostics.AppPreferences;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.PrinterStandIn;
import stubs.StoreStandIn;

/** Printing SDK: another app binds the SDK's service, finds a printer, sets it up and prints a page on it. */
@RunWith(RobolectricTestRunner.class)
public class PrintingSdkTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /** Binds the service the manifest declares for the SDK's action, as the system would. */
    private PrintingSdk bind() throws Exception {
        // The explicit package on the action intent makes resolveService pick this app's own
        // service.
        Intent intent = new Intent("com.torrofen.printservice.PrintingService").setPackage(app.getPackageName());
        ResolveInfo found = app.getPackageManager().resolveService(intent, 0);
        Class<? extends Service> type = Class.forName(found.serviceInfo.name).asSubclass(Service.class);
        // Registers the binder the created service returns under its component, so a bind to that
        // component receives it.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app.getPackageName(), found.serviceInfo.name),
                Robolectric.buildService(type, intent).create().get().onBind(intent));
        PrintingSdk sdk = new PrintingSdk(app);
        // A one-element array lets the anonymous callback set a flag that the waiting lambda can
        // read.
        boolean[] connected = new boolean[1];
        sdk.startService(new IServiceCallback() {
            @Override
            public void onServiceConnected() {
                connected[0] = true;
            }

            @Override
            public void onServiceDisconnected() {
            }
        });
        waitFor(5000, () -> connected[0]);
        return sdk;
    }

    /** A page: its left half black. */
    private static IPage page() {
        // Each fragment gets a bitmap of its own width and height: white, with black from x 0 to
        // width / 2. For example, an 832-wide fragment is black from 0 to 416.
        return fragment -> {
            Bitmap bitmap = Bitmap.createBitmap(fragment.width(), fragment.height(), Bitmap.Config.ARGB_8888);
            bitmap.eraseColor(Color.WHITE);
            Paint black = new Paint();
            black.setColor(Color.BLACK);
            new Canvas(bitmap).drawRect(0, 0, fragment.width() / 2f, fragment.height(), black);
            return bitmap;
        };
    }

    @Test
    public void printingSdk_findsPrinterSetsItUpAndPrintsAPage() throws Exception {
        try (PrinterStandIn standIn = new PrinterStandIn()) {
            standIn.answerPjlId("TSC TTP-244 Pro");
            standIn.startRaw(9100);
            // the own network is 127.0.0.2/30, so the network search probes 127.0.0.1
            ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
            LinkProperties link = new LinkProperties();
            link.addLinkAddress(new LinkAddress("127.0.0.2/30"));
            shadowOf(connectivity).setLinkProperties(connectivity.getActiveNetwork(), link);
            PrintingSdk sdk = bind();

            List<Printer> found = new ArrayList<>();
            Result[] searched = new Result[1];
            sdk.startQuickDiscoverWiFi(new IDiscoverListener.Stub() {
                @Override
                public void start() {
                }

                @Override
                public void printerFound(List<Printer> printers) {
                    // Each report replaces the list under the lock, so the test's later read sees
                    // one whole report and never a half-filled list.
                    synchronized (found) {
                        found.clear();
                        found.addAll(printers);
                    }
                }

                @Override
                public void finish(Result result) {
                    searched[0] = result;
                }
            });
            waitFor(60000, () -> searched[0] != null);
            Printer printer;
            synchronized (found) {
                assertEquals(1, found.size());
                printer = found.get(0);
            }
            // The id names the address and the pdl-datastream service type.
            assertEquals(Collections.singletonList("127.0.0.1._pdl-datastream._tcp.local."), printer.getId());

            List<DriversSearchEntry> drivers = new ArrayList<>();
            sdk.findDrivers(printer, new IFindDriversListener.Stub() {
                @Override
                public void start() {
                }

                @Override
                public void finish(List<DriversSearchEntry> entries) {
                    drivers.addAll(entries);
                }
            });
            // Waits until the driver search has reported at least one entry before setup starts.
            waitFor(10000, () -> !drivers.isEmpty());
            // The printer's first transport type is the one used for setup.
            TransportType raw = printer.getTransportTypes().get(0);
            DriverHandle tsc = new DriverHandle("internal|||tsc", "TSC TTP-244 Pro");

            Result[] setUp = new Result[1];
            sdk.setup(printer, tsc, raw, true, new ISetupPrinterListener.Stub() {
                @Override
                public void start() {
                }

                @Override
                public void finish(Result result) {
                    setUp[0] = result;
                }
            });
            waitFor(10000, () -> setUp[0] != null);
            assertEquals(Result.OK, setUp[0]);
            assertEquals(printer.getId(), sdk.getCurrentPrinter().getId());

            // Starts at -1 so that a finish that never reports a page count cannot pass the check
            // against 1.
            int[] printed = {-1};
            Result[] printResult = new Result[1];
            sdk.print(Collections.singletonList(page()), 203, new IPrintListener.Stub() {
                @Override
                public void start() {
                }

                @Override
                public void startingPrintJob() {
                }

                @Override
                public void preparePage(int page) {
                }

                @Override
                public void sendingPage(int page, int percent) {
                }

                @Override
                public boolean needCancel() {
                    return false;
                }

                @Override
                public void finishingPrintJob() {
                }

                @Override
                public void finish(Result result, int pages, int done) {
                    printed[0] = done;
                    printResult[0] = result;
                }
            });
            waitFor(30000, () -> printResult[0] != null);
            assertEquals(Result.OK, printResult[0]);
            assertEquals(1, printed[0]);
            // Waits for three jobs and checks only the last, which must hold the page.
            List<PrinterStandIn.Job> jobs = standIn.awaitJobs(3, 5000);
            // ISO-8859-1 maps every byte to one character, so the binary bitmap data inside cannot
            // break decoding of the command text around it.
            String job = new String(jobs.get(jobs.size() - 1).data, StandardCharsets.ISO_8859_1);
            // The page job must open with the size, gap and clear commands and a bitmap at 0,0,
            // and end with the print command. The job text serves as the failure message.
            assertTrue(job, job.startsWith("SIZE 4,6\r\nGAP 0,0\r\nCLS\r\nBITMAP 0,0,"));
            assertTrue(job, job.endsWith("PRINT 1,1\r\n"));
        }
    }

    @Test
    public void setLicense_theLicenceServerRefuses_answersALicenceError() throws Exception {
        try (StoreStandIn store = new StoreStandIn()) {
            AppPreferences.get(app).edit().putString("licensing_server", store.start()).commit();
            PrintingSdk sdk = bind();
            Result[] checked = new Result[1];
            sdk.setLicense("T-1", new ISetLicenseCallback.Stub() {
                @Override
                public void start() {
                }

                @Override
                public void serverCheck() {
                }

                @Override
                public void finish(Result result) {
                    checked[0] = result;
                }
            });
            waitFor(10000, () -> checked[0] != null);
            // The refusal arrives as LICENSE_ERROR with type message "1", after a POST to /license
            // carrying type subscription and the given id.
            assertEquals(Result.LICENSE_ERROR, checked[0]);
            assertEquals("1", checked[0].getType().getMessage());
            assertTrue(store.requests().get(0), store.requests().get(0).startsWith("POST /license type=subscription&id=T-1"));
        }
    }
}
