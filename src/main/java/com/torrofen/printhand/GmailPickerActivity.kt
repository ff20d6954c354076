package com.torrofen.printhand

import android.app.Application
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.text.format.DateUtils
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.ListView
import android.widget.TextView
import androidx.activity.OnBackPressedCallback
import androidx.activity.result.contract.ActivityResultContract
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.core.view.isVisible
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import app.diagnostics.AppLog
import com.torrofen.printhand.gmail.Gmail
import helpers.GoogleAuthHelper
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Signs in to Gmail, lists the newest conversations of a label and returns the one picked, as its
 * messages (type "printhand/gmail_messages", the messages one after another in mbox form) or as
 * one of its attachments (the attachment's own type).
 */
class GmailPickerActivity : BaseActivity() {

    class PickerContract : ActivityResultContract<Void?, PickerContract.PickerResult?>() {
        class PickerResult(val uri: Uri, val mimeType: String)

        override fun createIntent(context: Context, input: Void?) = Intent(context, GmailPickerActivity::class.java)

        override fun parseResult(resultCode: Int, intent: Intent?): PickerResult? {
            val uri = intent?.data ?: return null
            return PickerResult(uri, intent.type ?: "application/octet-stream")
        }
    }

    class GmailViewModel(app: Application) : AndroidViewModel(app) {
        val gmail = Gmail(app)
        val signedIn = MutableLiveData(gmail.isAuthorized())
        val busy = MutableLiveData(false)
        val error = MutableLiveData<String?>(null)
        /** Threads, or the opened thread followed by its attachments. */
        val items = MutableLiveData<List<Any>>(emptyList())
        val result = MutableLiveData<Intent?>(null)
        /** Label id to name, "label_all_mail" (no filter) last. */
        var labels = LinkedHashMap<String, String>()
        var label = "INBOX"
        var openThread: Gmail.ThreadInfo? = null

        /** Up to three tries: a refused token is renewed first, other failures wait a second. */
        private suspend fun <T> call(block: () -> T): T = withContext(Dispatchers.IO) {
            repeat(2) {
                try {
                    return@withContext block()
                } catch (e: Gmail.GmailAuthException) {
                    gmail.reauthorize(null)
                } catch (e: Gmail.GmailException) {
                    Thread.sleep(1000)
                }
            }
            block()
        }

        private fun work(block: suspend () -> Unit) {
            busy.value = true
            error.value = null
            viewModelScope.launch {
                try {
                    block()
                } catch (e: Exception) {
                    AppLog.e(e)
                    error.value = getApplication<Application>().getString(R.string.authorization_failed_or_network_error)
                }
                busy.value = false
            }
        }

        fun signedIn(tokens: android.util.Pair<*, *>?) {
            if (tokens == null) {
                error.postValue(getApplication<Application>().getString(R.string.authorization_failed_or_network_error))
                return
            }
            gmail.setCredentials(tokens.second as String?, tokens.first as String?)
            signedIn.postValue(true)
            viewModelScope.launch { load() }
        }

        fun load() = work {
            if (labels.isEmpty()) {
                val names = call { gmail.labels }
                names.keys.map { it as String }.sortedBy { it != "INBOX" }.forEach { labels[it] = labelName(it, names[it] as String) }
                labels["label_all_mail"] = getApplication<Application>().getString(R.string.label_all_mail)
                if (!labels.containsKey(label)) label = labels.keys.first()
            }
            gmail.setLabelFilter(if (label == "label_all_mail") arrayOf() else arrayOf(label))
            val threads = call {
                val ids = gmail.listThreadIds(22)
                if (ids.isEmpty()) arrayOf() else gmail.getThreads(ids)
            }
            openThread = null
            items.value = threads.toList()
        }

        private fun labelName(id: String, name: String) = systemLabels[id]?.let { getApplication<Application>().getString(it) } ?: name

        fun open(thread: Gmail.ThreadInfo) = work {
            val messages = call { gmail.getMessages(thread.threadId) }
            val attachments = messages.flatMap { it.attachments.filterIsInstance<Gmail.Attachment>() }
            if (attachments.isEmpty()) {
                writeThread(thread, messages)
            } else {
                openThread = thread
                items.value = listOf<Any>(messages) + attachments
            }
        }

        fun deliver(thread: Gmail.ThreadInfo, messages: Array<Gmail.Message2>) = work { writeThread(thread, messages) }

        /** The messages one after another, each after an mbox "From " line. */
        private suspend fun writeThread(thread: Gmail.ThreadInfo, messages: Array<Gmail.Message2>) {
            val file = File(getApplication<Application>().cacheDir, "gmail/${thread.threadId}.mbox")
            call {
                file.parentFile?.mkdirs()
                file.outputStream().bufferedWriter(Charsets.ISO_8859_1).use { out ->
                    for (message in messages) {
                        out.write("From gmail ${message.date}\n")
                        String(gmail.getRawMessage(message.id), Charsets.ISO_8859_1).lines().forEach {
                            out.write((if (it.startsWith("From ")) ">" else "") + it.removeSuffix("\r") + "\n")
                        }
                    }
                }
            }
            result.value = Intent().setDataAndType(Uri.fromFile(file), "printhand/gmail_messages")
        }

        fun deliver(attachment: Gmail.Attachment) = work {
            call { gmail.downloadAttachment(attachment) { } }
            result.value = Intent().setDataAndType(Uri.fromFile(File(gmail.getAttachmentPath(attachment))), attachment.mimeType)
        }

        fun signOut() {
            gmail.setCredentials(null, null)
            labels.clear()
            openThread = null
            items.value = emptyList()
            signedIn.value = false
        }

        companion object {
            private val systemLabels = mapOf(
                "INBOX" to R.string.label_inbox, "STARRED" to R.string.label_starred, "SENT" to R.string.label_sent,
                "DRAFT" to R.string.label_draft, "SPAM" to R.string.label_spam, "TRASH" to R.string.label_trash,
                "IMPORTANT" to R.string.label_important, "UNREAD" to R.string.label_unread,
            )
        }
    }

    private val viewModel by lazy { ViewModelProvider(this).get(GmailViewModel::class.java) }
    private val listView: ListView by lazy { findViewById(R.id.list) }
    private val messageView: TextView by lazy { findViewById(R.id.message) }
    private val labelButton: Button by lazy { findViewById(R.id.label_button) }

    private val adapter by lazy {
        object : ArrayAdapter<Any>(this, android.R.layout.simple_list_item_2, android.R.id.text1) {
            override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
                val view = super.getView(position, convertView, parent)
                val (title, detail) = when (val item = getItem(position)) {
                    is Gmail.ThreadInfo -> item.title to listOfNotNull(item.from, item.date?.let {
                        DateUtils.formatDateTime(context, it.time, DateUtils.FORMAT_SHOW_DATE)
                    }).joinToString(", ")
                    is Gmail.Attachment -> item.name to item.mimeType
                    else -> viewModel.openThread?.title to getString(R.string.gmail_whole_conversation)
                }
                view.findViewById<TextView>(android.R.id.text1).text = title
                view.findViewById<TextView>(android.R.id.text2).text = detail
                return view
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_gmail_picker)
        setupToolbar(findViewById<Toolbar>(R.id.toolbar))
        applyInsetMargins(findViewById(R.id.content))
        listView.adapter = adapter
        listView.setOnItemClickListener { _, _, position, _ ->
            when (val item = adapter.getItem(position)) {
                is Gmail.ThreadInfo -> viewModel.open(item)
                is Gmail.Attachment -> viewModel.deliver(item)
                is Array<*> -> viewModel.deliver(viewModel.openThread!!, item.filterIsInstance<Gmail.Message2>().toTypedArray())
            }
        }
        findViewById<View>(R.id.sign_in).setOnClickListener {
            GoogleAuthHelper.startSignIn(this, "https://www.googleapis.com/auth/gmail.readonly")
        }
        findViewById<View>(R.id.logout).setOnClickListener { viewModel.signOut() }
        labelButton.setOnClickListener { showLabels() }
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                if (viewModel.openThread != null) viewModel.load() else finish()
            }
        })

        viewModel.signedIn.observe(this) { signedIn ->
            findViewById<View>(R.id.sign_in).isVisible = !signedIn
            findViewById<View>(R.id.logout).isVisible = signedIn
            labelButton.isVisible = signedIn
        }
        viewModel.busy.observe(this) {
            findViewById<View>(R.id.linear_progress).isVisible = it
            showMessage()
        }
        viewModel.items.observe(this) { items ->
            adapter.clear()
            adapter.addAll(items)
            labelButton.text = viewModel.labels[viewModel.label]
            showMessage()
        }
        viewModel.error.observe(this) { showMessage() }
        viewModel.result.observe(this) { if (it != null) finishWithResult(it) }
        if (savedInstanceState == null && viewModel.gmail.isAuthorized()) {
            viewModel.load()
        }
    }

    private fun showMessage() {
        val text = viewModel.error.value ?: if (viewModel.signedIn.value == true && viewModel.busy.value == false && adapter.isEmpty) {
            getString(R.string.gmail_no_threads)
        } else null
        messageView.text = text
        messageView.isVisible = text != null
    }

    private fun showLabels() {
        val ids = viewModel.labels.keys.toList()
        AlertDialog.Builder(this)
            .setTitle(R.string.title_select_label)
            .setSingleChoiceItems(viewModel.labels.values.toTypedArray(), ids.indexOf(viewModel.label)) { dialog, which ->
                if (ids[which] != viewModel.label) {
                    viewModel.label = ids[which]
                    viewModel.load()
                }
                dialog.dismiss()
            }
            .show()
    }

    /** The browser comes back here with the sign-in's code. */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        GoogleAuthHelper.handleSignInResult(GoogleAuthHelper.REQUEST_SIGN_IN, intent, this) { viewModel.signedIn(it) }
    }
}
