/*
 * The activity is a thin view over EmailPickerViewModel: click handlers call view-model methods,
 * and LiveData observers switch between three screens and drive the progress bar, error text,
 * title and list. Work runs in viewModelScope, with store access moved onto Dispatchers.IO and
 * outcomes handed, back on the main thread, to small action objects that are invoked at once. One
 * jakarta.mail Store is kept open at a time. Listings are read with short read-only folder opens
 * and cached by folder path, and a pick reopens the folder to copy the message or attachment into
 * the cache directory. The activity finishes with the result intent once actionState reaches DONE.
 */
package com.torrofen.printhand

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.text.format.DateUtils
import android.util.Patterns
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.RadioGroup
import android.widget.TextView
import androidx.activity.OnBackPressedCallback
import androidx.activity.result.contract.ActivityResultContract
import androidx.appcompat.app.AlertDialog
import androidx.core.content.edit
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import app.diagnostics.AppLog
import app.diagnostics.AppPreferences
import jakarta.mail.FetchProfile
import jakarta.mail.Folder
import jakarta.mail.Message
import jakarta.mail.Multipart
import jakarta.mail.Part
import jakarta.mail.Session
import jakarta.mail.Store
import jakarta.mail.UIDFolder
import jakarta.mail.internet.ContentType
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import org.eclipse.angus.mail.pop3.POP3Folder
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.util.Date
import java.util.Properties
import java.util.UUID
import kotlin.jvm.internal.Ref

/**
 * Picks an e-mail message, or one of its attachments, from an IMAP or POP3 mailbox: the address
 * is entered, the server settings are looked up through autoconfig and confirmed, then folders
 * and messages are browsed. The picked message (as an Internet message) or attachment is written
 * to the cache and returned as the result intent.
 */
class EmailPickerActivity : BaseActivity() {

    /**
     * Each view is looked up on first use, which comes after setContentView in onCreate.
     */
    private val emailInput: View by lazy { findViewById(R.id.email_input) }
    private val emailView: EditText by lazy { findViewById(R.id.email_address) }
    private val connectivityInput: View by lazy { findViewById(R.id.connectivity_input) }
    private val protocolGroup: RadioGroup by lazy { findViewById(R.id.protocol_group) }
    private val userView: EditText by lazy { findViewById(R.id.server_user) }
    private val passwordView: EditText by lazy { findViewById(R.id.server_password) }
    private val hostView: EditText by lazy { findViewById(R.id.server_host) }
    private val portView: EditText by lazy { findViewById(R.id.server_port) }
    private val securityGroup: RadioGroup by lazy { findViewById(R.id.security_group) }
    private val errorView: TextView by lazy { findViewById(R.id.connectivity_error) }
    private val refreshLayout: SwipeRefreshLayout by lazy { findViewById(R.id.refresh) }
    private val progressView: View by lazy { findViewById(R.id.linear_progress) }
    private val adapter = ItemAdapter()

    /**
     * Obtained through ViewModelProvider, so the same view model, with its open store and cached
     * listings, outlives configuration changes such as rotation and is cleared only when the
     * activity finishes for good.
     */
    private val viewModel: EmailPickerViewModel by lazy { ViewModelProvider(this)[EmailPickerViewModel::class.java] }

