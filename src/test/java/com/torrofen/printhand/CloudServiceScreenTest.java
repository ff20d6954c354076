/*
 * Tests the older Dropbox screen, hosted as a details pane, against the local server
 * DropboxStandIn runs over driveFiles' files, started before each test and closed after it. signIn
 * fetches the page the screen asked to open without following its redirect and hands the redirect
 * back as that request's result. The tests then open a folder and a file, search, or stop the
 * server and reload. Root rows are compared sorted, so only their set is checked.
 */
package com.torrofen.printhand;

import static com.torrofen.printhand.PickerTestSupport.host;
import static com.torrofen.printhand.PickerTestSupport.listRows;
import static com.torrofen.printhand.PickerTestSupport.tapListRow;
import static com.torrofen.printhand.PickerTestSupport.waitForListRows;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.torrofen.printhand.PickerTestSupport.Host;
import com.torrofen.printhand.ui.FragmentDetailsCloudService;
import com.torrofen.printhand.ui.ActivityPreviewText;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import app.diagnostics.AppPreferences;
import app.printing.EngineTestSupport;
import stubs.DropboxStandIn;

/**
 * A cloud drive through the older cloud screen (FragmentDetailsCloudService, here for Dropbox): signs in
 * in the browser, browses the folders and picks a file for the text preview; a search goes through
 * the folders; a service that does not answer shows its error.
 */
@RunWith(RobolectricTestRunner.class)
public class CloudServiceScreenTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private DropboxStandIn dropbox;

    @Before
    public void start() throws Exception {
        // INSTANCE is how Java reaches the Kotlin object CloudPickerTestSupport.
        dropbox = CloudPickerTestSupport.INSTANCE.dropbox(folder.getRoot());
        // The value start returns is stored under dropbox_server before any screen is built.
        AppPreferences.get(RuntimeEnvironment.getApplication()).edit().putString("dropbox_server", dropbox.start()).commit();
    }

    @After
    public void stop() {
        dropbox.close();
    }

    @Test
    public void cloudService_signInOpenAFolderAndPrintAFile() throws Exception {
        Host details = signIn();
        tapListRow(details, "sub");
        // Inside a folder the list starts with .., which goes back up.
        waitForListRows(details, "..", "c.txt");
        assertEquals("/sub", ((TextView) details.findViewById(R.id.files_caption_device)).getText().toString());
        tapListRow(details, "c.txt");
        // peek leaves the started intent queued, and the next line takes it off.
        EngineTestSupport.waitFor(10_000, () -> shadowOf(details).peekNextStartedActivity() != null);
        Intent preview = shadowOf(details).getNextStartedActivity();
        assertEquals(ActivityPreviewText.class.getName(), preview.getComponent().getClassName());
        // The preview gets a file Uri, and the file holds c.txt's downloaded contents.
        assertEquals("charlie", new String(Files.readAllBytes(new File(preview.getData().getPath()).toPath())));

        tapListRow(details, "..");
        EngineTestSupport.waitFor(10_000, () -> sorted(listRows(details)).equals(List.of("a.txt", "b.pdf", "d.html", "sub")));
    }

    @Test
    public void cloudService_searchGoesThroughTheFolders() throws Exception {
        Host details = signIn();
        ((EditText) details.findViewById(R.id.item_search_text_h)).setText("c.");
        // c. matches only c.txt, which lies inside sub, so the search has to go through the
        // folders to find it.
        details.findViewById(R.id.item_search_button_h).performClick();
        waitForListRows(details, "c.txt");
        ListView list = details.findViewById(android.R.id.list);
        // The adapter's first DriveItem is titled /sub/, matching the folder that holds c.txt.
        assertEquals("/sub/", ((util.DriveItem) list.getAdapter().getItem(0)).title);
    }

    @Test
    public void cloudService_serviceThatDoesNotAnswerShowsItsError() throws Exception {
        Host details = signIn();
        // Closing the server after sign-in makes the reload's request fail.
        dropbox.close();
        details.findViewById(R.id.button_cloud_storage_reload).performClick();
        EngineTestSupport.waitFor(10_000, () -> message(ShadowDialog.getLatestDialog()).startsWith("Dropbox error"));
    }

    private static String message(Dialog dialog) {
        // A missing or hidden dialog reads as an empty message, so the wait's condition never
        // throws before the error shows.
        TextView text = dialog == null || !dialog.isShowing() ? null : dialog.findViewById(android.R.id.message);
        return text == null ? "" : text.getText().toString();
    }

    private static List<String> sorted(List<String> names) {
        List<String> copy = new ArrayList<>(names);
        Collections.sort(copy);
        return copy;
    }

    /** The cloud screen for Dropbox hosted as a details pane, signed in: the browser's redirect handed back. */
    private Host signIn() throws Exception {
        Host details = host(FragmentDetailsCloudService.class, "dropbox", "service", "dropbox");
        TextView button = details.findViewById(R.id.button_cloud_storage_logout);
        // Before sign-in the sign-out button is labelled sign in.
        assertEquals(details.getString(R.string.sign_in), button.getText().toString());
        button.performClick();
        // The page is started for a result, and getNextStartedActivity then drops the same start
        // from the plain queue, so the first test's peek finds the preview next.
        ShadowActivity.IntentForResult signIn = shadowOf(details).getNextStartedActivityForResult();
        shadowOf(details).getNextStartedActivity();
        HttpURLConnection page = (HttpURLConnection) new URL(signIn.intent.getData().toString()).openConnection();
        // With redirects off, the Location header is the redirect back to the app.
        page.setInstanceFollowRedirects(false);
        String redirect = page.getHeaderField("Location");
        page.disconnect();
        // This screen gets the redirect as the result of the browser request, not as a new intent
        // as the pickers do.
        shadowOf(details).receiveResult(signIn.intent, Activity.RESULT_OK, new Intent(Intent.ACTION_VIEW, Uri.parse(redirect)));
        EngineTestSupport.waitFor(10_000, () -> sorted(listRows(details)).equals(List.of("a.txt", "b.pdf", "d.html", "sub")));
        // After sign-in the same button reads logout.
        assertEquals(details.getString(R.string.logout), button.getText().toString());
        return details;
    }
}
