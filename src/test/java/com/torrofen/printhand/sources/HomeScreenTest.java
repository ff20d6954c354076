/*
 * Drives the home screen and the settings screens under Robolectric and checks what they show and
 * store: source tiles, the terms dialog, the source order pages, printers, libraries, cloud
 * accounts, dialog reminders, number settings and the choice of preview. Each test first prepares
 * shared state, such as default preferences, the document engine's printers, managed restrictions
 * or registered content providers, and then launches ActivityMain. When a click starts a screen,
 * the caller's shadow records the intent and started() builds that screen from it. A path such as
 * home, settings, page is therefore walked one activity at a time. Dialogs are found through
 * ShadowDialog, and the main looper is idled after clicks whose effects are posted.
 */
package com.torrofen.printhand.sources;

import static com.torrofen.printhand.sources.SourcesTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.RestrictionsManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.facebook.internal.FacebookInitProvider;
import com.sun.net.httpserver.HttpServer;
import com.torrofen.printhand.App;
import com.torrofen.printhand.PickerTestSupport;
import com.torrofen.printhand.R;
import com.torrofen.printhand.ui.ActivityDetails;
import com.torrofen.printhand.ui.ActivityMain;
import com.torrofen.printhand.ui.ActivityPreviewFilesPDF;
import com.torrofen.printhand.ui.ActivityPreviewImages;
import com.torrofen.printhand.ui.ActivityPreviewText;
import com.torrofen.printhand.ui.ActivityWithProgress;
import com.torrofen.printhand.ui.FragmentDashboard;
import com.torrofen.printhand.ui.DriversBrowserTest;
import com.torrofen.printhand.ui.widget.LibraryInfo;
import com.torrofen.printhandutils.FileLocations;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import analytics.Analytics;
import app.printer.ui.PrinterItemView;
import app.printing.EngineTestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import stubs.DeviceDataStandIn;

/** The home screen, the sources menu and settings, with the rules they rest on. */
@RunWith(RobolectricTestRunner.class)
public class HomeScreenTest {

    @Test
    public void start_homeShowsEnabledSourcesAndCurrentPrinter() {
        // Terms are marked accepted before launch, so no terms dialog covers the home screen and
        // the printer dialog opened later is the latest one.
        termsAccepted();
        App app = (App) RuntimeEnvironment.getApplication();
        // The current printer is set on the engine before launch, so the title checked below comes
        // from this printer.
        app.getDocumentEngine().setCurrentPrinter(EngineTestSupport.networkPrinter("RAW", "socket://127.0.0.1:9100", "esc_bitmap"));

        ActivityMain main = launchMain();
        List<String> tiles = tiles(main);
        // tiles() reads the menu container in child order, so index 0 and the last index check the
        // grid's two ends, with enabled sources such as Contacts between them.
        assertEquals("Scan", tiles.get(0));
        assertTrue(tiles.contains("Contacts"));
        assertEquals("More", tiles.get(tiles.size() - 1));
        assertTrue(text(main, R.id.view_title).contains("stand-in"));
        // A free user sees the premium button and banner.
        assertTrue(shown(main, R.id.premium_button));
        assertTrue(shown(main, R.id.premium_banner));

        // A tap on the current-printer row offers the saved printer, marked as the current one.
        main.findViewById(R.id.printer_footer).performClick();
        // The click's dialog is shown through the main looper, and idling it first makes
        // getLatestDialog return that dialog.
        shadowOf(Looper.getMainLooper()).idle();
        // Row 0 of the dialog's list is the one saved printer, read from the list's laid-out
        // children.
        View row = ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView().getChildAt(0);
        assertTrue(((TextView) row.findViewById(R.id.title)).getText().toString().contains("stand-in"));
        // The visible badge marks this row as the current printer.
        assertTrue(row.findViewById(R.id.badge).isShown());
    }

