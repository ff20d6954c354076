/*
 * Tests ActivityDetails for the emails and gmail types against a real IMAP server from GreenMail
 * and a GmailStandIn server. The e-mail test builds a two-part message with a PDF attachment and
 * serves the IMAP settings through an AutoconfigStandIn, so the account screen finds them from the
 * address alone. It then walks from folder to message. The Gmail test signs in through the browser
 * redirect and picks the single conversation. Both hand the started intent to conversation(),
 * which keeps the WebView and screen in fields for assertAttachmentOpens() to follow the
 * attachment link into the PDF preview.
 */
package com.torrofen.printhand;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;
import com.icegreen.greenmail.util.ServerSetupTest;
import com.torrofen.printhand.ui.ActivityDetails;
import com.torrofen.printhand.ui.ActivityEmailConversation;
import com.torrofen.printhand.ui.ActivityPreviewFilesPDF;

import java.io.File;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jakarta.activation.DataHandler;
import jakarta.mail.Part;
import jakarta.mail.internet.MimeBodyPart;
import jakarta.mail.internet.MimeMessage;
import jakarta.mail.internet.MimeMultipart;
import jakarta.mail.util.ByteArrayDataSource;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import app.diagnostics.AppPreferences;
import app.printing.EngineTestSupport;
import stubs.AutoconfigStandIn;
import stubs.GmailStandIn;

/**
 * The older mail screens, opened as the details screen of their source: the e-mail account on
 * GreenMail and the Gmail account on the Gmail stand-in list a message, which the
 * conversation screen shows (read Gmail messages before the last folded); its PDF attachment opens
 * in the files preview.
 */
@RunWith(RobolectricTestRunner.class)
public class OlderMailScreensTest {
    /**
     * The same address serves as the account's login and as the message recipient.
     */
    private static final String ADDRESS = "reader@example.test";
    private final App app = (App) RuntimeEnvironment.getApplication();
    /**
     * Only the leading header marks these bytes as PDF; the tests compare these exact bytes with
     * the preview's file.
     */
    private final byte[] pdf = "%PDF-1.4 invoice".getBytes();

    @Before
    public void freshViewModels() throws Exception {
        // Each test has its own Application, so the cached view-model factory is dropped first.
        PickerTestSupport.freshViewModelFactory();
    }

    @Test
    public void emailSource_accountScreenListsTheMessageAndTheConversationOpensItsAttachment() throws Exception {
        // dynamicPort picks a free port instead of the fixed test port.
        GreenMail mail = new GreenMail(ServerSetup.dynamicPort(new ServerSetup[]{ServerSetupTest.IMAP}));
        mail.start();
        try (AutoconfigStandIn autoconfig = new AutoconfigStandIn("example.test")) {
            // The empty body is replaced by the multipart built below.
            MimeMessage message = GreenMailUtil.createTextEmail(ADDRESS, "Sender <sender@example.test>", "Invoice", "", mail.getImap().getServerSetup());
            MimeBodyPart attachment = new MimeBodyPart();
            attachment.setDataHandler(new DataHandler(new ByteArrayDataSource(pdf, "application/pdf")));
            attachment.setFileName("invoice.pdf");
            attachment.setDisposition(Part.ATTACHMENT);
            MimeBodyPart text = new MimeBodyPart();
            text.setText("The invoice is attached.");
            message.setContent(new MimeMultipart(text, attachment));
            // saveChanges updates the headers for the new multipart content before delivery.
            message.saveChanges();
            // The login and password are the ones typed into the account screen below.
            mail.setUser(ADDRESS, ADDRESS, "secret").deliver(message);
            // The autoconfig answer names the IMAP server on loopback with GreenMail's port and
            // the socket type plain.
            autoconfig.incomingServer("imap", "127.0.0.1", mail.getImap().getPort(), "plain");
            // start() returns the autoconfig server's URL; it is stored before the screen is built
            // and reads it.
            AppPreferences.get(app).edit().putString("email_autoconfig_server", autoconfig.start()).commit();

            Activity details = Robolectric.buildActivity(ActivityDetails.class, new Intent(app, ActivityDetails.class).putExtra("type", "emails")).setup().get();
            assertEquals("E-mail", ((ActivityDetails) details).getSupportActionBar().getTitle().toString());
            ((EditText) details.findViewById(R.id.email_address)).setText(ADDRESS);
            ((EditText) details.findViewById(R.id.server_password)).setText("secret");
            // Next finds the server and logs in. The list first shows the one folder, then, after
            // INBOX is tapped, two rows, with Invoice second.
            details.findViewById(R.id.email_next).performClick();
            ListView list = details.findViewById(android.R.id.list);
            waitFor(() -> list.getCount() == 1 && "INBOX".equals(row(list, 0)));
            list.performItemClick(null, 0, 0);
            waitFor(() -> list.getCount() == 2 && "Invoice".equals(row(list, 1)));
            list.performItemClick(null, 1, 1);

            // The page must contain the text part before the attachment link is searched for.
            String html = conversation(details, "emails", "The invoice is attached.");
            assertAttachmentOpens(html, "invoice.pdf");
        } finally {
            mail.stop();
        }
    }

