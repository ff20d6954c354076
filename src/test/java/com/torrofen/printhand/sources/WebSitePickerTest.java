/*
 * Tests of the web page picker against a page served by the JDK's HttpServer on loopback, with web
 * views replaced by WebViewStandIn. Each test opens the picker through open(), which types an
 * address and presses the snapshot button. The save path parses the finished result with the
 * picker's own contract, reads the saved archive from disk and opens it in the HTML preview. It
 * also lays the archive out through HtmlLayout with a proxy drawer that records drawn text. A
 * fresh server is started before and stopped after every test, so the page URL changes with the
 * port.
 */
package com.torrofen.printhand.sources;

import static com.torrofen.printhand.sources.SourcesTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.textfield.TextInputLayout;
import com.sun.net.httpserver.HttpServer;
import com.torrofen.printhand.MessagesPickerActivity;
import com.torrofen.printhand.R;
import com.torrofen.printhand.WebSitePickerActivity;
import com.torrofen.printhand.ui.ActivityPreviewHtml;

import java.io.File;
import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import layout.HtmlLayout;
import stubs.WebViewStandIn;

/** A web page served on loopback is opened in the web page picker and saved as an archive for the HTML preview. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = WebViewStandIn.class)
public class WebSitePickerTest {
    /**
     * Created and started in serve(), stopped in stop(); each test gets its own server.
     */
    private HttpServer server;
    private String url;

    @Before
    public void serve() throws Exception {
        // Port 0 lets the system pick a free port; the actual port is read back into url.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/menu.html", exchange -> {
            // A fixed page with a title, a style rule, a script and a non-ASCII character. The
            // layout check at the end expects only the heading and paragraph text, with the
            // character intact.
            byte[] page = ("<html><head><title>Menu</title><style>h1 { font-family: serif; }</style></head>"
                    + "<body><script>var visits = 1;</script><h1>Lunch menu</h1><p>Soupe à l'oignon</p></body></html>")
                    .getBytes(StandardCharsets.UTF_8);
            // The response length is the byte count after UTF-8 encoding, not the character count,
            // because the page has a multi-byte character.
            exchange.sendResponseHeaders(200, page.length);
            exchange.getResponseBody().write(page);
            exchange.close();
        });
        server.start();
        url = "http://127.0.0.1:" + server.getAddress().getPort() + "/menu.html";
    }

    @After
    public void stop() {
        // Stops at once with no grace period, so the next test's server starts without waiting.
        server.stop(0);
    }

    @Test
    public void webPage_savedArchiveOpensTheHtmlPreview() throws Exception {
        Activity picker = open(url);
        // The save button shows only once the page has finished loading.
        assertTrue(shown(picker, R.id.save_button));
        picker.findViewById(R.id.save_button).performClick();
        idle(500);

        // The result is parsed by the same contract a caller would use, so the result's keys are
        // exercised too.
        WebSitePickerActivity.PageIntentContract.PageResult result =
                new WebSitePickerActivity.PageIntentContract().parseResult(Activity.RESULT_OK, result(picker));
        assertEquals(url, result.getUrl());
        // The URI is a file URI, so its path is read directly from disk.
        String archive = new String(Files.readAllBytes(new File(result.getUri().getPath()).toPath()), StandardCharsets.UTF_8);
        assertTrue(archive, archive.contains("<h1>Lunch menu</h1>"));
        assertTrue(result.getUri().getPath().endsWith(".mht"));
        Activity caller = caller();
        // The preview is started from a plain activity. Its title should be the page URL, not the
        // page's own title.
        ActivityPreviewHtml.startHtmlPreviewWithTitle(caller, "web_pages", result.getUrl(), result.getUri());
        assertEquals(url, previewTitle(caller));
        // The preview lays out the archive's page, its quoted-printable undone, as the preview makes its layout.
        StringBuilder text = new StringBuilder();
        // An anonymous HtmlLayout subclass calls fillContent from its initializer. The proxy
        // drawer appends the first argument of every drawText call and returns null for all other
        // calls.
        new HtmlLayout(caller.getApplication(), null, result.getUri().toString(), "web_pages") {
            {
                fillContent((PageDrawer) Proxy.newProxyInstance(PageDrawer.class.getClassLoader(), new Class<?>[]{PageDrawer.class},
                        (drawer, method, args) -> method.getName().equals("drawText") ? text.append(args[0]) : null));
            }
        };
        // Heading and paragraph are separated by a blank line. The title, style rule and script
        // produce no drawn text.
        assertEquals("Lunch menu\n\nSoupe à l'oignon", text.toString());
    }

    /** An address that does not answer never finishes loading, so there is nothing to save; a blank one is not loaded. */
    @Test
    public void webPage_badAddress_noSave() throws Exception {
        // A blank address loads nothing; the picker stays on its address field.
        Activity picker = open("  ");
        assertTrue(shown(picker, R.id.query));
        // No scheme, and port 1 on loopback where nothing answers, so loading never finishes.
        picker = open("127.0.0.1:1/none.html");
        assertFalse(shown(picker, R.id.save_button));
        assertNull(result(picker));
    }

    /** An address typed once is offered among the recent addresses the next time; another picker's searches are not. */
    @Test
    public void webPage_typedAddressIsSuggestedNextTime() throws Exception {
        // A recent query is stored through the messages picker's suggestions, so the web picker's
        // list must leave it out.
        MessagesPickerActivity.MessagesSearchSuggestionsProvider.Companion.saveRecentQuery(RuntimeEnvironment.getApplication(), "Jon");
        open(url);
        Activity next = Robolectric.buildActivity(WebSitePickerActivity.class).setup().get();
        idle(500);
        RecyclerView suggestions = next.findViewById(R.id.recycler_view);
        // Only the address opened above is offered. The messages query "Jon" is not mixed in.
        assertEquals(1, suggestions.getAdapter().getItemCount());
        assertEquals(url, text(row(suggestions, 0), R.id.text));
    }

    private Activity open(String address) throws InterruptedException {
        Activity picker = Robolectric.buildActivity(WebSitePickerActivity.class).setup().get();
        // Setup work on the main looper gets time to finish before the field is used.
        idle(300);
        EditText field = ((TextInputLayout) picker.findViewById(R.id.query)).getEditText();
        field.setText(address);
        // The snapshot button starts loading the typed address; the caller then waits half a
        // second.
        picker.findViewById(R.id.snapshot_button).performClick();
        idle(500);
        return picker;
    }
}
