/*
 * Drives GmailPickerActivity end to end against a local GmailStandIn server. start() fills the
 * server with three threads across two labels and points the app's sign-in, token and Gmail API
 * URLs at it. Each test then signs in through signIn() and works the picker's list. The helpers
 * read rows through the list adapter, click rows by position, and poll with waitFor, because the
 * picker loads off the main thread. result() waits for the activity to finish and returns the
 * intent it set, which is what the caller would receive.
 */
package com.torrofen.printhand;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.torrofen.printhand.gmail.Gmail;
import com.torrofen.printhand.ui.ActivityPreviewGmail;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import app.printing.EngineTestSupport;
import source.EmailThread;
import stubs.GmailStandIn;

/**
 * The Gmail picker signs in through the sign-in stand-in, lists the newest conversations
 * of a label from the Gmail stand-in and hands the picked conversation (its messages) or one of
 * its attachments back as ActivityMain takes them; the messages open in the Gmail preview.
 */
@RunWith(RobolectricTestRunner.class)
public class GmailPickerTest {
    /**
     * The test's own Application, cast to App; new Gmail(app) and the string lookups below need
     * it.
     */
    private final App app = (App) RuntimeEnvironment.getApplication();
    /**
     * The label ids differ from their shown names. The label dialog lists Travel at position 1,
     * and INBOX's button is expected to read Inbox.
     */
    private final GmailStandIn gmail = new GmailStandIn().label("INBOX", "INBOX").label("Label_1", "Travel");

    @Before
    public void start() throws Exception {
        // This must come before any picker is built, or the view-model factory would keep the
        // Application of an earlier test.
        PickerTestSupport.freshViewModelFactory();
        // t1 is the oldest thread and the only one with an attachment: one text message carrying
        // report.txt.
        gmail.mail("t1", "Quarterly report", "Ann <ann@example.com>", 1_700_000_000_000L, "Numbers attached.", "INBOX")
                .attach("report.txt", "text/plain", "sales 42".getBytes(StandardCharsets.UTF_8));
        // t2 holds two messages. Its newest, at 1_700_200_000_000L, makes it the newest INBOX
        // thread, so Lunch is row 0 and Quarterly report is row 1.
        gmail.mail("t2", "Lunch", "Bob <bob@example.com>", 1_700_100_000_000L, "See you at noon.", "INBOX", "UNREAD");
        gmail.mail("t2", "Re: Lunch", "Ann <ann@example.com>", 1_700_200_000_000L, "Fine.", "INBOX");
        // t3 is the newest mail but carries only Label_1. It is therefore absent from the INBOX
        // list, which stays at two rows until Travel is chosen.
        gmail.mail("t3", "Flight", "Air <desk@air.example>", 1_700_300_000_000L, "Your seat is 12A.", "Label_1");
        // The server must be started before url() is written into the preferences.
        gmail.start();
        point(gmail.url());
    }

    @After
    public void stop() {
        // Each test gets its own server, so closing it here ends that test's server.
        gmail.close();
    }

    @Test
    public void gmail_signInListThreadsAndPrintTheConversation() throws Exception {
        ActivityController<GmailPickerActivity> picker = signIn();
        assertEquals("Lunch", row(picker.get(), 0));
        assertEquals("Quarterly report", row(picker.get(), 1));

        // Row 0 is t2, which has no attachment. Picking it finishes the picker with type
        // printhand/gmail_messages and data that EmailThread.loader can load.
        click(picker.get(), 0);
        Intent result = result(picker.get());
        assertEquals("printhand/gmail_messages", result.getType());
        EmailThread thread = EmailThread.loader.load(result.getData());
        assertEquals(2, thread.getMessages().size());
        // Messages keep their time order: Bob's first, then Ann's reply.
        assertEquals("See you at noon.", thread.getMessages().get(0).getText().trim());
        assertEquals("Fine.", thread.getMessages().get(1).getText().trim());

        // A plain Activity plays the caller, so the intent that startGmailPreview starts can be
        // taken from its shadow and used to build the preview.
        Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
        ActivityPreviewGmail.startGmailPreview(caller, "gmail", result.getData());
        Activity preview = Robolectric.buildActivity(ActivityPreviewGmail.class, shadowOf(caller).getNextStartedActivity()).setup().get();
        View panel = preview.findViewById(R.id.portrait_panel);
        // The preview loads the thread in the background. Its name row is expected to show Lunch,
        // the first message's subject, not Re: Lunch.
        waitFor(() -> "Lunch".equals(((TextView) panel.findViewById(R.id.document_name_text)).getText().toString()));
    }

