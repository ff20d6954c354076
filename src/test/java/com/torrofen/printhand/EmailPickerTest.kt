/*
 * Tests EmailPickerActivity and its EmailPickerViewModel against a GreenMail server that serves
 * IMAP and POP3 on dynamic loopback ports. An AutoconfigStandIn points the test address at those
 * ports. mailbox() fills the server and stores the autoconfig address in preferences before each
 * test, and stop() shuts both servers down afterwards. The UI tests go through connect, rows,
 * click, choose and result, which poll the main looper by way of waitFor. The view-model tests
 * call connect or MergeFoldersAction directly. Picked messages and attachments are then opened in
 * the preview activities to check what they receive.
 */
package com.torrofen.printhand

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import app.diagnostics.AppPreferences
import app.printing.EngineTestSupport
import com.icegreen.greenmail.util.GreenMail
import com.icegreen.greenmail.util.ServerSetup
import com.icegreen.greenmail.util.ServerSetupTest
import com.torrofen.printhand.EmailPickerActivity.EmailPickerViewModel
import com.torrofen.printhand.ui.ActivityPreviewFilesPDF
import com.torrofen.printhand.ui.ActivityPreviewGmail
import jakarta.activation.DataHandler
import jakarta.mail.Message
import jakarta.mail.Part
import jakarta.mail.Session
import jakarta.mail.internet.InternetAddress
import jakarta.mail.internet.MimeBodyPart
import jakarta.mail.internet.MimeMessage
import jakarta.mail.internet.MimeMultipart
import jakarta.mail.util.ByteArrayDataSource
import kotlinx.coroutines.runBlocking
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.pdmodel.PDPage
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import stubs.AutoconfigStandIn
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.Date
import java.util.Properties

/**
 * E-mail source: a mailbox on GreenMail (IMAP and POP3 on loopback) holding two
 * messages, the newer with a PDF attachment, and an Archive folder; its settings come from the
 * autoconfig stand-in.
 */
@RunWith(RobolectricTestRunner::class)
class EmailPickerTest {
    /**
     * The cast to App relies on Robolectric creating the application class declared in the
     * manifest.
     */
    private val app = RuntimeEnvironment.getApplication() as App
    /**
     * The ports are dynamic, so every later use reads them back from mail.imap.port and
     * mail.pop3.port instead of fixing them.
     */
    private val mail = GreenMail(ServerSetup.dynamicPort(arrayOf(ServerSetupTest.IMAP, ServerSetupTest.POP3)))
    private val autoconfig = AutoconfigStandIn("example.test")
    /**
     * The two-page PDF is built once per test instance. The POP3 test compares the picked bytes
     * with it, and the PDF preview expects "2 pages".
     */
    private val pdf = pdf(2)

    @Before
    fun mailbox() {
        PickerTestSupport.freshViewModelFactory()
        // The server has to be started before users are added and messages delivered.
        mail.start()
        val user = mail.setUser(ADDRESS, ADDRESS, "secret")
        // This message's sent date is earlier than the Invoice's, so in every listing "Invoice"
        // comes before "Meeting notes".
        user.deliver(message("Meeting notes", Date(1_600_000_000_000), null))
        user.deliver(message("Invoice", Date(1_700_000_000_000), pdf))
        // The Archive folder is created through the IMAP host manager, so only the IMAP listing
        // shows it; the POP3 test sees INBOX alone.
        mail.managers.imapHostManager.createMailbox(user, "Archive")
        // The IMAP entry is registered first; connect() checks that the form is filled with the
        // IMAP port, so the picker takes that entry.
        autoconfig.incomingServer("imap", "127.0.0.1", mail.imap.port, "plain")
            .incomingServer("pop3", "127.0.0.1", mail.pop3.port, "plain")
        AppPreferences.get(app).edit().putString("email_autoconfig_server", autoconfig.start()).commit()
    }

    @After
    fun stop() {
        autoconfig.close()
        mail.stop()
    }

