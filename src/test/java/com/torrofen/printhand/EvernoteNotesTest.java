/*
 * Drives the Evernote details pane, hosted through PickerTestSupport.host, against an
 * EvernoteStandIn server whose address goes into the evernote_server preference. start() sets up
 * three notebooks, two of them in the "Home" stack, and two notes in Travel; one note refers to a
 * PNG resource by its MD5 hash. signIn() is the path every test shares: it taps the sign-in
 * button, runs the SDK's EvernoteOAuthActivity, returns that screen's result code to the host and
 * waits for the root rows. From there the tests browse and preview a note, go back up, reload with
 * the server closed, and check the search controls.
 */
package com.torrofen.printhand;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static com.torrofen.printhand.PickerTestSupport.host;
import static com.torrofen.printhand.PickerTestSupport.listRows;
import static com.torrofen.printhand.PickerTestSupport.tapListRow;
import static com.torrofen.printhand.PickerTestSupport.waitForListRows;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import com.evernote.client.android.EvernoteOAuthActivity;
import com.torrofen.printhand.PickerTestSupport.Host;
import com.torrofen.printhand.ui.FragmentDetailsEvernote;
import com.torrofen.printhand.ui.ActivityEvernoteBrowse;
import com.torrofen.printhand.ui.ActivityPreviewHtml;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import app.diagnostics.AppPreferences;
import app.printing.EngineTestSupport;
import stubs.EvernoteStandIn;

/**
 * The Evernote screen signs in (the sign-in stand-in hands back a token), lists the
 * notebooks with a stack's notebooks shown under it, opens a notebook and a note, whose page (its
 * file written beside it) goes to the HTML preview; the way up; the network error row.
 */
@RunWith(RobolectricTestRunner.class)
public class EvernoteNotesTest {
    private static final byte[] PHOTO = {1, 2, 3, 4};
    private final EvernoteStandIn evernote = new EvernoteStandIn();

    @Before
    public void start() throws Exception {
        // %032x pads the hash to 32 hex digits, because BigInteger drops leading zeros; a digest
        // starting with byte 0x0a would otherwise give only 31 digits. The hash must match the
        // en-media hash so the note's image finds the resource.
        String hash = String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(PHOTO)));
        // Recipes and Garden share the stack "Home", and Travel has none, so the root shows Travel
        // and a Home row.
        evernote.notebook("nb1", "Travel", null).notebook("nb2", "Recipes", "Home").notebook("nb3", "Garden", "Home")
                .note("n1", "nb1", "Packing list", "<en-note><en-todo checked=\"true\"></en-todo>Passport<en-media type=\"image/png\" hash=\"" + hash + "\"></en-media></en-note>")
                .note("n2", "nb1", "Flights", "<en-note>Tuesday</en-note>")
                .resource("n1", "image/png", "photo.png", PHOTO);
        AppPreferences.get(RuntimeEnvironment.getApplication()).edit().putString("evernote_server", evernote.start()).commit();
    }

    @After
    public void stop() {
        evernote.close();
    }

    @Test
    public void evernote_signInOpenANotebookAndPrintANote() throws Exception {
        Host details = signIn();
        // Tapping the stack expands it in place, listing its notebooks under it.
        tapListRow(details, "Home");
        assertEquals(List.of("Travel", "Home", "Recipes", "Garden"), listRows(details));
        tapListRow(details, "Travel");
        // ".." is the row that leads back up.
        waitForListRows(details, "..", "Packing list", "Flights");
        assertEquals("/Travel", ((TextView) details.findViewById(R.id.files_caption_device)).getText().toString());

        tapListRow(details, "Packing list");
        // Opening a note starts ActivityEvernoteBrowse asynchronously, so the test waits for that
        // start.
        EngineTestSupport.waitFor(10_000, () -> shadowOf(details).peekNextStartedActivity() != null);
        ActivityEvernoteBrowse note = Robolectric.buildActivity(ActivityEvernoteBrowse.class, shadowOf(details).getNextStartedActivity()).setup().get();
        note.findViewById(R.id.preview_button).performClick();
        Intent preview = shadowOf(note).getNextStartedActivity();
        assertEquals(ActivityPreviewHtml.class.getName(), preview.getComponent().getClassName());
        String html = preview.getStringExtra(Intent.EXTRA_HTML_TEXT);
        // The page must contain the note's text, the image used for the checked to-do, and the
        // resource's file name.
        assertTrue(html, html.contains("Passport") && html.contains("editor_check_on.png") && html.contains("photo.png"));

        tapListRow(details, "..");
        waitForListRows(details, "Travel", "Home");
    }

    @Test
    public void evernote_noNetworkShowsTheNetworkErrorRow() throws Exception {
        Host details = signIn();
        // Closing the server before the reload makes the list fail and show only the network-error
        // row.
        evernote.close();
        details.findViewById(R.id.button_cloud_storage_reload).performClick();
        waitForListRows(details, details.getString(R.string.network_error));
    }

    /** Opened signed out, the screen enables its search once signed in. */
    @Test
    public void evernote_signedInAfterOpeningSignedOutEnablesTheSearch() throws Exception {
        Host details = signIn();
        assertTrue(details.findViewById(R.id.item_search_button_h).isEnabled());
        assertTrue(details.findViewById(R.id.item_search_text_h).isEnabled());
    }

    /** The Evernote screen hosted as a details pane, signed in through the SDK's sign-in screen. */
    private Host signIn() throws Exception {
        Host details = host(FragmentDetailsEvernote.class, "evernote");
        // While signed out, the logout button is labelled with the sign-in text.
        assertEquals(details.getString(R.string.sign_in), ((TextView) details.findViewById(R.id.button_cloud_storage_logout)).getText().toString());
        details.findViewById(R.id.button_cloud_storage_logout).performClick();
        // The same start is also queued as a plain started activity; it is dropped so that later
        // getNextStartedActivity calls return the note screen.
        ShadowActivity.IntentForResult signIn = shadowOf(details).getNextStartedActivityForResult();
        shadowOf(details).getNextStartedActivity();
        Activity screen = Robolectric.buildActivity(EvernoteOAuthActivity.class, signIn.intent).setup().get();
        // The sign-in screen finishes by itself once it has the token, and only its result code is
        // passed back, with no data.
        EngineTestSupport.waitFor(10_000, screen::isFinishing);
        shadowOf(details).receiveResult(signIn.intent, shadowOf(screen).getResultCode(), null);
        waitForListRows(details, "Travel", "Home");
        return details;
    }
}
