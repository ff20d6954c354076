/*
 * Drives the drivers browser screen against a local HTTP server that serves one fixed pack zip. A
 * search narrows the list to matching drivers. Back clears the search and puts the original
 * adapter back. The manage button of one pack row first installs that pack and then removes it.
 * servePack must run before the activity is built, because it writes the server's address into the
 * app's preferences. The server is kept in a field so that stop can shut it down after the test.
 */
package com.torrofen.printhand.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;

import app.diagnostics.AppPreferences;
import app.printing.EngineTestSupport;

import com.sun.net.httpserver.HttpServer;
import com.torrofen.printhand.App;
import com.torrofen.printhand.R;
import com.torrofen.printhandutils.FileLocations;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The drivers browser finds drivers by search; a driver pack installs from its row and is removed. */
@RunWith(RobolectricTestRunner.class)
public class DriversBrowserTest {
    private final App app = (App) RuntimeEnvironment.getApplication();
    /**
     * Set by the test method. It stays null if the test fails before servePack runs, which is why
     * stop checks it.
     */
    private HttpServer packServer;

    @After
    public void stop() {
        if (packServer != null) {
            // A delay of 0 stops the server at once and frees its port.
            packServer.stop(0);
        }
    }

    @Test
    public void driversBrowser_searchFindsDriverAndPackInstallsAndIsRemoved() throws Exception {
        packServer = servePack(app);
        EngineTestSupport.goOnline();
        ActivityDriversBrowser activity = Robolectric.buildActivity(ActivityDriversBrowser.class).setup().get();
        EditText search = activity.findViewById(R.id.search_text);
        ListView list = activity.findViewById(android.R.id.list);
        // Kept so its identity can be checked later: the search puts in a new adapter, and back
        // must restore this same object.
        ListAdapter packs = list.getAdapter();

        search.setText("label 4 in");
        // Waits up to 10 seconds for the search to replace the adapter with one that has at least
        // one row. The result arrives later, so an immediate check would race it.
        EngineTestSupport.waitFor(10000, () -> list.getAdapter() != packs && list.getAdapter().getCount() > 0);
        List<String> found = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            found.add(list.getAdapter().getItem(i).toString());
        }
        assertTrue(found.contains("Label printer 4 in, 203 dpi"));
        // The 2 in model must be left out: "label 4 in" has to match the 4 in model, not every
        // label printer.
        assertFalse(found.contains("Label printer 2 in, 203 dpi"));
        activity.onBackPressed();
        // Back, with a search shown, empties the search field and restores the unfiltered adapter.
        assertEquals("", search.getText().toString());
        assertTrue(list.getAdapter() == packs);

        int row = 0;
        // Walks the rows until it finds the one keyed drv_hplip. If that pack is not listed,
        // getItem runs past the end and throws.
        while (!"drv_hplip".equals(((com.torrofen.printhand.ui.widget.LibraryInfo) packs.getItem(row)).getKey())) {
            row++;
        }
        // getView with a null convert view inflates a new row. Its third child is the button that
        // installs or removes the pack, and the button's label shows which.
        Button manage = (Button) ((LinearLayout) packs.getView(row, null, list)).getChildAt(2);
        manage.performClick();
        File library = new File(FileLocations.getLibraryDir(app, "drv_hplip"), "libhplip.so");
        // The wait ends once the file from the zip's phone/ entry exists in the pack's library dir
        // and the button reads Remove.
        EngineTestSupport.waitFor(10000, () -> library.exists() && app.getString(R.string.remove).contentEquals(manage.getText()));
        assertTrue(app.getLibraryLoader().isUpToDate("drv_hplip"));

        // Removal is checked right after this click with no wait, so it must finish before
        // performClick returns.
        manage.performClick();
        assertFalse(library.exists());
        assertEquals(app.getString(R.string.install), manage.getText().toString());
    }

    /** The pack server on loopback, answering each pack with one zip this test makes; the app's pack_server_url points at it. */
    public static HttpServer servePack(App app) throws Exception {
        // The zip is built once in memory and served for every request under /packs/, whatever
        // pack is asked for.
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(zip)) {
            out.putNextEntry(new ZipEntry("phone/libhplip.so"));
            out.write(new byte[] {1, 2, 3});
            out.putNextEntry(new ZipEntry("sdcard/models.txt"));
            out.write("hp".getBytes());
        }
        // Port 0 lets the system pick a free port. The actual port is read back below to build the
        // URL.
        HttpServer packServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        packServer.createContext("/packs/", exchange -> {
            // The declared length is the zip's exact size, so the whole byte array must be written
            // before the body closes.
            exchange.sendResponseHeaders(200, zip.size());
            try (OutputStream body = exchange.getResponseBody()) {
                body.write(zip.toByteArray());
            }
        });
        packServer.start();
        // commit writes the preference before returning, so the activity built afterwards already
        // sees the URL.
        AppPreferences.get(app).edit().putString("pack_server_url", "http://127.0.0.1:" + packServer.getAddress().getPort() + "/packs").commit();
        return packServer;
    }
}