    @Test
    fun emailSource_pickerConnectsThroughAutoconfigAndHandsMessageAndAttachmentToPreviews() {
        val picker = connect("secret")
        // At the root, the IMAP account lists INBOX ahead of Archive.
        waitFor { rows(picker) == listOf("INBOX", "Archive") }
        click(picker, "INBOX")
        // Inside a folder an "Up" row comes first, followed by the messages, newest first.
        waitFor { rows(picker) == listOf("Up", "Invoice", "Meeting notes") }
        click(picker, "Invoice")
        // "The message" picks the whole message rather than an attachment; its result carries the
        // app's own mime type, checked below.
        choose("The message")
        val message = result(picker)
        assertEquals("printhand/email_messages", message.mimeType)
        val caller = Robolectric.buildActivity(Activity::class.java).setup().get()
        // The picked URI is handed to the mail preview, and the preview activity is built from the
        // intent that the caller started.
        ActivityPreviewGmail.startGmailPreview(caller, "emails", message.uri)
        val preview = Robolectric.buildActivity(ActivityPreviewGmail::class.java, shadowOf(caller).nextStartedActivity).setup().get()
        val title = preview.findViewById<View>(R.id.portrait_panel).findViewById<TextView>(R.id.document_name_text)
        // The preview loads in the background, so the test polls until the message subject appears
        // as the document name.
        waitFor { title.text.toString() == "Invoice" }

        // The account and its folder were kept with the pick: the next opening starts there.
        val again = Robolectric.buildActivity(EmailPickerActivity::class.java).setup().get()
        waitFor { rows(again) == listOf("Up", "Invoice", "Meeting notes") }
        click(again, "Invoice")
        // The attachment is listed under the file name set when the message was built.
        choose("invoice.pdf")
        val attachment = result(again)
        assertEquals("application/pdf", attachment.mimeType)
        // The pdfium pack must be chosen before the PDF preview can count pages.
        EngineTestSupport.usePdfium()
        val files = Robolectric.buildActivity(ActivityPreviewFilesPDF::class.java,
            Intent(app, ActivityPreviewFilesPDF::class.java).setData(attachment.uri)).setup().get()
        val pages = files.findViewById<View>(R.id.preview_dashboard_v).findViewById<TextView>(R.id.page_count_text)
        waitFor { pages.text.toString() == "2 pages" }
    }

    @Test
    fun emailSource_wrongPasswordShowsTheConnectionError() {
        // With the wrong password the connection fails, and the picker has to report the server's
        // login error.
        val picker = connect("wrong")
        val error = picker.findViewById<TextView>(R.id.connectivity_error)
        waitFor { error.visibility == View.VISIBLE }
        assertTrue(error.text.toString(), error.text.toString().contains("Invalid login/password"))
        // The settings form stays visible alongside the error so the password can be corrected.
        assertEquals(View.VISIBLE, picker.findViewById<View>(R.id.connectivity_input).visibility)
    }

    @Test
    fun emailSource_foldersMergedInboxFirstNewestMessagesFirstStaleResultsDropped() = runBlocking {
        val vm = EmailPickerViewModel(app)
        // The root folder's path is the empty string, which is also the folderCache key checked
        // below.
        val root = EmailPickerViewModel.MailFolder("", "")
        val archive = EmailPickerViewModel.MailFolder("Archive", "Archive")
        val inbox = EmailPickerViewModel.MailFolder("INBOX", "INBOX")
        val sent = EmailPickerViewModel.MailFolder("Sent", "Sent")
        val older = EmailPickerViewModel.MailMessage("INBOX", 1, "older", null, Date(1000), emptyList())
        val newer = EmailPickerViewModel.MailMessage("INBOX", 2, "newer", null, Date(2000), emptyList())
        // Because the view model waits for request "second", the result of request "first" is
        // stale and must be dropped.
        vm.currentRequestId = "second"
        MergeFoldersAction(vm, "first", mutableListOf(archive, inbox), mutableListOf(), root)()
        // Nothing was merged, so the items are still the empty list.
        assertEquals(emptyList<Any?>(), vm.itemsState.value)

        // With a matching id, INBOX moves to the front, the other folders keep their given order
        // (Archive, Sent), and the messages follow newest first. The list is cached under the
        // root's path and the pending request id is cleared.
        MergeFoldersAction(vm, "second", mutableListOf(archive, inbox, sent), mutableListOf(older, newer), root)()
        assertEquals(listOf(inbox, archive, sent, newer, older), vm.itemsState.value)
        assertEquals(vm.itemsState.value, vm.folderCache[""])
        assertNull(vm.currentRequestId)

        // The results of a search are shown but not kept for the folder.
        vm.isSearchPending = true
        vm.currentRequestId = "third"
        MergeFoldersAction(vm, "third", mutableListOf(), mutableListOf(older), archive)()
        assertEquals(listOf(older), vm.itemsState.value)
        assertTrue(!vm.folderCache.containsKey("Archive"))
    }

    @Test
    fun emailSource_pop3MailboxListsTheInboxAndHandsOnAnAttachment() {
        val vm = EmailPickerViewModel(app)
        // The view model is put in the settings-form state that the activity would be in when
        // connect is called.
        vm.screenState.value = EmailPickerViewModel.ScreenState.CONNECTIVITY_INPUT
        // The port is passed as a string, the way the form supplies it.
        vm.connect(EmailPickerViewModel.ConnectionSettings(EmailPickerViewModel.Protocol.POP3, ADDRESS, "secret", "127.0.0.1", mail.pop3.port.toString()))
        // POP3 has a single folder, so the root lists INBOX only.
        waitFor { vm.itemsState.value!!.map { (it as EmailPickerViewModel.MailFolder).path } == listOf("INBOX") }
        vm.enterFolder(vm.itemsState.value!![0] as EmailPickerViewModel.MailFolder)
        // Three items means the two messages plus one more entry. The Invoice, as the newer
        // message, sits at index 1.
        waitFor { vm.itemsState.value!!.size == 3 }
        val invoice = vm.itemsState.value!![1] as EmailPickerViewModel.MailMessage
        assertEquals("Invoice", invoice.subject)
        // The Invoice carries exactly one attachment, so single() picks the PDF.
        vm.pickAttachment(invoice, invoice.attachments.single())
        waitFor { vm.actionState.value == EmailPickerViewModel.ActionState.DONE }
        assertEquals("application/pdf", vm.resultIntent!!.type)
        // The file behind the result must hold exactly the PDF bytes that were delivered.
        assertArrayEquals(pdf, File(vm.resultIntent!!.data!!.path!!).readBytes())
    }

