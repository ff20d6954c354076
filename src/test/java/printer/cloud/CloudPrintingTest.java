package printer.cloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.preference.PreferenceManager;

import app.core.Printer;
import app.printing.PrintStatus;

import com.torrofen.printhand.App;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import kotlin.coroutines.EmptyCoroutineContext;
import kotlinx.coroutines.BuildersKt;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.support.DesktopServerPrintingTest;
import options.MediaList;
import stubs.CloudPrintStandIn;

/** Printing to a business printer of the cloud print service, through the app's engine. */
@RunWith(RobolectricTestRunner.class)
public class CloudPrintingTest {
    /**
     * Bin 2 is the default and only bin, and A4 (format 9) the only paper; the capabilities offer
     * colour and duplex, yet the first test's job asks for neither.
     */
    private static final String PRINTER = "<printer><owner id=\"u-1\"><name>Ann</name></owner>"
            + "<title>Front desk</title><public-id>c-3</public-id><details>"
            + "<bins default=\"2\"><bin bin=\"2\" name=\"Tray 2\"/></bins>"
            + "<paper-formats default=\"9\"><paper-format format=\"9\" name=\"A4\" width=\"2100\" height=\"2970\"/></paper-formats>"
            + "<capabilities stripes=\"false\" color=\"1\" duplex=\"1\"/>"
            + "</details></printer>";

    /**
     * The user id u-1 matches the owner id in PRINTER.
     */
    private final CloudPrintStandIn service = new CloudPrintStandIn("ann", "secret", "u-1");
    private final App app = (App) RuntimeEnvironment.getApplication();

    @Before
    public void start() throws Exception {
        // JUnit builds a new test instance, and so a new service, for each test, so no printers,
        // jobs or calls carry over between tests.
        service.addPrinter("c-3", PRINTER);
        service.start(0);
    }

    @After
    public void stop() {
        service.close();
    }

    @Test
    public void cloudPrint_signedInPrinterGetsJobPagesAndClosedJob() throws Exception {
        signIn("ann", "secret");
        Printer printer = cloudPrinter();
        assertTrue(DesktopServerPrintingTest.connect(printer).succeeded);

        // Two pages, each uploaded on its own and numbered n/2.
        PrintStatus status = DesktopServerPrintingTest.print(printer, 2);

        assertTrue(status.message, status.succeeded);
        CloudPrintStandIn.Job job = service.jobs().get(0);
        assertTrue(job.xml, job.xml.contains("<printer>c-3</printer><paper-format>9</paper-format>"));
        // Colour and duplex are sent as 0 although the printer offers both; the default bin 2 is
        // sent.
        assertTrue(job.xml, job.xml.contains("<color>0</color><duplex>0</duplex><bin>2</bin><copies>1</copies>"));
        assertEquals(2, job.uploads.size());
        assertEquals("1/2", job.uploads.get(0).page);
        assertEquals("2/2", job.uploads.get(1).page);
        assertEquals("1", job.status);
        assertEquals("2", job.pages);
        // sign-in, printer list and job each open a session and close it with a log off
        assertEquals(Arrays.asList("Login", "Logoff", "Login", "Logoff", "Login", "PrePostJob2", "upload", "upload",
                "UpdateJob", "Logoff"), service.calls());
    }

    @Test
    public void cloudPrint_signInWithWrongPasswordIsRefused() throws Exception {
        // A refused login gives no token, only the service's error text.
        PrintApi.LoginResult result = login("ann", "wrong");

        assertEquals(null, result.getToken());
        assertEquals("Wrong login or password", result.getError());
    }

    @Test
    public void cloudPrint_withoutSignInOrAfterLogoutConnectFailsWithCode4() throws Exception {
        Printer printer = cloudPrinter();
        // Nothing is stored in the settings yet, so connect fails with this message.
        assertEquals("Not signed", DesktopServerPrintingTest.connect(printer).message);

        signIn("ann", "secret");
        // Logs the session out at the service but leaves the token in the settings, so connect
        // presents a token the service no longer accepts.
        BuildersKt.runBlocking(EmptyCoroutineContext.INSTANCE, (scope, continuation) -> PrintApi.INSTANCE.logout(
                app.getDeviceInfo(), service.url(), prefs().getString("auth_printhand_cloud_print_token", null), continuation));
        PrintStatus status = DesktopServerPrintingTest.connect(printer);

        assertEquals(4, status.code);
        assertEquals("Session expired", status.message);
    }

    @Test
    public void cloudPrint_jobForPrinterGoneFromAccountFailsWithServiceMessage() throws Exception {
        signIn("ann", "secret");
        Printer printer = cloudPrinter();
        assertTrue(DesktopServerPrintingTest.connect(printer).succeeded);
        // Removed after connect succeeded, so the failure only shows when the job is posted: the
        // service's message comes back with code 8, no job is kept, and the session is still
        // logged off last.
        service.removePrinter("c-3");

        PrintStatus status = DesktopServerPrintingTest.print(printer, 1);

        assertEquals(8, status.code);
        assertEquals("Printer c-3 not found", status.message);
        assertTrue(service.jobs().isEmpty());
        List<String> calls = service.calls();
        assertEquals("Logoff", calls.get(calls.size() - 1));
    }

    @Test
    public void cloudPrint_paperWithAreaKeepsItsMargins() throws Exception {
        // c-3 is registered again with a printable area: 5 mm in from left and right (50 tenths,
        // 2100 - 50 - 2000 = 50) and 6 mm from top and bottom (60, 2970 - 60 - 2850 = 60).
        service.addPrinter("c-3", PRINTER.replace("height=\"2970\"/>",
                "height=\"2970\" area-x=\"50\" area-y=\"60\" area-width=\"2000\" area-height=\"2850\"/>"));
        signIn("ann", "secret");
        Printer printer = cloudPrinter();
        assertTrue(DesktopServerPrintingTest.connect(printer).succeeded);

        // The margins come from the A4 media size among the options selected for the printer after
        // connecting.
        MediaList.MediaSize a4 = DesktopServerPrintingTest.find(DesktopServerPrintingTest.selectedOptions(printer), MediaList.MediaSize.class);

        // 5 mm left and right, 6 mm top and bottom, in points
        assertEquals(Arrays.asList(14, 17, 14, 17), Arrays.asList(a4.leftMargin, a4.topMargin, a4.rightMargin, a4.bottomMargin));
    }

    /** A business printer of the account as the printer screen saves it (kind 8). */
    private Printer cloudPrinter() {
        return app.getDocumentEngine().createPrinter(8, Collections.singleton("c-3"), "Front desk", "Ann", "");
    }

    /** Signs in as the remote printer picker does: the service address and the token go to the settings. */
    private void signIn(String login, String password) throws Exception {
        PrintApi.LoginResult result = login(login, password);
        prefs().edit().putString("auth_printhand_cloud_print_server", service.url())
                .putString("auth_printhand_cloud_print_token", result.getToken()).commit();
    }

    private PrintApi.LoginResult login(String login, String password) throws Exception {
        // runBlocking runs the suspend call from Java; any exception from it is rethrown wrapped
        // in IllegalStateException, since the lambda may throw no checked exception.
        return BuildersKt.runBlocking(EmptyCoroutineContext.INSTANCE, (scope, continuation) -> {
            try {
                return PrintApi.INSTANCE.loginToken(app.getDeviceInfo(), service.url(), login, password, continuation);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
    }

    private android.content.SharedPreferences prefs() {
        // The default settings store: signIn writes the server and token here, and the logout test
        // reads the token back from it.
        return PreferenceManager.getDefaultSharedPreferences(app);
    }
}