    override fun shouldCenterContent() = false
    override fun shouldPopBackStack() = true

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_email_picker)
        setupToolbar(findViewById(R.id.toolbar))
        applyInsetMargins(findViewById(R.id.email_picker_root))

        findViewById<View>(R.id.email_next).setOnClickListener {
            val email = emailView.text.toString().trim()
            // The lookup splits the address at "@", so only a whole address goes on.
            if (Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
                viewModel.lookUpSettings(email)
            } else {
                emailView.error = getString(R.string.email_address_invalid)
            }
        }
        // Switching protocol refills every field from the settings kept for that protocol, so
        // unsent edits in the form are replaced.
        protocolGroup.setOnCheckedChangeListener { _, _ -> fillConnectivityForm() }
        findViewById<View>(R.id.server_connect).setOnClickListener {
            // The port goes on as typed text; openStore turns it into a number only when
            // connecting.
            viewModel.connect(EmailPickerViewModel.ConnectionSettings(
                selectedProtocol(),
                userView.text.toString().trim(),
                passwordView.text.toString(),
                hostView.text.toString().trim(),
                portView.text.toString().trim(),
                when (securityGroup.checkedRadioButtonId) {
                    // Any other checked id, including none at all, maps to UNSECURED.
                    R.id.security_ssl -> EmailPickerViewModel.SecurityMode.SSL
                    R.id.security_starttls -> EmailPickerViewModel.SecurityMode.STARTTLS
                    else -> EmailPickerViewModel.SecurityMode.UNSECURED
                },
            ))
        }
        refreshLayout.setOnRefreshListener {
            // The linear progress bar shows the loading instead of the swipe spinner.
            refreshLayout.isRefreshing = false
            viewModel.refresh()
        }
        findViewById<RecyclerView>(R.id.recycler_view).let {
            it.layoutManager = LinearLayoutManager(this)
            it.adapter = adapter
        }

        // Back goes up a folder, then from the mailbox to its server settings and from there to
        // the address; only then does the picker close.
        onBackPressedDispatcher.addCallback(object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                if (!viewModel.navigateBack()) {
                    // Reached only when the view model reports nothing left to leave, that is on
                    // the address screen.
                    handleBackPressedCallback()
                }
            }
        })

        viewModel.screenState.observe(this, FunctionObserver {
            // Exactly one of the three panels shows at a time, chosen by screenState.
            emailInput.visibility = if (it == EmailPickerViewModel.ScreenState.EMAIL_INPUT) View.VISIBLE else View.GONE
            connectivityInput.visibility = if (it == EmailPickerViewModel.ScreenState.CONNECTIVITY_INPUT) View.VISIBLE else View.GONE
            refreshLayout.visibility = if (it == EmailPickerViewModel.ScreenState.CONTENT) View.VISIBLE else View.GONE
        })
        // One observer serves four sources and recomputes from all of their current values rather
        // than from the one that changed, so the bar stays up while any of them is busy;
        // emailLoading turning false while listState is still LOADING leaves it visible.
        val loadingObserver = FunctionObserver<Any?> {
            progressView.visibility = if (viewModel.emailLoading.value == true || viewModel.connectivityLoading.value == true ||
                viewModel.listState.value == EmailPickerViewModel.RefreshState.LOADING ||
                viewModel.actionState.value == EmailPickerViewModel.ActionState.PROCESSING) View.VISIBLE else View.GONE
        }
        viewModel.emailLoading.observe(this, loadingObserver)
        viewModel.connectivityLoading.observe(this, loadingObserver)
        viewModel.listState.observe(this, loadingObserver)
        viewModel.actionState.observe(this, loadingObserver)
        viewModel.connectivityPrompt.observe(this, LiveDataFunctionAdapter {
            // connectedProtocol is null before any account is set, which selects IMAP.
            // RadioGroup.check calls the change listener only when the checked button actually
            // changes, so the form is also refilled explicitly.
            protocolGroup.check(if (viewModel.connectedProtocol() == EmailPickerViewModel.Protocol.POP3) R.id.protocol_pop3 else R.id.protocol_imap)
            fillConnectivityForm()
        })
        viewModel.connectivityError.observe(this, FunctionObserverWrapper {
            errorView.text = it
            // A null error hides the text line.
            errorView.visibility = if (it != null) View.VISIBLE else View.GONE
        })
        viewModel.selectedFolderState.observe(this, FunctionObserver {
            // The top level has an empty name, so its title falls back to the picker's own title,
            // as does a null folder.
            title = it?.name?.takeIf { name -> name.isNotEmpty() } ?: getString(R.string.email_picker_title)
        })
        viewModel.itemsState.observe(this, MessagesPickerObserver {
            // The whole list is replaced and redrawn on each new listing.
            adapter.items.clear()
            adapter.items.addAll(it as List<*>)
            adapter.notifyDataSetChanged()
        })
        viewModel.actionState.observe(this, FunctionObserver {
            when (it) {
                // DONE finishes only when resultIntent has been set; otherwise the picker stays
                // open.
                EmailPickerViewModel.ActionState.DONE -> viewModel.resultIntent?.let { intent -> finishWithResult(intent) }
                EmailPickerViewModel.ActionState.ERROR -> {
                    // The state is set back to IDLE before the dialog shows, because LiveData
                    // hands its latest value to observers again when they re-attach, for example
                    // after rotation; an ERROR left in place would show the dialog a second time.
                    // The IDLE also hides the progress bar through loadingObserver.
                    viewModel.actionState.value = EmailPickerViewModel.ActionState.IDLE
                    showDialog(AlertDialog.Builder(this)
                        .setTitle(R.string.error_title)
                        .setMessage(R.string.email_load_error)
                        .setPositiveButton(R.string.ok, null))
                }
                else -> {}
            }
        })
    }

    private fun selectedProtocol() =
        if (protocolGroup.checkedRadioButtonId == R.id.protocol_pop3) EmailPickerViewModel.Protocol.POP3 else EmailPickerViewModel.Protocol.IMAP

    /** Shows the settings known for the chosen protocol. */
    private fun fillConnectivityForm() {
        // imapSettings and popSettings are kept apart, so each protocol's form shows what
        // setConnectionSettings last stored for that protocol.
        val settings = if (selectedProtocol() == EmailPickerViewModel.Protocol.POP3) viewModel.popSettings else viewModel.imapSettings
        userView.setText(settings.user)
        passwordView.setText(settings.password)
        hostView.setText(settings.host)
        portView.setText(settings.port)
        securityGroup.check(when (settings.security) {
            EmailPickerViewModel.SecurityMode.SSL -> R.id.security_ssl
            EmailPickerViewModel.SecurityMode.STARTTLS -> R.id.security_starttls
            EmailPickerViewModel.SecurityMode.UNSECURED -> R.id.security_none
        })
    }

    private fun showDialog(builder: AlertDialog.Builder) {
        lifecycle.addObserver(DialogDismissObserver(builder.show()))
    }

    /** A message with attachments asks whether the message itself or one of them is printed. */
    private fun onMessageClicked(message: EmailPickerViewModel.MailMessage) {
        if (message.attachments.isEmpty()) {
            viewModel.pickMessage(message)
            return
        }
        // Position 0 is the whole message, so attachment i sits at position i + 1; for a message
        // with a.pdf and b.jpg, tapping position 2 picks attachments[1], b.jpg.
        val choices = listOf(getString(R.string.email_whole_message)) + message.attachments.map { it.name }
        showDialog(AlertDialog.Builder(this)
            .setTitle(message.subject)
            .setItems(choices.toTypedArray()) { _, which ->
                if (which == 0) viewModel.pickMessage(message) else viewModel.pickAttachment(message, message.attachments[which - 1])
            })
    }

    private inner class ItemAdapter : RecyclerView.Adapter<ItemAdapter.ItemViewHolder>() {

        /**
         * Each entry is null for the parent-folder row, a MailFolder or a MailMessage, as toItems
         * delivers them.
         */
        val items = arrayListOf<Any?>()

        inner class ItemViewHolder(parent: ViewGroup) : RecyclerView.ViewHolder(
            LayoutInflater.from(parent.context).inflate(android.R.layout.simple_list_item_2, parent, false)) {
            val titleView: TextView = itemView.findViewById(android.R.id.text1)
            val detailView: TextView = itemView.findViewById(android.R.id.text2)
            // Set on every bind so the click listener, created once per holder, acts on the item
            // the row shows now.
            var boundItem: Any? = null
        }

        override fun getItemCount() = items.size

        override fun onBindViewHolder(holder: ItemViewHolder, position: Int) {
            holder.boundItem = items[position]
            when (val item = holder.boundItem) {
                // null is the row that leads to the parent folder.
                null -> {
                    holder.titleView.setText(R.string.up)
                    holder.detailView.visibility = View.GONE
                }
                is EmailPickerViewModel.MailFolder -> {
                    holder.titleView.text = item.name
                    holder.detailView.visibility = View.GONE
                }
                is EmailPickerViewModel.MailMessage -> {
                    holder.titleView.text = item.subject
                    holder.detailView.visibility = View.VISIBLE
                    // A missing sender or date is dropped before joining, so a message with only a
                    // date shows just the date.
                    holder.detailView.text = listOfNotNull(item.from,
                        item.date?.let { DateUtils.formatDateTime(this@EmailPickerActivity, it.time, DateUtils.FORMAT_SHOW_DATE) })
                        .joinToString(", ")
                }
            }
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = ItemViewHolder(parent).apply {
            itemView.setOnClickListener {
                when (val item = boundItem) {
                    null -> viewModel.navigateBack()
                    is EmailPickerViewModel.MailFolder -> viewModel.enterFolder(item)
                    is EmailPickerViewModel.MailMessage -> onMessageClicked(item)
                }
            }
        }
    }

    class EmailPickerContract : ActivityResultContract<Void?, EmailPickerContract.PickerResult?>() {

        /**
         * Takes no input; the contract is launched with null.
         */
        override fun createIntent(context: Context, input: Void?) =
            Intent(context, EmailPickerActivity::class.java)

        /** A result exists only when the intent carries both a URI and a MIME type. */
        override fun parseResult(resultCode: Int, intent: Intent?) = intent?.let { result ->
            result.data?.let { uri ->
                result.type?.let { type ->
                    PickerResult(uri, type)
                }
            }
        }

        class PickerResult(val uri: Uri, val mimeType: String)
    }

    /**
     * Holds the account's settings, the open mail store, the navigation and the listings. The
     * settings of the last account that connected, its folder and the folders above it are kept
     * in preferences once something is picked there, so the next opening returns to them.
     */
    class EmailPickerViewModel(private val app: Application) : AndroidViewModel(app) {

        /**
         * EMAIL_INPUT, CONNECTIVITY_INPUT, CONTENT is the forward order, and navigateBack walks it
         * in reverse.
         */
        enum class ScreenState { EMAIL_INPUT, CONNECTIVITY_INPUT, CONTENT }

        /**
         * PROCESSING is set when a pick starts; the activity finishes on DONE and turns ERROR back
         * into IDLE after showing its dialog.
         */
        enum class ActionState { IDLE, PROCESSING, DONE, ERROR }

        enum class RefreshState { IDLE, LOADING }

        /** The store names of the mail library, plain and over SSL. */
        enum class Protocol(val plain: String, val secure: String) { IMAP("imap", "imaps"), POP3("pop3", "pop3s") }

        /** port ranks the modes: of the servers autoconfig offers, the most secure is taken. */
        enum class SecurityMode(val port: Int) { UNSECURED(0), STARTTLS(1), SSL(2) }

        /**
         * Being a data class, two settings are equal when all six fields are, which
         * setConnectionSettings relies on to keep or drop the navigation; port is text, as the
         * form holds it.
         */
        data class ConnectionSettings(
            val protocol: Protocol,
            val user: String,
            val password: String = "",
            val host: String = "",
            val port: String = "",
            val security: SecurityMode = SecurityMode.UNSECURED,
        )

        /** path is the folder's full name in the store; "" is the store's top level. */
        class MailFolder(val path: String, val name: String)

        /** number is the message's number in its folder; uid its id on the server (IMAP UID or POP3 UIDL). */
        class MailMessage(
            val folder: String,
            val number: Int,
            val subject: String,
            val from: String?,
            val date: Date?,
            val attachments: List<Attachment>,
            val uid: String? = null,
        )

        /** index counts the attachments in the order the message holds them. */
        class Attachment(val name: String, val mimeType: String, val index: Int)

        private val prefs = AppPreferences.get(app)

        val apiClient = OkHttpClient()
        /** The autoconfig service's address, which the domain is appended to. */
        val autoconfigServer: String = prefs.getString("email_autoconfig_server", null) ?: app.getString(R.string.email_autoconfig_server)
        /**
         * The form's values per protocol; both start with an empty user and the remaining
         * defaults.
         */
        var imapSettings = ConnectionSettings(Protocol.IMAP, "")
        var popSettings = ConnectionSettings(Protocol.POP3, "")

        val screenState = MutableLiveData(ScreenState.EMAIL_INPUT)
        val emailLoading = MutableLiveData(false)
        /**
         * Carries no data: each set tells the activity to check the connected protocol and refill
         * the form.
         */
        val connectivityPrompt = MutableLiveData<Unit>()
        val connectivityError = MutableLiveData<String?>()
        val connectivityLoading = MutableLiveData(false)
        val selectedFolderState = MutableLiveData<MailFolder?>()
        /**
         * The rows the activity lists: null for the parent row, then MailFolder and MailMessage
         * entries.
         */
        val itemsState = MutableLiveData<List<Any?>>(emptyList())
        val listState = MutableLiveData(RefreshState.IDLE)
        val actionState = MutableLiveData(ActionState.IDLE)
        /**
         * Read by the activity only when actionState reaches DONE.
         */
        var resultIntent: Intent? = null

        /** The folders above the selected one, the top level first. */
        var folderStack = ArrayList<MailFolder>()
        var isSearchPending = false
        /** Identifies the newest folder load; null when none is running. */
        var currentRequestId: String? = null
        /**
         * Listings keyed by folder path; refresh drops one entry and a change of account drops
         * them all.
         */
        val folderCache = HashMap<String, List<Any>>()

        /**
         * The account of the open store; null until one connects or a saved one is restored.
         */
        private var connectionSettings: ConnectionSettings? = null
        /**
         * The one open store; setMailStore replaces it and closes the previous one.
         */
        private var mailStore: Store? = null

        init {
            // A saved account opens at once in the folder it was left in.
            savedSettings()?.let { settings ->
                setConnectionSettings(settings)
                // setConnectionSettings runs first because a new account clears folderStack;
                // adding the saved stack before it would lose it.
                folderStack.addAll(foldersOf(prefs.getString("email_picker_stack", null)))
                // The saved folder is a JSON array of at most one entry; when it is empty or
                // absent the picker starts at the top level.
                selectedFolderState.value = foldersOf(prefs.getString("email_picker_folder", null)).firstOrNull() ?: MailFolder("", "")
                screenState.value = ScreenState.CONTENT
                // LOADING shows before the store opens, since opening it needs network access on
                // the IO dispatcher.
                listState.value = RefreshState.LOADING
                viewModelScope.launch {
                    try {
                        setMailStore(withContext(Dispatchers.IO) { openStore(settings) })
                        // selectedFolderState was set above, so the assertion holds, and
                        // loadFolder finds the store setMailStore has just installed.
                        loadFolder(selectedFolderState.value!!)
                    } catch (e: Exception) {
                        AppLog.logException(e)
                        // A failure to open the store or start the load clears the loading state
                        // before the error is reported.
                        listState.value = RefreshState.IDLE
                        ReportErrorAction(this@EmailPickerViewModel)()
                    }
                }
            }
        }

        fun connectedProtocol() = connectionSettings?.protocol

        fun lookUpSettings(email: String) {
            emailLoading.value = true
            // The whole autoconfig action runs on the IO dispatcher, not only its network part.
            viewModelScope.launch(Dispatchers.IO) {
                FetchAutoconfigAction(email, this@EmailPickerViewModel)()
            }
        }

        fun connect(settings: ConnectionSettings) {
            connectivityLoading.value = true
            viewModelScope.launch {
                try {
                    // Only opening the store runs on IO; ConnectedStateAction then runs on the
                    // main thread with the open store.
                    val store = withContext(Dispatchers.IO) { openStore(settings) }
                    ConnectedStateAction(this@EmailPickerViewModel, settings, store)()
                } catch (e: Exception) {
                    AppLog.logException(e)
                    ConnectivityErrorAction(this@EmailPickerViewModel, e)()
                }
            }
        }

        private fun openStore(settings: ConnectionSettings): Store {
            // A fresh Session with its own properties is made for every connection, so properties
            // from an earlier attempt never carry over.
            val properties = Properties()
            // STARTTLS is both enabled and required, so a server that does not offer it fails to
            // connect instead of going on unencrypted; for IMAP the keys are
            // mail.imap.starttls.enable and mail.imap.starttls.required.
            if (settings.security == SecurityMode.STARTTLS) {
                properties["mail.${settings.protocol.plain}.starttls.enable"] = "true"
                properties["mail.${settings.protocol.plain}.starttls.required"] = "true"
            }
            // SSL selects the secure store name, for example pop3s, which uses SSL from the start;
            // STARTTLS and UNSECURED use the plain name.
            val name = if (settings.security == SecurityMode.SSL) settings.protocol.secure else settings.protocol.plain
            return Session.getInstance(properties).getStore(name).apply {
                // A port that is empty or not a number becomes -1, which the library reads as the
                // protocol's default port, such as 993 for imaps.
                connect(settings.host, settings.port.toIntOrNull() ?: -1, settings.user, settings.password)
            }
        }

        /** A new account starts with no navigation and no listings, and is the one the form shows. */
        fun setConnectionSettings(settings: ConnectionSettings) {
            // Equal settings, as when the same account connects again, keep the stack and cached
            // listings; any changed field, even only the port, drops both.
            if (settings != connectionSettings) {
                folderStack.clear()
                folderCache.clear()
            }
            connectionSettings = settings
            // The settings become the form's values for their own protocol, leaving the other
            // protocol's values as they were.
            if (settings.protocol == Protocol.POP3) popSettings = settings else imapSettings = settings
        }

        fun setMailStore(store: Store) {
            // The new store is in place before the old one closes; the close runs on IO in the
            // background, with any failure ignored.
            val old = mailStore
            mailStore = store
            if (old != null) viewModelScope.launch(Dispatchers.IO) { runCatching { old.close() } }
        }

        /** Saves the navigation, with the account, for the next opening. */
        fun setFolderStack(stack: List<MailFolder>) {
            // The stack and the account are written in one edit, in the shapes foldersOf and
            // savedSettings read back in init.
            prefs.edit {
                putString("email_picker_stack", JSONArray(stack.map { JSONObject().put("path", it.path).put("name", it.name) }).toString())
                // Without a connected account only the stack is written.
                connectionSettings?.let { s ->
                    putString("email_picker_settings", JSONObject().put("protocol", s.protocol.name).put("user", s.user)
                        .put("password", s.password).put("host", s.host).put("port", s.port).put("security", s.security.name).toString())
                }
            }
        }

        fun setSelectedFolder(folder: MailFolder?) {
            selectedFolderState.value = folder
            // Saved as a JSON array of zero or one entry, the shape foldersOf reads, so a null
            // folder is saved as an empty array.
            prefs.edit { putString("email_picker_folder", JSONArray(listOfNotNull(folder).map { JSONObject().put("path", it.path).put("name", it.name) }).toString()) }
        }

        /**
         * Reads back the six fields setFolderStack writes; the enums are stored by name and
         * rebuilt with valueOf.
         */
        private fun savedSettings() = prefs.getString("email_picker_settings", null)?.let {
            val json = JSONObject(it)
            ConnectionSettings(Protocol.valueOf(json.getString("protocol")), json.getString("user"), json.getString("password"),
                json.getString("host"), json.getString("port"), SecurityMode.valueOf(json.getString("security")))
        }

        private fun foldersOf(saved: String?): List<MailFolder> {
            // A missing value reads as an empty array and so gives no folders.
            val array = JSONArray(saved ?: "[]")
            return (0 until array.length()).map { array.getJSONObject(it).let { f -> MailFolder(f.getString("path"), f.getString("name")) } }
        }

        /** Below the top level the list starts with the row for the parent folder (null). */
        fun toItems(items: List<Any>): List<Any?> = if (folderStack.isEmpty()) items else listOf(null) + items

        /** Shows the folder's cached listing, or reads it from the store. */
        fun loadFolder(folder: MailFolder) {
            // A cached listing is shown at once without touching listState or currentRequestId.
            val cached = folderCache[folder.path]
            if (cached != null) {
                itemsState.value = toItems(cached)
                return
            }
            // Without an open store nothing is loaded and the list stays as it was.
            val store = mailStore ?: return
            // Each load gets a fresh id and becomes the current one. A load that fails after a
            // newer one has started no longer matches, so it neither ends the newer load's
            // progress nor reports an error.
            val requestId = UUID.randomUUID().toString()
            currentRequestId = requestId
            listState.value = RefreshState.LOADING
            // While loading, the list shows only the parent row, if there is one, so the user can
            // still go up.
            itemsState.value = toItems(emptyList())
            viewModelScope.launch {
                try {
                    val folders = ArrayList<Any>()
                    val messages = ArrayList<Any>()
                    // readFolder fills the two lists on IO; MergeFoldersAction then runs on the
                    // main thread with the id this load was started with.
                    withContext(Dispatchers.IO) { readFolder(store, folder, folders, messages) }
                    MergeFoldersAction(this@EmailPickerViewModel, requestId, folders, messages, folder)()
                } catch (e: Exception) {
                    AppLog.logException(e)
                    if (currentRequestId == requestId) {
                        currentRequestId = null
                        listState.value = RefreshState.IDLE
                        ReportErrorAction(this@EmailPickerViewModel)()
                    }
                }
            }
        }

        private fun readFolder(store: Store, folder: MailFolder, folders: MutableList<Any>, messages: MutableList<Any>) {
            // An empty path opens the store's default folder, its top level; any other path is
            // looked up by full name.
            val mailFolder = if (folder.path.isEmpty()) store.defaultFolder else store.getFolder(folder.path)
            // type is a bit set: a folder may hold subfolders, messages or both, and each kind is
            // read only when its flag is set.
            if (mailFolder.type and Folder.HOLDS_FOLDERS != 0) {
                mailFolder.list().mapTo(folders) { MailFolder(it.fullName, it.name) }
            }
            if (mailFolder.type and Folder.HOLDS_MESSAGES != 0) {
                // The folder is opened read-only and closed in finally, even when reading fails.
                mailFolder.open(Folder.READ_ONLY)
                try {
                    val list = mailFolder.messages
                    // One fetch asks for envelope and content information of all messages
                    // together, ahead of the loop that reads them one by one.
                    mailFolder.fetch(list, FetchProfile().apply {
                        add(FetchProfile.Item.ENVELOPE)
                        add(FetchProfile.Item.CONTENT_INFO)
                    })
                    list.mapTo(messages) { message ->
                        MailMessage(folder.path, message.messageNumber, message.subject ?: "", message.from?.firstOrNull()?.toString(),
                            message.sentDate ?: message.receivedDate,
                            attachmentsOf(message).mapIndexed { index, part ->
                                Attachment(part.fileName ?: "attachment", ContentType(part.contentType).baseType.lowercase(), index)
                            },
                            (mailFolder as? UIDFolder)?.getUID(message)?.toString() ?: (mailFolder as? POP3Folder)?.getUID(message))
                    }
                } finally {
                    // false closes without expunging.
                    mailFolder.close(false)
                }
            }
        }

        /** The parts of a message, at any depth, that are attachments or carry a file name. */
        private fun attachmentsOf(part: Part): List<Part> = when {
            // Multiparts are walked depth first in part order, which fixes the indices that
            // Attachment.index and pickAttachment rely on. For a mixed message of a text body,
            // a.pdf and a nested part holding b.jpg, the text body has neither a file name nor an
            // attachment disposition and is skipped, giving a.pdf at 0 and b.jpg at 1.
            part.isMimeType("multipart/*") -> (part.content as Multipart).let { multipart ->
                (0 until multipart.count).flatMap { attachmentsOf(multipart.getBodyPart(it)) }
            }
            // The Message itself never counts, so a single-part message with a file name yields no
            // attachments.
            part !is Message && (Part.ATTACHMENT.equals(part.disposition, true) || part.fileName != null) -> listOf(part)
            else -> emptyList()
        }

        fun refresh() {
            selectedFolderState.value?.let {
                // Dropping the cache entry first makes loadFolder read the folder from the store
                // again.
                folderCache.remove(it.path)
                loadFolder(it)
            }
        }

        fun enterFolder(folder: MailFolder) {
            // The folder being left goes on the stack: entering INBOX from the top level leaves
            // the top level as the stack's last entry and INBOX selected.
            selectedFolderState.value?.let { folderStack.add(it) }
            setSelectedFolder(folder)
            loadFolder(folder)
        }

        /** false when there is nothing to go back to and the picker closes. */
        fun navigateBack(): Boolean {
            when (screenState.value) {
                ScreenState.CONTENT -> if (folderStack.isNotEmpty()) {
                    // The nearest parent is taken from the end of the stack.
                    val parent = folderStack.removeAt(folderStack.size - 1)
                    setSelectedFolder(parent)
                    loadFolder(parent)
                } else {
                    // Leaving the mailbox drops the current request id, so a load still running
                    // cannot report a failure afterwards. The form is then prompted with the
                    // connected protocol's settings while the store stays open.
                    currentRequestId = null
                    listState.value = RefreshState.IDLE
                    screenState.value = ScreenState.CONNECTIVITY_INPUT
                    connectivityPrompt.value = Unit
                }
                // EMAIL_INPUT, like a null state, returns false so the activity closes.
                ScreenState.CONNECTIVITY_INPUT -> screenState.value = ScreenState.EMAIL_INPUT
                else -> return false
            }
            return true
        }

        /** Opens the message's folder in the store for reading one message. */
        private fun <R> withMessage(message: MailMessage, read: (Message) -> R): R {
            // Needs an open store; the folder is opened afresh because the listing closed it after
            // reading.
            val folder = mailStore!!.getFolder(message.folder)
            folder.open(Folder.READ_ONLY)
            try {
                // The number from the listing selects the message within the folder it was listed
                // in.
                return read(folder.getMessage(message.number))
            } finally {
                folder.close(false)
            }
        }

        private fun cacheFile(name: String) =
            File(File(app.cacheDir, "emails").apply { mkdirs() }, name.replace(Regex("[/\\\\:*?\"<>|]"), "_"))

        /** The message is handed on whole, as an Internet message. */
        fun pickMessage(message: MailMessage) {
            actionState.value = ActionState.PROCESSING
            viewModelScope.launch {
                try {
                    val uri = withContext(Dispatchers.IO) {
                        // Named by the message number only, so a later pick of the same number,
                        // from any folder, writes over this file.
                        val file = cacheFile("message_${message.number}.eml")
                        // writeTo writes the complete message, headers and all parts, in Internet
                        // message form.
                        withMessage(message) { m -> file.outputStream().use { m.writeTo(it) } }
                        Uri.fromFile(file)
                    }
                    DeliverEmailUriAction(this@EmailPickerViewModel, uri)()
                } catch (e: Exception) {
                    AppLog.logException(e)
                    ReportSelectionErrorAction(this@EmailPickerViewModel)()
                }
            }
        }

        fun pickAttachment(message: MailMessage, attachment: Attachment) {
            actionState.value = ActionState.PROCESSING
            // Holds the file URI written on IO; DeliverSelectedUriAction receives the holder
            // itself rather than the value.
            val uri = Ref.ObjectRef<Uri>()
            viewModelScope.launch {
                try {
                    withContext(Dispatchers.IO) {
                        val file = cacheFile(attachment.name)
                        withMessage(message) { m ->
                            attachmentsOf(m)[attachment.index].inputStream.use { input -> file.outputStream().use { input.copyTo(it) } }
                        }
                        uri.element = Uri.fromFile(file)
                    }
                    DeliverSelectedUriAction(this@EmailPickerViewModel, uri, attachment)()
                } catch (e: Exception) {
                    AppLog.logException(e)
                    ReportSelectionErrorAction(this@EmailPickerViewModel)()
                }
            }
        }

        override fun onCleared() {
            // viewModelScope is already cancelled here, so the store closes on a thread of its
            // own, off the main thread, with any failure ignored.
            mailStore?.let { store -> Thread { runCatching { store.close() } }.start() }
        }
    }
}
