package app.diagnostics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import app.core.Printer;
import app.printing.PrintStatus;
import app.printing.PrinterManager;
import app.support.PrintService2;

import com.torrofen.printhand.App;

import java.net.ServerSocket;
import java.time.Duration;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.DesktopServerStandIn;

/**
 * Reachability, the engine's part: whether a saved printer is reachable (PrinterReachability, as the
 * print service and the preview ask it) and the status query that connects a printer
 * (PrinterStatusQueue).
 */
@RunWith(RobolectricTestRunner.class)
public class ReachabilityTest {
    private static final String PRINTERS = "<?xml version=\"1.0\" encoding=\"utf-8\"?><data><printers><printer>"
            + "<title>Office</title><public-id>p-7</public-id><details>"
            + "<capabilities stripes=\"false\" color=\"1\" duplex=\"1\"/>"
            + "</details></printer></printers></data>";

    private final App app = (App) RuntimeEnvironment.getApplication();

    @Test
    public void reachability_hostPrinterOnLoopbackIsReachable() {
        // The print ports are probed on the printer's host; one that answers, even by refusing,
        // makes it reachable.
        Printer printer = rawPrinter("127.0.0.1", 9);
        // After the check, getStatus returns the same TRUE, so the answer is kept for the printer.
        assertEquals(Boolean.TRUE, check(printer));
        assertEquals(Boolean.TRUE, PrinterReachability.getStatus(printer));
    }

    @Test
    public void reachability_serverPrinterLiveThenAtClosedPort() throws Exception {
        Printer printer = app.getDocumentEngine().createPrinter(5, Collections.singleton("p-7@desk"), "Office",
                "p-7@desk", "desktop server");
        try (DesktopServerStandIn server = new DesktopServerStandIn(PRINTERS)) {
            PrintService2.INSTANCE.getServices().put("desk",
                    new PrintService2.ServiceHost("desk", "desk", "127.0.0.1", server.start(0), false));
            assertEquals(Boolean.TRUE, check(printer));
        }
        int closed;
        // Opening and then closing a socket yields a port with nothing listening, so the
        // connection is refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            closed = socket.getLocalPort();
        }
        PrintService2.INSTANCE.getServices().put("desk", new PrintService2.ServiceHost("desk", "desk", "127.0.0.1", closed, false));
        // The printer was reachable just before, and the stored status now changes to FALSE.
        assertEquals(Boolean.FALSE, check(printer));
        assertEquals(Boolean.FALSE, PrinterReachability.getStatus(printer));
    }

    @Test
    public void statusQueue_connectsPrinterOrLeavesStatusUnknown() throws Exception {
        Printer printer = rawPrinter("127.0.0.2", 9);
        PrintStatus status = request(printer);
        // A successful status query also marks the printer ready and stores it as reachable.
        assertTrue(status.succeeded);
        assertTrue(printer.isReady());
        assertEquals(Boolean.TRUE, PrinterReachability.getStatus(printer));

        Printer unknown = rawPrinter("127.0.0.3", 9);
        // With the location changed, the query ends with code 8 and no reachability is stored, so
        // getStatus stays null.
        unknown.setLocation("SMTP");
        status = request(unknown);
        assertEquals(8, status.code);
        assertNull(PrinterReachability.getStatus(unknown));
    }

    /** A printer of kind 6 at this address with a raw URI, not yet connected. */
    private Printer rawPrinter(String host, int port) {
        PrinterManager engine = app.getDocumentEngine();
        // Each test uses its own loopback address, so a status stored for one printer does not
        // carry over to another.
        Printer printer = engine.createPrinter(6, Collections.singleton(host), "Stand-in", host, "raw");
        printer.setLocation("RAW");
        printer.setComment("raw://" + host + ":" + port);
        return printer;
    }

    private Boolean check(Printer printer) {
        // Slot 0 holds the answer and slot 1 marks that the callback ran. A null answer alone
        // could not show that.
        Object[] result = { null, false };
        PrinterReachability.checkStatus(app, printer, true, reachable -> {
            result[0] = reachable;
            result[1] = true;
            // The callback is a Kotlin function type, so the Java lambda returns Unit.
            return kotlin.Unit.INSTANCE;
        });
        await(result);
        return (Boolean) result[0];
    }

    private PrintStatus request(Printer printer) {
        Object[] result = { null, false };
        PrinterStatusQueue.requestStatus(app, printer, status -> {
            result[0] = status;
            result[1] = true;
            return kotlin.Unit.INSTANCE;
        });
        await(result);
        return (PrintStatus) result[0];
    }

    /** Runs the main looper until the callback (which is posted there) has run. */
    private static void await(Object[] result) {
        // Polls for up to 20 seconds, idling the main looper in 50 ms steps so the posted callback
        // can run.
        long end = System.currentTimeMillis() + 20_000;
        while (!(Boolean) result[1] && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                break;
            }
        }
        // Fails the test if no answer came before the time ran out.
        assertTrue("no answer", (Boolean) result[1]);
    }
}
