/*
 * Exercises the SugarSync details pane against a local server that serves a folder tree from a
 * temporary folder and accepts one account's password. Before each test, start() points the
 * sugarsync_server preference at that server. signIn() then hosts the fragment, waits for its
 * sign-in dialog and submits the credentials. The tests read the bucket tiles, and the list rows
 * through PickerTestSupport's helpers, to follow a folder down, open a file and come back up.
 */
package com.torrofen.printhand;

import static com.torrofen.printhand.PickerTestSupport.host;
import static com.torrofen.printhand.PickerTestSupport.listRows;
import static com.torrofen.printhand.PickerTestSupport.tapListRow;
import static com.torrofen.printhand.PickerTestSupport.waitForListRows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.torrofen.printhand.PickerTestSupport.Host;
import com.torrofen.printhand.ui.FragmentDetailsSugarSync;
import com.torrofen.printhand.ui.ActivityPreviewText;
import com.torrofen.printhand.ui.widget.BucketTileView;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import app.diagnostics.AppPreferences;
import app.printing.EngineTestSupport;
import stubs.SugarSyncStandIn;

/**
 * The SugarSync screen asks for the account (its sign-in dialog trades the password for a
 * token), shows the account's Magic Briefcase, opens a folder and picks a file, which goes to the
 * text preview; the way up; a wrong password leaves the screen signed out with the service's error.
 */
@RunWith(RobolectricTestRunner.class)
public class SugarSyncFilesTest {
    /**
     * JUnit makes a new temporary folder for each test and deletes it afterwards, so every run
     * gets a fresh file tree.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private SugarSyncStandIn sugarSync;

    @Before
    public void start() throws Exception {
        // The server lists driveFiles' tree built under the temporary folder and accepts only this
        // login with the password secret, which the failing test does not give.
        sugarSync = new SugarSyncStandIn(CloudPickerTestSupport.INSTANCE.driveFiles(folder.getRoot()), "ann@example.com", "secret");
        // start() returns the server's address, and commit() stores it before any screen is
        // hosted.
        AppPreferences.get(RuntimeEnvironment.getApplication()).edit().putString("sugarsync_server", sugarSync.start()).commit();
    }

    @After
    public void stop() {
        sugarSync.close();
    }

    @Test
    public void sugarSync_signInOpenAFolderAndPrintAFile() throws Exception {
        Host details = signIn("secret");
        // The holder is absent until the account loads, hence the null check, and the wait is for
        // exactly one tile.
        EngineTestSupport.waitFor(10_000, () -> details.findViewById(R.id.buckets_holder) != null
                && ((ViewGroup) details.findViewById(R.id.buckets_holder)).getChildCount() == 1);
        ViewGroup places = details.findViewById(R.id.buckets_holder);
        assertEquals("Magic Briefcase", ((BucketTileView) places.getChildAt(0)).getText());
        places.getChildAt(0).performClick();
        waitForListRows(details, "a.txt", "b.pdf", "d.html", "sub");

        tapListRow(details, "sub");
        // The subfolder lists its file under a ".." row leading back up.
        waitForListRows(details, "..", "c.txt");
        tapListRow(details, "c.txt");
        EngineTestSupport.waitFor(10_000, () -> shadowOf(details).peekNextStartedActivity() != null);
        // The preview is recorded by the shadow, not started.
        Intent preview = shadowOf(details).getNextStartedActivity();
        assertEquals(ActivityPreviewText.class.getName(), preview.getComponent().getClassName());
        // The preview opens a local file whose bytes are c.txt's content from the server's tree.
        assertEquals("charlie", new String(Files.readAllBytes(new File(preview.getData().getPath()).toPath())));

        tapListRow(details, "..");
        waitForListRows(details, "a.txt", "b.pdf", "d.html", "sub");
    }

    @Test
    public void sugarSync_wrongPasswordStaysSignedOutWithTheError() throws Exception {
        Host details = signIn("wrong");
        // message() returns an empty string while no message dialog shows, so the wait keeps
        // polling until the error appears.
        EngineTestSupport.waitFor(10_000, () -> message(ShadowDialog.getLatestDialog()).length() > 0);
        String message = message(ShadowDialog.getLatestDialog());
        assertTrue(message, message.startsWith(details.getString(R.string.http_error)));
        // Reload stays disabled because no account is signed in.
        assertEquals(false, details.findViewById(R.id.button_cloud_storage_reload).isEnabled());
        assertTrue(listRows(details).isEmpty());
    }

    private static String message(Dialog dialog) {
        // A missing or dismissed dialog, or one without a message view, yields an empty string.
        TextView text = dialog == null || !dialog.isShowing() ? null : dialog.findViewById(android.R.id.message);
        return text == null ? "" : text.getText().toString();
    }

    /** The SugarSync screen hosted as a details pane, the account's password given in its sign-in dialog. */
    private Host signIn(String password) throws Exception {
        Host details = host(FragmentDetailsSugarSync.class, "sugarsync");
        // The fragment shows its sign-in dialog on its own; waiting for it avoids casting an
        // earlier or absent dialog.
        EngineTestSupport.waitFor(5_000, () -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.auth_login)).setText("ann@example.com");
        ((EditText) dialog.findViewById(R.id.auth_password)).setText(password);
        // The click returns at once, and the sign-in result arrives later, so callers wait for its
        // effects.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        return details;
    }
}