    @Test
    public void gmail_accountScreenListsTheConversationAndTheConversationOpensItsAttachment() throws Exception {
        try (GmailStandIn gmail = new GmailStandIn().label("INBOX", "INBOX")) {
            gmail.mail("t1", "Quarterly report", "Ann <ann@example.com>", 1_700_000_000_000L, "Numbers attached.", "INBOX")
                    .attach("report.pdf", "application/pdf", pdf);
            // Two messages share t1, so the earlier read one is folded. Ann's message carries the
            // attachment.
            gmail.mail("t1", "Re: Quarterly report", "Bob <bob@example.com>", 1_700_000_100_000L, "Thanks.", "INBOX");
            gmail.start();
            // The picker's three endpoints are all taken from the server's base url.
            PreferenceManager.getDefaultSharedPreferences(app).edit().putString("google_auth_url", gmail.url() + "o/oauth2/auth")
                    .putString("google_token_url", gmail.url() + "token").putString("gmail_api_url", gmail.url()).commit();

            Activity details = Robolectric.buildActivity(ActivityDetails.class, new Intent(app, ActivityDetails.class).putExtra("type", "gmail")).setup().get();
            // action_button starts the sign-in for result, and the redirect from
            // GmailStandIn.browse is returned as that result.
            details.findViewById(R.id.action_button).performClick();
            ShadowActivity.IntentForResult signIn = shadowOf(details).getNextStartedActivityForResult();
            shadowOf(details).receiveResult(signIn.intent, Activity.RESULT_OK,
                    new Intent(Intent.ACTION_VIEW, Uri.parse(GmailStandIn.browse(signIn.intent.getDataString()))));
            // This drops the same start from the plain started-activity queue, so conversation()
            // later takes the conversation intent instead.
            shadowOf(details).getNextStartedActivity();
            ListView list = details.findViewById(android.R.id.list);
            // The test waits for both the single row and a footer count of zero before any row is
            // read.
            waitFor(() -> list.getCount() == 1 && list.getFooterViewsCount() == 0);
            assertEquals("Inbox", ((TextView) details.findViewById(R.id.label_button)).getText().toString());
            assertEquals("Quarterly report", row(list, 0));
            // Unlike the e-mail list, this click passes the row's view to the click handler.
            list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);

            String html = conversation(details, "gmail", "Numbers attached.");
            // The read messages before the last one are folded into one row.
            assertEquals(true, html.contains(">1 read message<"));
            assertAttachmentOpens(html, "report.pdf");
        }
    }

    /** Opens the conversation screen the details screen started and returns the page it shows once it holds the text. */
    private WebView web;
    /**
     * Both fields are set by conversation() and read by assertAttachmentOpens(), which must
     * therefore run after it.
     */
    private Activity screen;

    private String conversation(Activity details, String type, String text) throws Exception {
        // The intent the details screen started, carrying its type, is reused to build the
        // conversation screen.
        Intent intent = shadowOf(details).getNextStartedActivity();
        assertEquals(type, intent.getStringExtra("type"));
        screen = Robolectric.buildActivity(ActivityEmailConversation.class, intent).setup().get();
        web = screen.findViewById(R.id.web_view);
        // The test polls until the latest loadDataWithBaseURL holds the text, since the page may
        // be loaded more than once.
        waitFor(() -> shadowOf(web).getLastLoadDataWithBaseURL() != null && shadowOf(web).getLastLoadDataWithBaseURL().data.contains(text));
        return shadowOf(web).getLastLoadDataWithBaseURL().data;
    }

    /** The attachment's link (offered because the files preview views PDF; the e-mail page's is a plain link, the Gmail page's a script one) opens the preview with the attachment's bytes. */
    private void assertAttachmentOpens(String html, String name) throws Exception {
        // Matches either link form before the bold name: group 1 holds an href value and group 2
        // an onclick location. For example, <a href="x?a=1&amp;b=2"><b>invoice.pdf gives group 1
        // x?a=1&amp;b=2.
        Matcher link = Pattern.compile("<a (?:href=\"([^\"]+)\"|onclick=\"location='([^']+)'\")><b>" + name).matcher(html);
        assertEquals(true, link.find());
        // An href is HTML-escaped, so &amp; is turned back into &. The onclick value is used as
        // written.
        String url = link.group(1) != null ? link.group(1).replace("&amp;", "&") : link.group(2);
        // The shadow WebView runs no page, so the link is followed by calling the WebViewClient
        // directly.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, url);
        // The attachment is fetched before the preview starts, so the test polls for the started
        // activity.
        waitFor(() -> shadowOf(screen).peekNextStartedActivity() != null);
        Intent preview = shadowOf(screen).getNextStartedActivity();
        assertEquals(ActivityPreviewFilesPDF.class.getName(), preview.getComponent().getClassName());
        assertArrayEquals(pdf, Files.readAllBytes(new File(preview.getData().getPath()).toPath()));
    }

    private static String row(ListView list, int position) {
        return ((TextView) list.getAdapter().getView(position, null, list).findViewById(android.R.id.text1)).getText().toString();
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Waits up to 20000 ms for condition.
        EngineTestSupport.waitFor(20000, condition);
    }
}
