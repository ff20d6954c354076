package app.printing;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import app.core.Printer;
import app.diagnostics.AppPreferences;

import com.torrofen.printhand.App;

import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.Collections;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;

/** For tests: printers made and connected by the app's engine, and waiting for background work. */
public final class EngineTestSupport {
    private EngineTestSupport() {
    }

    /**
     * A network printer (kind 6) as the printer screens save it: the protocol as its location, the
     * URI as its comment and the driver id (null: none) as its make; connected by the engine.
     */
    public static Printer networkPrinter(String protocol, String uri, String driver) {
        PrinterManager engine = ((App) RuntimeEnvironment.getApplication()).getDocumentEngine();
        Printer printer = engine.createPrinter(6, Collections.singleton(uri), "stand-in", uri, "printer stand-in");
        printer.setLocation(protocol);
        printer.setComment(uri);
        printer.setNames(driver, "stand-in");
        PrintStatus[] connected = new PrintStatus[1];
        engine.connectPrinter(printer, status -> connected[0] = status);
        assertTrue(connected[0].succeeded);
        return printer;
    }

    /** The pdfium pack is installed (its version recorded, its library in place) and chosen as the PDF renderer. */
    public static void usePdfium() throws IOException {
        App app = (App) RuntimeEnvironment.getApplication();
        AppPreferences.get(app).edit().putString("lib_modpdfium", app.getLibraryLoader().getVersion("lib_modpdfium")).commit();
        new File(app.getLibraryLoader().internalDir("lib_modpdfium"), System.mapLibraryName("modpdfium")).createNewFile();
        app.getRenderEngineSelector().setPdfRenderer("Pdfium");
    }

    /** The device is online over Wi-Fi (its active network reaches the Internet). */
    public static void goOnline() {
        android.net.ConnectivityManager connectivity = RuntimeEnvironment.getApplication().getSystemService(android.net.ConnectivityManager.class);
        android.net.NetworkCapabilities online = org.robolectric.shadows.ShadowNetworkCapabilities.newInstance();
        shadowOf(online).addCapability(android.net.NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(online).addTransportType(android.net.NetworkCapabilities.TRANSPORT_WIFI);
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), online);
    }

    /** Runs the main looper until the condition holds, for at most timeoutMillis (background work posts back to it). */
    public static void waitFor(long timeoutMillis, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(20);
        }
        assertTrue(condition.getAsBoolean());
    }
}