    @Test
    public void contacts_tileOpensPickerAndResultOpensContactsPreview() throws Exception {
        termsAccepted();
        // Registers the contacts authority with tables for contacts, their data rows and photos;
        // the rows added below all use the lookup key k1, which the path patterns carry in their
        // capture group.
        DeviceDataStandIn provider = DeviceDataStandIn.register(ContactsContract.AUTHORITY)
                .table("/contacts", "contacts", "lookup TEXT, display_name TEXT, display_name_alt TEXT, has_phone_number INTEGER")
                .table("/data", "data", "lookup TEXT, mimetype TEXT, data1 TEXT, data2 INTEGER, data3 TEXT, data4 TEXT,"
                        + " data5 TEXT, data6 TEXT, data7 TEXT, data8 TEXT, data9 TEXT, data10 TEXT, data11 TEXT,"
                        + " data12 TEXT, data13 TEXT, data14 TEXT, data15 TEXT")
                .route("/contacts/lookup/([^/]+)/data", "data lookup")
                .table("/contacts/lookup/([^/]+)/photo", "photo lookup", "lookup TEXT, data15 BLOB");
        // An 8 by 8 bitmap compressed to PNG gives real image bytes for the photo row's BLOB
        // column.
        android.graphics.Bitmap photo = android.graphics.Bitmap.createBitmap(8, 8, android.graphics.Bitmap.Config.ARGB_8888);
        java.io.ByteArrayOutputStream png = new java.io.ByteArrayOutputStream();
        photo.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, png);
        provider.row("photo", "lookup", "k1", "data15", png.toByteArray());
        // has_phone_number is 0, so the contact carries only its names and its photo.
        provider.row("contacts", "lookup", "k1", "display_name", "Ann Lee", "display_name_alt", "Lee, Ann", "has_phone_number", 0);
        grant(Manifest.permission.READ_CONTACTS);
        ActivityMain main = launchMain();

        tile(main, "contacts").performClick();
        Intent pick = shadowOf(main).getNextStartedActivity();
        // The tile starts the picker by class name, and that intent is then used to build the
        // picker activity by hand.
        assertEquals("com.torrofen.printhand.ContactsPickerActivity", pick.getComponent().getClassName());
        Activity picker = Robolectric.buildActivity(com.torrofen.printhand.ContactsPickerActivity.class, pick).setup().get();
        // The waits let the picker's list fill before row 0 is clicked, and let the pick finish
        // before its result is read.
        idle(1000);
        row(picker.findViewById(R.id.contacts_list), 0).performClick();
        idle(2000);