    /** Opens the picker, enters the address, takes the looked-up IMAP settings with this password and connects. */
    private fun connect(password: String): EmailPickerActivity {
        // The picker is opened with the contract's own intent, so it starts at the address input.
        val picker = Robolectric.buildActivity(EmailPickerActivity::class.java,
            EmailPickerActivity.EmailPickerContract().createIntent(app, null)).setup().get()
        picker.findViewById<EditText>(R.id.email_address).setText(ADDRESS)
        // Next triggers the autoconfig lookup, and the settings form appears once it returns.
        picker.findViewById<View>(R.id.email_next).performClick()
        waitFor { picker.findViewById<View>(R.id.connectivity_input).visibility == View.VISIBLE }
        assertEquals("127.0.0.1", picker.findViewById<EditText>(R.id.server_host).text.toString())
        assertEquals(mail.imap.port.toString(), picker.findViewById<EditText>(R.id.server_port).text.toString())
        assertEquals(ADDRESS, picker.findViewById<EditText>(R.id.server_user).text.toString())
        picker.findViewById<EditText>(R.id.server_password).setText(password)
        picker.findViewById<View>(R.id.server_connect).performClick()
        return picker
    }

    private fun rows(picker: Activity): List<String> {
        // The main looper is idled first so that posted list updates are bound before the rows are
        // read. Only child views that have been laid out are counted.
        shadowOf(Looper.getMainLooper()).idle()
        val list = picker.findViewById<RecyclerView>(R.id.recycler_view)
        // Each row's label is read from its text1 view, folders and messages alike.
        return (0 until list.childCount).map { list.getChildAt(it).findViewById<TextView>(android.R.id.text1).text.toString() }
    }

    private fun click(picker: Activity, row: String) {
        // Throws NoSuchElementException if no laid-out row has this label.
        val list = picker.findViewById<RecyclerView>(R.id.recycler_view)
        (0 until list.childCount).map { list.getChildAt(it) }
            .first { it.findViewById<TextView>(android.R.id.text1).text.toString() == row }.performClick()
    }

    /** Chooses an entry of the message's dialog (the message itself or an attachment). */
    private fun choose(entry: String) {
        // The entry dialog opens only after the message has loaded, hence the wait.
        waitFor { ShadowDialog.getLatestDialog() is AlertDialog }
        val list = (ShadowDialog.getLatestDialog() as AlertDialog).listView
        // Entries are matched by their adapter item's toString, which is the label shown.
        val position = (0 until list.adapter.count).first { list.adapter.getItem(it).toString() == entry }
        // performItemClick needs a view for the position, so one is taken from the adapter.
        list.performItemClick(list.adapter.getView(position, null, list), position, position.toLong())
    }

    private fun result(picker: Activity): EmailPickerActivity.EmailPickerContract.PickerResult {
        // The picker sets its result and finishes, so the test waits for finishing and then parses
        // the result code and intent through the contract. The !! fails the test if no result was
        // parsed.
        waitFor { picker.isFinishing }
        return EmailPickerActivity.EmailPickerContract().parseResult(shadowOf(picker).resultCode, shadowOf(picker).resultIntent)!!
    }

    /**
     * Without an attachment the message is plain text. With one, it is a multipart of a text part
     * and a PDF part named invoice.pdf, marked as an attachment.
     */
    private fun message(subject: String, sent: Date, attachment: ByteArray?) = MimeMessage(Session.getInstance(Properties())).apply {
        setFrom(InternetAddress("Sender <sender@example.test>"))
        setRecipients(Message.RecipientType.TO, ADDRESS)
        setSubject(subject)
        sentDate = sent
        if (attachment == null) {
            setText("We meet at ten.")
        } else {
            setContent(MimeMultipart(MimeBodyPart().apply { setText("The invoice is attached.") }, MimeBodyPart().apply {
                dataHandler = DataHandler(ByteArrayDataSource(attachment, "application/pdf"))
                fileName = "invoice.pdf"
                disposition = Part.ATTACHMENT
            }))
        }
        // saveChanges writes the headers derived from the content before the message is delivered.
        saveChanges()
    }

    /**
     * The PDF has blank pages and is saved to an in-memory byte array.
     */
    private fun pdf(pages: Int) = PDDocument().use { document ->
        repeat(pages) { document.addPage(PDPage()) }
        ByteArrayOutputStream().also { document.save(it) }.toByteArray()
    }

    /**
     * Email tests poll for up to 30 s, since the mail server and the autoconfig lookup answer from
     * other threads.
     */
    private fun waitFor(condition: () -> Boolean) = EngineTestSupport.waitFor(30_000) { condition() }

    private companion object {
        const val ADDRESS = "reader@example.test"
    }
}