    @Test
    public void gmail_attachmentOfAConversationIsPickedAfterGoingBack() throws Exception {
        ActivityController<GmailPickerActivity> picker = signIn();
        // Row 1 is t1. Because it has an attachment, the picker stays open and lists two rows, the
        // second being report.txt.
        click(picker.get(), 1);
        waitFor(() -> list(picker.get()).getCount() == 2 && "report.txt".equals(row(picker.get(), 1)));
        // Back returns from the conversation to the thread list rather than leaving the picker.
        // Opening t1 again then checks that a second open works.
        picker.get().getOnBackPressedDispatcher().onBackPressed();
        waitFor(() -> "Lunch".equals(row(picker.get(), 0)));

        click(picker.get(), 1);
        waitFor(() -> "report.txt".equals(row(picker.get(), 1)));
        // Row 1 is now the attachment. Picking it finishes with the attachment's MIME type and a
        // file URI holding its bytes.
        click(picker.get(), 1);
        Intent result = result(picker.get());
        assertEquals("text/plain", result.getType());
        assertArrayEquals("sales 42".getBytes(StandardCharsets.UTF_8), Files.readAllBytes(new File(result.getData().getPath()).toPath()));
    }

    @Test
    public void gmail_labelChoiceListsThatLabelsThreads() throws Exception {
        ActivityController<GmailPickerActivity> picker = signIn();
        assertEquals("Inbox", ((TextView) picker.get().findViewById(R.id.label_button)).getText().toString());
        picker.get().findViewById(R.id.label_button).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView labels = dialog.getListView();
        assertEquals("Travel", labels.getAdapter().getItem(1));
        // A null view is enough for performItemClick to reach the dialog's item listener.
        labels.performItemClick(null, 1, 1);
        // Only t3 carries Label_1, so one row proves the list was reloaded for that label.
        waitFor(() -> list(picker.get()).getCount() == 1 && "Flight".equals(row(picker.get(), 0)));
    }

    @Test
    public void gmail_refusedAccessTokenIsRenewedByTheRefreshToken() throws Exception {
        ActivityController<GmailPickerActivity> picker = signIn();
        // After sign-in the server refuses the access token it handed out. The click can only
        // still return messages if the picker renews the token with the refresh token.
        gmail.expireAccessTokens();
        click(picker.get(), 0);
        assertEquals("printhand/gmail_messages", result(picker.get()).getType());
    }

    @Test
    public void gmail_noNetworkShowsTheErrorInsteadOfTheList() throws Exception {
        // Credentials are saved before the picker is built, so it tries to load without the
        // sign-in step.
        new Gmail(app).setCredentials("refresh", "access");
        // With the server closed every request fails. The picker must show the
        // authorization-or-network error and leave the list empty.
        gmail.close();
        GmailPickerActivity picker = Robolectric.buildActivity(GmailPickerActivity.class,
                new GmailPickerActivity.PickerContract().createIntent(app, null)).setup().get();
        TextView message = picker.findViewById(R.id.message);
        waitFor(() -> message.getVisibility() == View.VISIBLE);
        assertEquals(app.getString(R.string.authorization_failed_or_network_error), message.getText().toString());
        assertEquals(0, list(picker).getCount());
    }

    /** The picker as ActivityMain starts it, signed in as a browser would through the sign-in stand-in. */
    private ActivityController<GmailPickerActivity> signIn() throws Exception {
        ActivityController<GmailPickerActivity> picker = Robolectric.buildActivity(GmailPickerActivity.class,
                new GmailPickerActivity.PickerContract().createIntent(app, null)).setup();
        // The sign-in button starts an activity for result; its data string is the auth page a
        // browser would open.
        picker.get().findViewById(R.id.sign_in).performClick();
        String signInPage = shadowOf(picker.get()).getNextStartedActivityForResult().intent.getDataString();
        // GmailStandIn.browse follows that page as a browser would and returns the redirect URI.
        // Delivering it through newIntent as a VIEW intent is how the picker receives it.
        picker.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(GmailStandIn.browse(signInPage))));
        // Two INBOX rows show that sign-in, the token exchange and the listing have all finished.
        waitFor(() -> list(picker.get()).getCount() == 2);
        return picker;
    }

    private void point(String url) {
        // Each endpoint is the server's base url with a path appended directly. commit() writes
        // them synchronously, before any picker reads them.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("google_auth_url", url + "o/oauth2/auth")
                .putString("google_token_url", url + "token")
                .putString("gmail_api_url", url)
                .commit();
    }

    private static ListView list(Activity picker) {
        return picker.findViewById(R.id.list);
    }

    private static String row(Activity picker, int position) {
        ListView list = list(picker);
        // A fresh view is asked from the adapter for the position, so a row can be read whether or
        // not the ListView has laid it out.
        return ((TextView) list.getAdapter().getView(position, null, list).findViewById(android.R.id.text1)).getText().toString();
    }

    private static void click(Activity picker, int position) {
        // The position is passed as both position and id, with no view; the list's item click
        // listener receives these values.
        list(picker).performItemClick(null, position, position);
    }

    private Intent result(Activity picker) throws Exception {
        // The result arrives asynchronously, so the test waits until the picker is finishing and
        // then reads the result intent it set.
        waitFor(picker::isFinishing);
        return shadowOf(picker).getResultIntent();
    }

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Waits up to 15000 ms for done.
        EngineTestSupport.waitFor(15000, done);
    }
}
