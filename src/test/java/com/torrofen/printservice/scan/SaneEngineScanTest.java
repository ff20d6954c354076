package com.torrofen.printservice.scan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.BitmapFactory;
import android.os.Looper;

import com.torrofen.printhand.App;
import com.torrofen.printhand.ScanTest;
import com.torrofen.printservice.DiscoverCallbacks;
import com.torrofen.printservice.DiscoveredService;
import com.torrofen.printservice.PrintDevice;
import com.torrofen.printservice.Result;
import com.torrofen.printservice.core.Printer;
import com.torrofen.printservice.discover.SaneDiscover;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.SanedStandIn;

/**
 * The older engine's scan path (the one the older scan screen takes): the SANE pack's library loaded,
 * the scanner found by the SANE search as a printer, its options read and set, and a page scanned
 * to a file (the printer's scan is a preview, at the scanner's lowest resolution), through
 * SaneNative with its natives standing in (stubs.SaneNativeShadow).
 */
@RunWith(RobolectricTestRunner.class)
public class SaneEngineScanTest {

    @Test
    public void scan_J21_olderEngineFindsTheScannerReadsItsOptionsAndScansAPreview() throws Exception {
        App app = (App) RuntimeEnvironment.getApplication();
        try (SanedStandIn saned = new SanedStandIn()) {
            File pack = new File(app.getFilesDir(), "sane_pack");
            new File(pack, "lib").mkdirs();
            Files.copy(new File(ScanTest.Companion.debianSaneLibrary()).toPath(), new File(pack, SaneNative.libJniName).toPath());
            new File(pack, "sane/etc/sane.d").mkdirs();
            Files.write(new File(pack, "sane/etc/sane.d/net.conf").toPath(), (saned.host() + "\n").getBytes());
            SaneNative.saneInit(pack.getPath(), app);
            assertEquals(SaneNative.LS_OK, SaneNative.libStatus());

            List<PrintDevice> found = new ArrayList<>();
            new SaneDiscover(app, 1000, new DiscoverCallbacks() {
                public void onServicesFound(List<DiscoveredService> services) { }
                public String onFailure() { return null; }
                public void resetState() { }
                public void onPrintersUpdated(List<PrintDevice> printers) { found.clear(); found.addAll(printers); }
                public void onFinished(Result result) { }
            }, null).run();
            assertEquals(1, found.size());
            Printer scanner = (Printer) found.get(0);
            assertEquals("frontend-tester", scanner.model);

            assertTrue(scanner.loadScanOptions());
            assertEquals("50.0", scanner.getScanParam("resolution").getId());
            scanner.setScanParam("resolution", new SaneOption.Value("100.0"));
            String[] result = new String[1];
            int[] error = {-1};
            File page = new File(app.getCacheDir(), "scanimage_0.jpg");
            assertTrue(scanner.runScan(new IScanCallback() {
                public void scanProgress(int percent) { }
                public void finishPreview(android.graphics.Bitmap preview) { }
                public void finishScan(String fileName, int code) { result[0] = fileName; error[0] = code; }
            }, new String[] {page.getPath()}, 100, 100, false));
            long end = System.currentTimeMillis() + 20000;
            while (error[0] == -1 && System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(5);
            }
            assertEquals(0, error[0]);
            assertEquals(page.getPath(), result[0]);
            BitmapFactory.Options size = new BitmapFactory.Options();
            size.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(page.getPath(), size);
            // 80 x 100 mm at 1 dpi; the resolution set is kept for the scans after the preview.
            assertEquals(3, size.outWidth);
            assertEquals(3, size.outHeight);
            assertEquals("100.0", scanner.getScanParam("resolution").getId());
        }
    }
}