        // The picker's result is handed back to main as the answer to the same intent, and that is
        // how the home screen reaches the contacts preview whose title counts the one contact
        // picked.
        shadowOf(main).receiveResult(pick, Activity.RESULT_OK, result(picker));
        assertEquals("1 contact", previewTitle(main));
    }

    /** Hosts the older home, FragmentDashboard, on a phone (no details pane), as the older main screen did. */
    public static class OlderHome extends ActivityWithProgress {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // commitNow adds the fragment synchronously, so its dashboard view exists by the time
            // setup() returns and the test can look tiles up in it.
            getSupportFragmentManager().beginTransaction().add(android.R.id.content, new FragmentDashboard()).commitNow();
        }
    }

    @Test
    public void olderHome_tileOpensItsDetailsScreen() {
        OlderHome home = Robolectric.buildActivity(OlderHome.class).setup().get();
        // The tile is found by its tag inside the dashboard, and its click starts the details
        // screen with that tag as the type extra.
        home.findViewById(R.id.dashboard).findViewWithTag("gmail").performClick();
        Intent details = shadowOf(home).getNextStartedActivity();
        assertEquals(ActivityDetails.class.getName(), details.getComponent().getClassName());
        assertEquals("gmail", details.getStringExtra("type"));
    }

    @Test
    public void terms_firstStartShowsTermsAndAcceptingEndsThem() {
        // termsAccepted is not called here, so the preferences hold no terms flag and the first
        // launch shows the terms dialog.
        App app = (App) RuntimeEnvironment.getApplication();
        launchMain();
        androidx.appcompat.app.AlertDialog terms = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(terms.isShowing());
        // Analytics stays off while the terms are pending and is on only after the neutral button
        // accepts them.
        assertFalse(Analytics.isEnabled());
        terms.getButton(androidx.appcompat.app.AlertDialog.BUTTON_NEUTRAL).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(terms.isShowing());
        assertFalse(app.needsTermsAcceptance());
        assertTrue(Analytics.isEnabled());

        // Clearing ShadowDialog means that a null latest dialog after the second launch proves no
        // new terms dialog was shown.
        ShadowDialog.reset();
        launchMain();
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void terms_exitFinishesTheHomeScreen() {
        // Without accepted terms the dialog appears; its positive button, named through the
        // framework AlertDialog constant that both dialog classes take from DialogInterface,
        // finishes ActivityMain.
        ActivityMain main = launchMain();
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling lets the posted click handling run before isFinishing is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(main.isFinishing());
    }

    /** A source hidden in the menu order page leaves the home grid. */
    @Test
    public void sourcesMenu_hiddenSourceLeavesTheHomeGridAfterRestart() throws Exception {
        termsAccepted();
        ActivityMain main = launchMain();

        // The "more" tile's page: files hidden.
        tile(main, "more").performClick();
        // The more tile starts the order page, and started() builds it from the intent that main
        // recorded.
        Activity order = started(main);
        // The page's list is the first child of settings_content.
        RecyclerView rows = (RecyclerView) ((ViewGroup) order.findViewById(R.id.settings_content)).getChildAt(0);
        for (int i = 0; i < rows.getAdapter().getItemCount(); i++) {
            // contentEquals compares the CharSequence directly; clicking the Files row unchecks
            // it, which hides the source.
            if ("Files".contentEquals(((TextView) row(rows, i).findViewById(R.id.checked_text)).getText())) {
                row(rows, i).performClick();
            }
        }

        // A fresh ActivityMain is launched because the grid is built when the screen starts.
        List<String> tiles = tiles(launchMain());
        assertTrue(tiles.contains("Contacts"));
        assertFalse(tiles.contains("Files"));
    }

    /** Both source order pages count positions alike, so the home grid takes the order each page shows. */
    @Test
    public void sourcesMenu_orderShownOnEitherPageIsTheHomeGridsOrder() throws Exception {
        termsAccepted();
        ActivityMain main = launchMain();

        // The "more" tile's page: the fourth row (Web pages) dragged by its handle above the third (Photos).
        tile(main, "more").performClick();
        Activity order = started(main);
        RecyclerView rows = (RecyclerView) ((ViewGroup) order.findViewById(R.id.settings_content)).getChildAt(0);
        // Moving row 3 above row 2 swaps the two, so Photos ends at index 3.
        dragByHandle(rows, 3, 2);
        List<String> shown = new ArrayList<>();
        for (int i = 0; i < rows.getAdapter().getItemCount(); i++) {
            shown.add(SourcesTestSupport.text(row(rows, i), R.id.checked_text));
        }
        // More is appended because it is not a row on the page but always ends the home grid.
        shown.add("More");
        assertEquals("Photos", shown.get(3));
        // The whole list must match, so both the swapped pair and every untouched position are
        // checked.
        assertEquals(shown, tiles(launchMain()));

        // Settings > Home screen sources: Scan dragged from row 0 to row 3.
        shadowOf(main).clickMenuItem(101);
        Activity settings = started(main);
        // Buttons on the settings screen are found by tag; the menu tag opens the sources page.
        settings.findViewById(R.id.btn_holder).findViewWithTag("menu").performClick();
        Activity details = started(settings);
        ListView list = (ListView) ((ViewGroup) details.findViewById(R.id.details_content)).getChildAt(0);
        // layout() gives the ListView a size so that it creates row views; drag() needs them to
        // find row centres.
        layout(list);
        // Scan moves from row 0 to row 3, so rows 1 to 3 each move up one and Scan becomes the
        // fourth row.
        drag(list, 0, 3);
        // The checked mark moves with the row, so Scan stays enabled at its new place.
        assertTrue(list.isItemChecked(3));
        // The expected order now comes from the settings page's adapter, and the grid relaunched
        // below must match it.
        shown = sourceTitles(details, list);
        assertEquals("Scan", shown.get(3));
        assertEquals(shown, tiles(launchMain()));
    }

    /** A source the device's management hides keeps its stored place, so a drag on the settings page stores the order shown. */
    @Test
    public void sourcesMenu_dragPastAHiddenSourceStoresTheOrderShown() throws Exception {
        termsAccepted();
        launchMain();
        Application app = RuntimeEnvironment.getApplication();
        Bundle managed = new Bundle();
        // Setting source_files to false in the managed bundle hides Files through the device's
        // restrictions rather than through the user's order.
        managed.putBoolean("source_files", false);
        shadowOf((RestrictionsManager) app.getSystemService(Context.RESTRICTIONS_SERVICE)).setApplicationRestrictions(managed);
        // The restrictions-changed broadcast, followed by an idle looper, lets the app take in the
        // new bundle before the settings page opens.
        app.sendBroadcast(new Intent("android.intent.action.APPLICATION_RESTRICTIONS_CHANGED"));
        shadowOf(Looper.getMainLooper()).idle();

        Activity details = settingsPage("menu");
        ListView list = (ListView) ((ViewGroup) details.findViewById(R.id.details_content)).getChildAt(0);
        layout(list);
        // The drag passes the place where Files is kept out of view, and the order stored after
        // the drop must still equal the order the page shows.
        drag(list, 0, 3);
        List<String> shown = sourceTitles(details, list);
        assertEquals("Scan", shown.get(3));
        assertEquals(shown, tiles(launchMain()));
    }

    /** The sources as the settings page lists them, then the "More" tile that ends the home grid. */
    private static List<String> sourceTitles(Activity details, ListView list) {
        List<String> shown = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) {
            // Each row's title is resolved from its MenuItem's string resource, so it compares
            // with the tile text as shown.
            shown.add(details.getString(((com.torrofen.printhand.ui.widget.MenuItem) list.getItemAtPosition(i)).getTitleResId()));
        }
        shown.add("More");
        return shown;
    }

    @Test
    public void settings_advancedTimeoutChangedAndReset() {
        termsAccepted();
        App app = (App) RuntimeEnvironment.getApplication();
        Activity protocol = protocolSettings();
        // Row 2 of the Transport list is the IPP timeout, as the assertion reads it from the
        // engine options.
        setNumber(protocol, 2, "5000");
        assertEquals(5000, app.getDocumentEngine().getOptions().getIppTimeout());

        // Reset returns the transport options to their defaults; for the IPP timeout that is 2000.
        protocol.findViewById(R.id.reset_settings).performClick();
        assertEquals(2000, app.getDocumentEngine().getOptions().getIppTimeout());
    }

    @Test
    public void settings_printersListChoosesTheCurrentPrinterAndAddsOne() throws Exception {
        termsAccepted();
        App app = (App) RuntimeEnvironment.getApplication();
        app.getDocumentEngine().setCurrentPrinter(EngineTestSupport.networkPrinter("RAW", "socket://127.0.0.1:9100", "esc_bitmap"));
        // After two printers are set as current, the list holds three rows: both printers and a
        // last row that starts ActivityPrinter.
        app.getDocumentEngine().setCurrentPrinter(EngineTestSupport.networkPrinter("LPD", "lpd://127.0.0.1:515/q", "esc_bitmap"));
        ActivityMain main = launchMain();
        shadowOf(main).clickMenuItem(101);
        Activity settings = started(main);
        settings.findViewById(R.id.btn_holder).findViewWithTag("printers").performClick();
        Activity printers = started(settings);
        ListView list = printers.findViewById(android.R.id.list);
        assertEquals(3, list.getAdapter().getCount());

        // A click on row 0 makes the first saved printer current and checks its row.
        list.performItemClick(null, 0, 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(app.getDocumentEngine().getPrinters().get(0), app.getDocumentEngine().getCurrentPrinter());
        assertTrue(((android.widget.Checkable) list.getAdapter().getView(0, null, list)).isChecked());

        // The current printer's row opens its options; a driver picked from the drivers list there
        // (the last row at its top, after the folders) is set up for the printer.
        list.performItemClick(null, 0, 0);
        // A second click on the row that is now current opens its options screen instead of
        // changing the current printer.
        Activity options = started(printers);
        ViewGroup rows = options.findViewById(R.id.printer_options);
        View driverRow = null;
        for (int i = 0; i < rows.getChildCount(); i++) {
            // The driver row is the one whose title shows the driver string; all rows are scanned,
            // so the last match wins.
            if (app.getString(R.string.driver).equals(SourcesTestSupport.text(rows.getChildAt(i), R.id.title))) {
                driverRow = rows.getChildAt(i);
            }
        }
        driverRow.performClick();
        Intent pick = shadowOf(options).getNextStartedActivity();
        Activity drivers = Robolectric.buildActivity(com.torrofen.printhand.DriversActivity.class, pick).setup().get();
        // The wait lets the drivers list fill before its last row is read.
        idle(500);
        RecyclerView driverList = drivers.findViewById(R.id.list);
        // Clicking the last row picks a driver, and the picker's result carries it as driver_name.
        row(driverList, driverList.getAdapter().getItemCount() - 1).performClick();
        shadowOf(options).receiveResult(pick, Activity.RESULT_OK, result(drivers));
        String picked = result(drivers).getStringExtra("driver_name");
        // Polls for up to 10 seconds, idling the main looper each round so posted work runs, until
        // the options screen sets RESULT_OK after setting up the driver.
        EngineTestSupport.waitFor(10000, () -> {
            shadowOf(Looper.getMainLooper()).idle();
            return shadowOf(options).getResultCode() == Activity.RESULT_OK;
        });
        assertEquals(picked, app.getDocumentEngine().getCurrentPrinter().getDriver().getName());

        // Row 2, after both printers, starts ActivityPrinter to add a printer.
        list.performItemClick(null, 2, 2);
        assertEquals(com.torrofen.printhand.ui.ActivityPrinter.class.getName(), shadowOf(printers).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void settings_librariesPageInstallsAPackAndRemovesIt() throws Exception {
        termsAccepted();
        App app = (App) RuntimeEnvironment.getApplication();
        // The pack server is stopped in finally, so a failed assertion leaves no server running.
        HttpServer packServer = DriversBrowserTest.servePack(app);
        try {
            EngineTestSupport.goOnline();
            ListView list = settingsPage("buttonsList").findViewById(android.R.id.list);
            int row = 0;
            // The row index is found by the LibraryInfo key rather than taken as a fixed position.
            while (!"drv_hplip".equals(((LibraryInfo) list.getAdapter().getItem(row)).getKey())) {
                row++;
            }
            // The manage button is the row view's third child; its text switches between install
            // and remove.
            Button manage = (Button) ((ViewGroup) list.getAdapter().getView(row, null, list)).getChildAt(2);
            manage.performClick();
            File library = new File(FileLocations.getLibraryDir(app, "drv_hplip"), "libhplip.so");
            // The install finishes in the background, so the wait ends only when the library file
            // exists and the button reads remove.
            EngineTestSupport.waitFor(10000, () -> library.exists() && app.getString(R.string.remove).contentEquals(manage.getText()));

            // Removal is checked right after the click, so deleting the file and resetting the
            // button text happen during the click itself.
            manage.performClick();
            assertFalse(library.exists());
            assertEquals(app.getString(R.string.install), manage.getText().toString());
            // Its version is forgotten too, so that installing it again downloads it.
            EngineTestSupport.waitFor(10000, () -> !app.getLibraryLoader().isUpToDate("drv_hplip"));
        } finally {
            // stop(0) closes the server without waiting for open exchanges.
            packServer.stop(0);
        }
    }

    @Test
    public void settings_cloudPageSignsOutOfAnAccount() throws Exception {
        termsAccepted();
        PickerTestSupport.freshViewModelFactory();
        Robolectric.setupContentProvider(FacebookInitProvider.class, "com.torrofen.printhand.FacebookInitProvider");
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        // Both Gmail tokens are committed before the page opens, so Gmail is listed as signed in.
        prefs.edit().putString("gmail_refresh_token", "r1").putString("gmail_access_token", "a1").commit();
        ListView list = settingsPage("cloud").findViewById(android.R.id.list);
        // Rows are found by account name, since restrictions can leave accounts out and move
        // positions.
        int row = accounts(list).indexOf("Gmail");
        assertEquals("Signed in", accountState(list, row));

        // A click on a signed-in account asks for confirmation, and the positive button signs out
        // by clearing both tokens.
        list.performItemClick(null, row, row);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(prefs.getString("gmail_refresh_token", null));
        assertNull(prefs.getString("gmail_access_token", null));
        // Reading the same row again shows that the list was refreshed after the sign-out.
        assertEquals("Not signed in", accountState(list, row));
    }

    @Test
    public void settings_cloudAccountOfARestrictedSourceIsLeftOut() {
        termsAccepted();
        Application app = RuntimeEnvironment.getApplication();
        Robolectric.setupContentProvider(FacebookInitProvider.class, "com.torrofen.printhand.FacebookInitProvider");
        Bundle managed = new Bundle();
        // Restricting source_gmail removes its cloud account from the list, while accounts of
        // allowed sources such as Dropbox stay.
        managed.putBoolean("source_gmail", false);
        shadowOf((RestrictionsManager) app.getSystemService(Context.RESTRICTIONS_SERVICE)).setApplicationRestrictions(managed);
        app.sendBroadcast(new Intent("android.intent.action.APPLICATION_RESTRICTIONS_CHANGED"));
        shadowOf(Looper.getMainLooper()).idle();

        List<String> accounts = accounts(settingsPage("cloud").findViewById(android.R.id.list));
        assertFalse(accounts.contains("Gmail"));
        assertTrue(accounts.contains("Dropbox"));
    }

    @Test
    public void settings_dialogsPageResetsADontAskAgain() {
        termsAccepted();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        prefs.edit().putBoolean("DontAskSetupPrinter", true).commit();
        ListView list = settingsPage("dialog").findViewById(android.R.id.list);
        // Row 0's check is the reverse of DontAskSetupPrinter: with the flag true the row is
        // unchecked, and row 1 stays checked on its default.
        assertFalse(list.isItemChecked(0));
        assertTrue(list.isItemChecked(1));

        // Checking row 0 writes the flag as false, so the setup printer question is asked again.
        list.performItemClick(null, 0, 0);
        assertTrue(list.isItemChecked(0));
        assertFalse(prefs.getBoolean("DontAskSetupPrinter", true));
    }

    @Test
    public void settings_numberTooLargeIsRefusedAndTheValueKept() {
        termsAccepted();
        App app = (App) RuntimeEnvironment.getApplication();
        Activity protocol = protocolSettings();
        // Row 3 of the Transport list is the LPD timeout.
        setNumber(protocol, 3, "4000");
        // 99999999999 is larger than Integer.MAX_VALUE (2147483647), so the entry is refused and
        // 4000 is kept.
        setNumber(protocol, 3, "99999999999");
        assertEquals(4000, app.getDocumentEngine().getOptions().getLpdTimeout());
        // An empty field gives the default back.
        setNumber(protocol, 3, "");
        // An empty entry restores the LPD default of 15000.
        assertEquals(15000, app.getDocumentEngine().getOptions().getLpdTimeout());
    }

    /** The preview for a picked file: the type it came with, else its extension, else its content. */
    @Test
    public void previewChosenByHintThenExtensionThenContent() throws Exception {
        termsAccepted();
        ActivityMain main = launchMain();
        // scan has no extension, so the image/png type picks the images preview; notes.txt arrives
        // with the generic octet-stream type, so its extension picks text; report has neither, so
        // its leading %PDF bytes pick the PDF preview.
        assertEquals(ActivityPreviewImages.class.getName(), picked(main, "dropbox", "scan", "image/png", "x").getComponent().getClassName());
        assertEquals(ActivityPreviewText.class.getName(), picked(main, "dropbox", "notes.txt", "application/octet-stream", "x").getComponent().getClassName());
        assertEquals(ActivityPreviewFilesPDF.class.getName(), picked(main, "files", "report", null, "%PDF-1.4\n").getComponent().getClassName());
        // Content that is not printable (here none at all) opens nothing and says so.
        assertNull(picked(main, "files", "data", null, ""));
        // picked() returned null because nothing started, and the dialog that ended its wait is
        // the message.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void sourceSwitchedOffByRestrictionOrSettingsStaysHidden() {
        termsAccepted();
        Application app = RuntimeEnvironment.getApplication();
        Bundle managed = new Bundle();
        // Restricting source_contacts hides Contacts, while Files is still allowed and stays.
        managed.putBoolean("source_contacts", false);
        shadowOf((RestrictionsManager) app.getSystemService(Context.RESTRICTIONS_SERVICE)).setApplicationRestrictions(managed);
        app.sendBroadcast(new Intent("android.intent.action.APPLICATION_RESTRICTIONS_CHANGED"));
        shadowOf(Looper.getMainLooper()).idle();

        List<String> tiles = tiles(launchMain());
        assertFalse(tiles.contains("Contacts"));
        // No messages provider on this device: PrintHandSettings leaves the source out.
        assertFalse(tiles.contains("Messages"));
        assertTrue(tiles.contains("Files"));
    }

    private static ActivityMain launchMain() {
        // setup() takes the activity through create, start and resume, so its views can be queried
        // right away.
        return Robolectric.buildActivity(ActivityMain.class).setup().get();
    }

    /** The terms were accepted on an earlier start. */
    private static void termsAccepted() {
        // commit writes synchronously, so the flag is stored before the next launch reads it.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("terms_not_confirmed", false).commit();
    }

    /** Settings > the page of this tile, from the home screen's menu. */
    private static Activity settingsPage(String type) {
        ActivityMain main = launchMain();
        shadowOf(main).clickMenuItem(101);
        Activity settings = started(main);
        // The tag selects which settings page the button opens.
        settings.findViewById(R.id.btn_holder).findViewWithTag(type).performClick();
        return started(settings);
    }

    private static List<String> accounts(ListView list) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // getView with a null convert view inflates a new row each time, so the text comes
            // from the adapter's current data.
            names.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(android.R.id.text1)).getText().toString());
        }
        return names;
    }

    private static String accountState(ListView list, int row) {
        // text2 holds the account's sign-in state.
        return ((TextView) list.getAdapter().getView(row, null, list).findViewById(android.R.id.text2)).getText().toString();
    }

    /** Settings > Advanced > Transport, from the home screen's menu. */
    private static Activity protocolSettings() {
        ActivityMain main = launchMain();
        shadowOf(main).clickMenuItem(101);
        Activity settings = started(main);
        settings.findViewById(R.id.btn_holder).findViewWithTag("advanced").performClick();
        Activity advanced = started(settings);
        ViewGroup categories = advanced.findViewById(R.id.categories_holder);
        for (int i = 0; i < categories.getChildCount(); i++) {
            // Categories are matched on their shown text, and the Transport click starts the page
            // returned below.
            if ("Transport".equals(((PrinterItemView) categories.getChildAt(i)).getText())) {
                categories.getChildAt(i).performClick();
            }
        }
        return started(advanced);
    }

    /** Taps the row, types the value into its dialog and presses OK. */
    private static void setNumber(Activity screen, int position, String value) {
        ListView list = screen.findViewById(R.id.parameters_list);
        // The click opens the row's value dialog, which becomes the latest dialog.
        list.performItemClick(null, position, position);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.setting_value)).setText(value);
        // OK submits the typed value; idling lets posted handling run before the caller reads the
        // engine options.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static List<String> tiles(Activity main) {
        ViewGroup container = main.findViewById(R.id.menu_container);
        List<String> tiles = new ArrayList<>();
        for (int i = 0; i < container.getChildCount(); i++) {
            // Every child of menu_container is a PrinterItemView tile, read in order.
            tiles.add(((PrinterItemView) container.getChildAt(i)).getText());
        }
        return tiles;
    }

    private static View tile(Activity main, String id) {
        // Tiles are tagged with source ids such as contacts or more.
        return main.findViewById(R.id.menu_container).findViewWithTag(id);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The screen the caller started, created and resumed. */
    @SuppressWarnings("unchecked")
    private static Activity started(Activity caller) {
        // getNextStartedActivity takes the intent off the queue, so each call returns the next
        // screen the caller started.
        Intent intent = shadowOf(caller).getNextStartedActivity();
        try {
            // The class is loaded from the intent's component name, so one helper can build any
            // screen; an unknown name becomes an IllegalStateException.
            return Robolectric.buildActivity((Class<? extends Activity>) Class.forName(intent.getComponent().getClassName()), intent).setup().get();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void layout(View view) {
        // EXACTLY specs of 1080 by 1920 fix the view's size, and layout() places it there so that
        // getChildAt returns rows with real tops and bottoms.
        view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 1080, 1920);
    }

    /** A long press on one row, then a move to another and lifting the finger there. */
    private static void drag(ListView list, int from, int to) {
        long down = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 10, centre(list, from), 0));
        // Idling one second after the press lets the long-press fire and start the drag before any
        // move arrives.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // The move and the lift reuse the down time, so all three events belong to one gesture.
        list.dispatchTouchEvent(MotionEvent.obtain(down, down + 1000, MotionEvent.ACTION_MOVE, 10, centre(list, to), 0));
        list.dispatchTouchEvent(MotionEvent.obtain(down, down + 1100, MotionEvent.ACTION_UP, 10, centre(list, to), 0));
    }

    /** A touch on the row's drag handle, a move over another row and lifting the finger there. */
    private static void dragByHandle(RecyclerView rows, int from, int to) {
        View handle = row(rows, from).findViewById(R.id.drag_handle);
        // x is the handle's centre so that the press lands on the handle, and y is the centre of
        // the row being dragged.
        float x = handle.getLeft() + handle.getWidth() / 2f;
        float y = (row(rows, from).getTop() + row(rows, from).getBottom()) / 2f;
        // The far edge of the other row, so that the dragged row passes its middle.
        float target = to < from ? row(rows, to).getTop() : row(rows, to).getBottom();
        long down = SystemClock.uptimeMillis();
        rows.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        // The first move hands the gesture to the drag, the second moves the row.
        rows.dispatchTouchEvent(MotionEvent.obtain(down, down + 100, MotionEvent.ACTION_MOVE, x, (y + target) / 2, 0));
        // Worked example: if row 2 spans 200 to 300 and row 3 spans 300 to 400, a drag from 3 to 2
        // starts at y 350 with target 200, so the moves go to 275 and then to 200.
        rows.dispatchTouchEvent(MotionEvent.obtain(down, down + 200, MotionEvent.ACTION_MOVE, x, target, 0));
        rows.dispatchTouchEvent(MotionEvent.obtain(down, down + 300, MotionEvent.ACTION_UP, x, target, 0));
        // Idling after the lift lets posted work from the drop run before rows are read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private static float centre(ListView list, int position) {
        // getChildAt counts only visible rows, so the first visible position is taken off;
        // position 3 with row 0 first visible is child 3.
        View row = list.getChildAt(position - list.getFirstVisiblePosition());
        return (row.getTop() + row.getBottom()) / 2f;
    }

    /** Hands the home screen a pick from that source of a cache file with this content; the preview it starts, if any. */
    private static Intent picked(ActivityMain main, String source, String name, String type, String content) throws Exception {
        File file = new File(main.getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            // ISO-8859-1 maps each char to one byte, so text such as the PDF header is written as
            // exactly those bytes.
            out.write(content.getBytes("ISO-8859-1"));
        }
        // Dialogs are cleared first so that an earlier dialog cannot end the wait below.
        ShadowDialog.reset();
        tile(main, source).performClick();
        Intent pick = shadowOf(main).getNextStartedActivity();
        // The pick comes back as a file Uri with the given type, and a null type means the result
        // carries none.
        shadowOf(main).receiveResult(pick, Activity.RESULT_OK, new Intent().setDataAndType(Uri.fromFile(file), type));
        // Polls up to 100 times, 20 ms apart (about two seconds), until a preview starts or a
        // dialog appears, idling the main looper each round.
        for (int i = 0; i < 100 && shadowOf(main).peekNextStartedActivity() == null && ShadowDialog.getLatestDialog() == null; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // The result is null when the pick started nothing.
        return shadowOf(main).getNextStartedActivity();
    }
}
