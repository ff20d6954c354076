/*
 * Tests FragmentDetailsGDrive, hosted through PickerTestSupport.host, against a local
 * GoogleDriveStandIn server. The server is filled from files that CloudPickerTestSupport writes
 * into a temporary folder. start() points the Drive server, auth and token URLs at that server.
 * signIn() completes the OAuth round trip by reading the redirect the sign-in page sends instead
 * of following it. The tests then walk the list by row name and check either the preview intent or
 * the error dialog.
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
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.widget.TextView;

import com.torrofen.printhand.PickerTestSupport.Host;
import com.torrofen.printhand.ui.FragmentDetailsGDrive;
import com.torrofen.printhand.ui.ActivityPreviewText;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;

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
import stubs.GoogleDriveStandIn;

/**
 * The older Google Drive screen: signs in with Google (the stand-in's sign-in
 * hands back a code for the tokens), lists My Drive's folders first, opens a folder and picks a
 * file, which goes to the text preview; the way up; a Drive that does not answer shows its error.
 */
@RunWith(RobolectricTestRunner.class)
public class GoogleDriveScreenTest {
    /**
     * A fresh folder per test; the Drive's files are written under it, and JUnit deletes it
     * afterwards.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private GoogleDriveStandIn drive;

    @Before
    public void start() throws Exception {
        drive = new GoogleDriveStandIn(CloudPickerTestSupport.INSTANCE.driveFiles(folder.getRoot()),
                RuntimeEnvironment.getApplication().getString(R.string.google_client_id));
        // start() returns the base URL without a trailing slash, so the paths below are appended
        // with a leading one.
        String base = drive.start();
        // commit() stores the URLs before the screen is hosted and reads them.
        AppPreferences.get(RuntimeEnvironment.getApplication()).edit().putString("google_drive_server", base)
                .putString("google_auth_url", base + "/o/oauth2/v2/auth").putString("google_token_url", base + "/token").commit();
    }

    @After
    public void stop() {
        drive.close();
    }

    @Test
    public void googleDrive_signInOpenAFolderAndPrintAFile() throws Exception {
        Host details = signIn();
        // Folders come before files, so sub is listed first. Inside it, the .. row leads back up.
        tapListRow(details, "sub");
        waitForListRows(details, "..", "c.txt");
        // The caption shows the opened folder's path within My Drive.
        assertEquals("/sub", ((TextView) details.findViewById(R.id.files_caption_device)).getText().toString());

        tapListRow(details, "c.txt");
        // The file is fetched before the preview starts, so the test polls until an activity has
        // been started.
        EngineTestSupport.waitFor(10_000, () -> shadowOf(details).peekNextStartedActivity() != null);
        Intent preview = shadowOf(details).getNextStartedActivity();
        assertEquals(ActivityPreviewText.class.getName(), preview.getComponent().getClassName());
        // The preview receives a local file holding c.txt's content.
        assertEquals("charlie", new String(Files.readAllBytes(new File(preview.getData().getPath()).toPath())));

        // The .. row returns to the root list in the same order as after sign-in.
        tapListRow(details, "..");
        waitForListRows(details, "sub", "a.txt", "b.pdf", "d.html");
    }

    @Test
    public void googleDrive_driveThatDoesNotAnswerShowsTheError() throws Exception {
        Host details = signIn();
        // Closing the server after sign-in makes the next reload fail.
        drive.close();
        details.findViewById(R.id.button_cloud_storage_reload).performClick();
        EngineTestSupport.waitFor(10_000, () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        Dialog error = ShadowDialog.getLatestDialog();
        assertEquals(details.getString(R.string.drive_error), ((TextView) error.findViewById(android.R.id.message)).getText().toString());
        // The failed reload leaves the list empty rather than keeping the old rows.
        assertTrue(listRows(details).isEmpty());
    }

    /** The Drive screen hosted as a details pane, signed in: the browser's redirect handed back. */
    private Host signIn() throws Exception {
        Host details = host(FragmentDetailsGDrive.class, "google_docs");
        // The same button signs in and, once signed in, logs out; its label tells which.
        TextView button = details.findViewById(R.id.button_cloud_storage_logout);
        assertEquals(details.getString(R.string.sign_in_with_google), button.getText().toString());
        button.performClick();
        ShadowActivity.IntentForResult signIn = shadowOf(details).getNextStartedActivityForResult();
        // The sign-in start is also queued among the plain started activities. Taking it here
        // keeps the later peek for the preview from seeing it.
        shadowOf(details).getNextStartedActivity();
        HttpURLConnection page = (HttpURLConnection) new URL(signIn.intent.getData().toString()).openConnection();
        // Redirects are not followed, so the Location header, the redirect carrying the result of
        // the sign-in, can be read instead of fetched.
        page.setInstanceFollowRedirects(false);
        String redirect = page.getHeaderField("Location");
        page.disconnect();
        // That redirect is handed back as the sign-in result, as the browser would return it. The
        // screen then gets its tokens and lists the root.
        shadowOf(details).receiveResult(signIn.intent, Activity.RESULT_OK, new Intent(Intent.ACTION_VIEW, Uri.parse(redirect)));
        waitForListRows(details, "sub", "a.txt", "b.pdf", "d.html");
        assertEquals(details.getString(R.string.logout), button.getText().toString());
        return details;
    }
}
