/*
 * Lets the user sign in to a remote print service, pick one of its printers and hand that printer
 * back to the caller as an activity result. Button taps go to RemotePrinterViewModel. It runs
 * sign-in, printer loading and sign-out in coroutines and stores the server and token in
 * preferences. It publishes a ViewState, an error message and the printer list through LiveData.
 * The activity observes those three values: showState sets panel visibility from the state, and
 * updatePrinterList refills the grid adapter. A tapped printer is flattened into a Bundle by
 * finishWithPrinter and rebuilt by PickerContract.parseResult, so both must use the same keys.
 */
package com.torrofen.printhand

import android.app.Application
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.ImageView
import android.widget.TextView
import androidx.activity.OnBackPressedCallback
import androidx.activity.result.contract.ActivityResultContract
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.core.content.edit
import androidx.core.os.BundleCompat
import androidx.core.view.isVisible
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.google.android.material.button.MaterialButton
import com.google.android.material.progressindicator.CircularProgressIndicatorSpec
import com.google.android.material.progressindicator.IndeterminateDrawable
import com.google.android.material.textfield.TextInputLayout
import app.diagnostics.PrintOptionLabels
import app.diagnostics.AppPreferences
import app.diagnostics.BrowserLauncherKt.openInBrowser
import app.menu.AlertDialogBuilder
import app.menu.ResourceIds
import app.menu.drawableIds
import app.menu.layoutIds
import app.menu.styleIds
import app.menu.viewIds
import kotlinx.coroutines.launch
import app.diagnostics.AppLog
import printer.cloud.PrintApi

class PrintHandRemotePrinterPickerActivity : BaseActivity() {

    /**
     * One screen state for the whole picker. showState derives visibility from it together with
     * hasCredentials, and the view model's coroutines compare against it to drop results that
     * arrive after the user moved on.
     */
    enum class ViewState {
        WELCOME,
        SIGN_IN_INPUT,
        SIGN_IN_PROCESSING,
        SIGN_IN_ERROR,
        CONTENT_LOADING,
        CONTENT_FAILED,
        CONTENT_EMPTY,
        CONTENT_LIST
    }

    /**
     * Launched with no input. It yields the chosen printer, or null when the returned intent
     * carries no extras.
     */
    class PickerContract : ActivityResultContract<Void?, PrintApi.Printer?>() {
        override fun createIntent(
            context: Context,
            input: Void?
        ): Intent {
            return Intent(context, PrintHandRemotePrinterPickerActivity::class.java)
        }

        /**
         * resultCode is not checked, so any intent with extras is parsed. Missing string keys
         * become empty strings, missing booleans false, missing ints 0 and missing lists empty.
         * The keys mirror those written in finishWithPrinter; for example, margin_left feeds areaX
         * and margin_bottom feeds areaHeight.
         */
        override fun parseResult(resultCode: Int, intent: Intent?): PrintApi.Printer? {
            return intent?.extras?.let { bundle ->
                PrintApi.Printer(
                    server = bundle.getString("server", ""),
                    token = bundle.getString("token", ""),
                    id = bundle.getString("id", ""),
                    title = bundle.getString("title", ""),
                    owner = bundle.getString("owner", ""),
                    stripes = bundle.getBoolean("stripes", false),
                    color = bundle.getBoolean("color", false),
                    duplex = bundle.getBoolean("duplex", false),
                    bins = BundleCompat.getParcelableArrayList(bundle, "bins", Bundle::class.java)?.map { bundle ->
                        PrintApi.Printer.Bin(
                            id = bundle.getString("id", ""),
                            name = bundle.getString("name", "")
                        )
                    } ?: emptyList(),
                    defaultBin = bundle.getString("default_bin", ""),
                    paperFormats = BundleCompat.getParcelableArrayList(bundle, "paper_formats", Bundle::class.java)?.map { bundle ->
                        PrintApi.Printer.PaperFormat(
                            id = bundle.getString("id", ""),
                            name = bundle.getString("name", ""),
                            width = bundle.getInt("width", 0),
                            height = bundle.getInt("height", 0),
                            areaX = bundle.getInt("margin_left", 0),
                            areaY = bundle.getInt("margin_top", 0),
                            areaWidth = bundle.getInt("margin_right", 0),
                            areaHeight = bundle.getInt("margin_bottom", 0),
                            custom = bundle.getBoolean("is_custom", false)
                        )
                    } ?: emptyList(),
                    defaultPaperFormat = bundle.getString("default_paper_format", "")
                )
            }
        }
    }

    /**
     * As an AndroidViewModel it survives configuration changes, so a rotation does not repeat the
     * sign-in or the printer request.
     */
    class RemotePrinterViewModel(app: Application) : AndroidViewModel(app) {
        /**
         * The cache lives in the companion, so every instance shares it and it outlives a single
         * activity. A picker reopened within the cache window shows the last list without a
         * network call.
         */
        companion object {
            private var cacheTime: Long = 0
            private var cachedPrinters = listOf<PrintApi.Printer>()
        }

        private val session = getApplication<App>().appSettings
        private val api = getApplication<App>().deviceInfo
        private val prefs = AppPreferences.get(app)

        /**
         * Read once at construction. When true, the username and password form is never shown, and
         * sign-in retries use the stored credentials instead.
         */
        val hasCredentials = session.remoteUsername != null && session.remotePassword != null

        val state = MutableLiveData<ViewState>(ViewState.WELCOME)
        val errorMessage = MutableLiveData<String?>(null)
        val printers = MutableLiveData<List<PrintApi.Printer>>(emptyList())

        /**
         * There are three start paths. No saved token but stored credentials signs in at once. No
         * token and no credentials stays on WELCOME. A saved server and token either reuse a fresh
         * cache or reload.
         */
        init {
            if (getSavedServer() == null || getSavedToken() == null) {
                if (hasCredentials) {
                    signInWithSavedCredentials()
                }
            } else {
                // The cached list is reused for ten minutes
                val cacheAge = System.currentTimeMillis() - cacheTime
                // A list cached 300000 ms ago is shown directly. One cached 700000 ms ago, or
                // never cached (cacheTime 0 gives a huge age), goes through loadPrinters.
                if (cacheAge < 600_000) {
                    printers.value = cachedPrinters
                    state.value = if (cachedPrinters.isNotEmpty()) ViewState.CONTENT_LIST else ViewState.CONTENT_EMPTY
                } else {
                    loadPrinters()
                }
            }
        }

        private fun getSavedServer(): String? {
            return prefs.getString("auth_printhand_cloud_print_server", null)
        }

        private fun getSavedToken(): String? {
            return prefs.getString("auth_printhand_cloud_print_token", null)
        }

        private fun saveServer(server: String?) {
            prefs.edit {
                putString("auth_printhand_cloud_print_server", server)
            }
        }

        private fun saveToken(token: String?) {
            prefs.edit {
                putString("auth_printhand_cloud_print_token", token)
            }
        }

        /**
         * Clears the list and the shared cache before fetching, so a failed request leaves nothing
         * stale for a later instance to reuse.
         */
        fun loadPrinters() {
            printers.value = emptyList()
            cachedPrinters = emptyList()
            cacheTime = 0
            state.value = ViewState.CONTENT_LOADING

            viewModelScope.launch {
                val response = try {
                    // A missing saved server or token throws inside this try. It is therefore
                    // logged and ends as CONTENT_FAILED, like a network error.
                    PrintApi.getPrinterList(api, getSavedServer()!!, getSavedToken()!!)
                } catch (e: Exception) {
                    AppLog.e(e)
                    null
                }

                // Discards the response if the state changed while the request ran, for example
                // after signOut switched to WELCOME.
                if (state.value != ViewState.CONTENT_LOADING) {
                    return@launch
                }

                val list = response?.printers
                if (list != null) {
                    printers.value = list
                    cachedPrinters = list
                    cacheTime = System.currentTimeMillis()
                    // The timestamp is set only on success. An empty but valid list is still
                    // cached and shown as CONTENT_EMPTY.
                    state.value = if (list.isNotEmpty()) ViewState.CONTENT_LIST else ViewState.CONTENT_EMPTY
                } else {
                    state.value = ViewState.CONTENT_FAILED
                }
            }
        }

        fun signIn(
            server: String,
            username: String,
            password: String
        ) {
            state.value = ViewState.SIGN_IN_PROCESSING
            val actualServer = if (server.isNotEmpty()) {
                buildString {
                    if (!(server.startsWith("http://", true) || server.startsWith("https://", true))) {
                        append("https://")
                    }
                    append(server)
                    if (!server.endsWith("/paservice.asmx", true)) {
                        append("/paservice.asmx")
                    }
                }
            } else {
                getApplication<App>().getString(R.string.cloud_print_server)
            }

            viewModelScope.launch {
                val response = try {
                    PrintApi.loginToken(api, actualServer, username, password)
                } catch (e: Exception) {
                    AppLog.e(e)
                    null
                }

                // If the user went back to WELCOME meanwhile, the token is neither saved nor
                // reported.
                if (state.value != ViewState.SIGN_IN_PROCESSING) {
                    return@launch
                }

                val token = response?.token
                if (token != null) {
                    // Server and token are saved before loadPrinters because it reads them back
                    // from preferences.
                    saveServer(actualServer)
                    saveToken(token)
                    loadPrinters()
                } else {
                    // The message is published before the state, so its text is already set when
                    // showState reveals the error views. An empty string makes the activity fall
                    // back to its generic message.
                    errorMessage.value = response?.error ?: ""
                    state.value = ViewState.SIGN_IN_ERROR
                }
            }
        }

        fun signInWithSavedCredentials() {
            // Missing stored values become empty strings and are sent as they are.
            signIn("", session.remoteUsername ?: "", session.remotePassword ?: "")
        }

        fun signOut() {
            // Server and token are read before being cleared because the logout request still
            // needs them.
            val savedServer = getSavedServer()
            val savedToken = getSavedToken()

            saveServer(null)
            saveToken(null)

            printers.value = emptyList()
            cachedPrinters = emptyList()
            cacheTime = 0
            // The UI returns to WELCOME at once. The server-side logout runs afterwards, and a
            // failure there is only logged.
            state.value = ViewState.WELCOME

            viewModelScope.launch {
                try {
                    PrintApi.logout(api, savedServer!!, savedToken!!)
                } catch (e: Exception) {
                    AppLog.e(e)
                }
            }
        }
    }

    /**
     * Declared inner so the click listener can reach the activity's adapter and finishWithPrinter.
     */
    private inner class PrinterViewHolder(parent: ViewGroup) : RecyclerView.ViewHolder(
        LayoutInflater.from(parent.context).inflate(layoutIds.printerItem, parent, false)
    ) {

        /**
         * Nullable because findViewById returns null when the inflated row lacks the view; binding
         * uses safe calls.
         */
        val titleView: TextView?

        val subtitleView: TextView?

        init {
            titleView = itemView.findViewById(viewIds.printerTitle)
            subtitleView = itemView.findViewById(viewIds.printerSubtitle)

            // The position is read at click time, so the printer chosen matches the row's current
            // binding rather than the one at creation.
            itemView.setOnClickListener {
                finishWithPrinter(
                    adapter.items.get(bindingAdapterPosition)
                )
            }
        }
    }

    /**
     * These views are found lazily on first use, which happens in onCreate after setContentView.
     * Reading them earlier would search an empty window.
     */
    private val welcomeView by lazy {
        findViewById<ViewGroup>(viewIds.welcome)
    }

    private val signInInputView by lazy {
        findViewById<ViewGroup>(viewIds.signInInput)
    }

    private val usernameLayout by lazy {
        findViewById<TextInputLayout>(viewIds.usernameLayout)
    }

    private val passwordLayout by lazy {
        findViewById<TextInputLayout>(viewIds.passwordLayout)
    }

    private val progressView by lazy {
        findViewById<View>(viewIds.progress)
    }

    private val signInErrorView by lazy {
        findViewById<ViewGroup>(viewIds.signInError)
    }

    private val signInInlineErrorView by lazy {
        findViewById<TextView>(viewIds.signInInlineError)
    }

    private val linearProgressView by lazy {
        findViewById<View>(viewIds.linearProgress)
    }

    private val errorView by lazy {
        findViewById<ViewGroup>(viewIds.error)
    }

    private val emptyView by lazy {
        findViewById<ViewGroup>(viewIds.empty)
    }

    private val actionHolderView by lazy {
        findViewById<ViewGroup>(viewIds.actionHolder)
    }

    private val learnMoreButton by lazy {
        findViewById<View>(viewIds.learnMore)
    }

    private val logoutButton by lazy {
        findViewById<View>(viewIds.logout)
    }

    private val signInButton by lazy {
        findViewById<MaterialButton>(viewIds.signIn)
    }

    private val tryAgainButton by lazy {
        findViewById<View>(viewIds.tryAgain)
    }

    private val searchAgainButton by lazy {
        findViewById<View>(viewIds.searchAgain)
    }

    private val refreshLayout by lazy {
        findViewById<SwipeRefreshLayout>(viewIds.refresh)
    }

    /**
     * ViewModelProvider returns the same instance after recreation, so the state and any running
     * request carry over.
     */
    private val viewModel by lazy {
        ViewModelProvider(this)[RemotePrinterViewModel::class.java]
    }

    /**
     * items is the adapter's own list, replaced wholesale by updatePrinterList.
     */
    private val adapter = object : RecyclerView.Adapter<PrinterViewHolder>() {
        val items = ArrayList<PrintApi.Printer>()

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PrinterViewHolder {
            return PrinterViewHolder(parent)
        }

        override fun onBindViewHolder(holder: PrinterViewHolder, position: Int) {
            val item = items.get(position)

            holder.titleView?.text = item.title
            holder.subtitleView?.text = PrintOptionLabels.nameOrUnknown(
                item.owner,
                holder.itemView.context
            )
        }

        override fun getItemCount(): Int {
            return items.size
        }
    }

    private fun hideKeyboard() {
        // Uses the decor view's window token, so the keyboard closes whichever field has focus.
        ContextCompat.getSystemService(this, InputMethodManager::class.java)?.let { imm ->
            if (imm.isActive) {
                imm.hideSoftInputFromWindow(window.decorView.windowToken, 0)
            }
        }
    }

    override fun shouldCenterContent(): Boolean {
        return false
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(layoutIds.activityPicker)

        val toolbar = findViewById<Toolbar>(viewIds.toolbar)
        setupToolbar(toolbar)

        applyInsetMargins(findViewById(viewIds.contentRoot))

        applyBottomInsetPadding(welcomeView)
        welcomeView.findViewById<TextView>(viewIds.titleText).setText(ResourceIds.welcomeTitle)
        welcomeView.findViewById<ImageView>(viewIds.iconImage).setImageResource(drawableIds.welcomeIllustration)
        welcomeView.findViewById<TextView>(viewIds.messageText).setText(ResourceIds.welcomeMessage)

        applyBottomInsetPadding(actionHolderView)
        learnMoreButton.setOnClickListener(::openInstallPage)
        signInButton.setOnClickListener(::onSignInClicked)
        tryAgainButton.setOnClickListener(::onTryAgainClicked)
        logoutButton.setOnClickListener(::onLogoutClicked)
        searchAgainButton.setOnClickListener(::onSearchAgainClicked)

        applyBottomInsetPadding(signInInputView)
        arrayOf(usernameLayout, passwordLayout).forEach { layout ->
            layout.editText?.addTextChangedListener(SignInTextWatcher(layout, this))
        }
        // Editor actions on the password field go to onEditorAction, which presses the sign-in
        // button.
        passwordLayout.editText?.setOnEditorActionListener(::onEditorAction)

        applyBottomInsetPadding(signInErrorView)
        // This banner gets only a title here; showSignInError fills its message later.
        StatusBanner.showMessage(
            signInErrorView,
            BannerHelper.BannerKind.ERROR,
            ResourceIds.signInErrorTitle,
        )

        applyBottomInsetPadding(errorView)
        StatusBanner.showMessage(
            errorView,
            BannerHelper.BannerKind.ERROR,
            ResourceIds.loadErrorTitle,
            ResourceIds.genericErrorMessage
        )

        applyBottomInsetPadding(emptyView)
        emptyView.findViewById<TextView>(viewIds.titleText).setText(ResourceIds.emptyTitle)
        emptyView.findViewById<ImageView>(viewIds.iconImage).setImageResource(drawableIds.emptyIllustration)
        emptyView.findViewById<TextView>(viewIds.messageText).setText(ResourceIds.emptyMessage)

        refreshLayout.setOnRefreshListener {
            onRefresh(refreshLayout)
        }

        findViewById<RecyclerView>(viewIds.recyclerView).apply {
            applyBottomInsetPadding(this)
            layoutManager = GridLayoutManager(this@PrintHandRemotePrinterPickerActivity, gridSpanCount)
            applyListPadding(this)
            adapter = this@PrintHandRemotePrinterPickerActivity.adapter
        }

        onBackPressedDispatcher.addCallback(object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                // Without stored credentials, the three sign-in states are steps inside this
                // screen. With credentials, or from any other state, the press is handed to
                // handleBackPressedCallback.
                if (!viewModel.hasCredentials) {
                    // Back from the sign-in form returns to the welcome screen
                    when (viewModel.state.value) {
                        ViewState.SIGN_IN_INPUT -> {
                        }
                        ViewState.SIGN_IN_PROCESSING -> {
                        }
                        ViewState.SIGN_IN_ERROR -> {
                        }
                        else -> {
                            handleBackPressedCallback()
                            return
                        }
                    }

                    viewModel.state.value = ViewState.WELCOME
                } else {
                    handleBackPressedCallback()
                }
            }
        })

        // Observers are attached last, after every view is configured. LiveData delivers current
        // values once the activity starts, so the state set in the view model's init appears
        // without an extra call.
        viewModel.state.observe(this, ::showState)
        viewModel.errorMessage.observe(this, ::showSignInError)
        viewModel.printers.observe(this, ::updatePrinterList)
    }

    /**
     * Derives visibility from the state and hasCredentials. For example, SIGN_IN_ERROR with stored
     * credentials shows the error banner and the try-again button but no form. Without
     * credentials, it shows the form with its inline error and the sign-in button.
     * SIGN_IN_PROCESSING with credentials hides the action bar and shows only progressView.
     */
    private fun showState(state: ViewState?) {
        val hasCredentials = viewModel.hasCredentials
        val isContentVisible = state in arrayOf(
            ViewState.CONTENT_LIST,
            ViewState.CONTENT_EMPTY,
            ViewState.CONTENT_FAILED,
        )
        val isTryAgainVisible = hasCredentials && state == ViewState.SIGN_IN_ERROR
        val isLogin = !hasCredentials && state in arrayOf(
            ViewState.SIGN_IN_INPUT,
            ViewState.SIGN_IN_PROCESSING,
            ViewState.SIGN_IN_ERROR,
        )

        welcomeView.isVisible = state == ViewState.WELCOME
        learnMoreButton.isVisible = state == ViewState.WELCOME
        // Logout is offered only to users without stored credentials, who signed in through the
        // form.
        logoutButton.isVisible = isContentVisible && !hasCredentials
        signInButton.isVisible = state == ViewState.WELCOME || isLogin
        tryAgainButton.isVisible = isTryAgainVisible
        searchAgainButton.isVisible = isContentVisible
        actionHolderView.isVisible =
            state == ViewState.WELCOME ||
                isLogin ||
                isTryAgainVisible ||
                isContentVisible

        signInInlineErrorView.isVisible = isLogin && state == ViewState.SIGN_IN_ERROR
        signInInputView.isVisible = isLogin
        // While processing, the fields can't take focus or show a cursor, so the submitted values
        // stay as sent.
        arrayOf(usernameLayout, passwordLayout).forEach { layout ->
            layout.editText?.run {
                isFocusable = state != ViewState.SIGN_IN_PROCESSING
                isFocusableInTouchMode = state != ViewState.SIGN_IN_PROCESSING
                isCursorVisible = state != ViewState.SIGN_IN_PROCESSING
            }
        }

        val isProcessing = state == ViewState.SIGN_IN_PROCESSING
        signInButton.isClickable = !isProcessing
        // During processing the button shows no label, only an indeterminate spinner icon, and it
        // ignores taps.
        signInButton.text = if (!isProcessing) getString(ResourceIds.signIn) else null
        signInButton.icon = if (isProcessing) {
            IndeterminateDrawable.createCircularDrawable(
                this,
                CircularProgressIndicatorSpec(
                    this,
                    null,
                    0,
                    styleIds.buttonProgressIndicator
                )
            )
        } else {
            null
        }

        // With stored credentials no form is shown, so this separate indicator is the only sign of
        // a running sign-in.
        progressView.isVisible = hasCredentials && isProcessing
        signInErrorView.isVisible = isTryAgainVisible
        linearProgressView.isVisible = state == ViewState.CONTENT_LOADING
        errorView.isVisible = state == ViewState.CONTENT_FAILED
        emptyView.isVisible = state == ViewState.CONTENT_EMPTY
        // The list area is also shown during CONTENT_LOADING, alongside the linear progress bar.
        refreshLayout.isVisible = state in arrayOf(
            ViewState.CONTENT_LIST,
            ViewState.CONTENT_LOADING,
        )
    }

    private fun showSignInError(error: String?) {
        // A null or empty error falls back to the generic message.
        val message = if (!error.isNullOrEmpty()) error else getString(ResourceIds.genericErrorMessage)

        // Both the banner and the inline text get the message; showState decides which one is
        // visible.
        StatusBanner.setMessage(signInErrorView, message)

        signInInlineErrorView.text = message
    }

    private fun updatePrinterList(printers: List<PrintApi.Printer>?) {
        adapter.items.clear()
        if (printers != null) {
            adapter.items.addAll(printers)
        }
        // The whole list is replaced, so a full change notification is used.
        adapter.notifyDataSetChanged()
    }

    private fun openInstallPage(view: View) {
        openInBrowser(this, Uri.parse("https://vendor.example/install.php#windows"))
    }

    private fun onSignInClicked(view: View) {
        // The button has two stages: from WELCOME it opens the form, and from the form or its
        // error state it submits. Taps in any other state are ignored.
        when (viewModel.state.value) {
            ViewState.WELCOME -> {
                viewModel.state.value = ViewState.SIGN_IN_INPUT
            }
            ViewState.SIGN_IN_INPUT,
            ViewState.SIGN_IN_ERROR -> {
                val username = usernameLayout.editText?.text.toString()
                val password = passwordLayout.editText?.text.toString()

                if (username.isEmpty()) {
                    // A single space puts the layout into its error state without showing any
                    // message text.
                    usernameLayout.error = " "
                }

                if (password.isEmpty()) {
                    passwordLayout.error = " "
                }

                // Sign-in starts only when both fields are filled. Otherwise just the empty fields
                // are marked.
                if (username.isNotEmpty() && password.isNotEmpty()) {
                    hideKeyboard()

                    viewModel.signIn("", username, password)
                }
            }
            else -> {
                // no action
            }
        }
    }

    private fun onTryAgainClicked(view: View) {
        // With stored credentials the retry reuses them; otherwise the user is sent back to the
        // form.
        if (viewModel.hasCredentials) {
            viewModel.signInWithSavedCredentials()
        } else {
            viewModel.state.value = ViewState.SIGN_IN_INPUT
        }
    }

    private fun onLogoutClicked(view: View) {
        // The neutral button confirms sign-out and the positive one cancels it.
        AlertDialogBuilder(this)
            .setTitle(ResourceIds.logoutTitle)
            .setMessage(ResourceIds.logoutMessage)
            .setNeutralButton(ResourceIds.logout) { _, _ ->
                onLogoutConfirmed()
            }
            .setPositiveButton(ResourceIds.cancel, null)
            .show()
    }

    private fun onLogoutConfirmed() {
        viewModel.signOut()
    }

    private fun onSearchAgainClicked(view: View) {
        viewModel.loadPrinters()
    }

    private fun onEditorAction(
        view: TextView,
        actionId: Int,
        event: KeyEvent?
    ): Boolean {
        // Any editor action triggers the button, whatever actionId is, and returning true consumes
        // the event.
        signInButton.performClick()

        return true
    }

    private fun onRefresh(layout: SwipeRefreshLayout) {
        // The swipe spinner is switched off at once because loading is shown by the linear
        // progress bar. A swipe during a running load starts nothing new.
        layout.isRefreshing = false

        if (viewModel.state.value != ViewState.CONTENT_LOADING) {
            viewModel.loadPrinters()
        }
    }

    /**
     * Flattens the printer into plain Bundles, with bins and paper formats as lists of nested
     * Bundles because Bundle is Parcelable. Every key here must match PickerContract.parseResult.
     */
    private fun finishWithPrinter(printer: PrintApi.Printer) {
        val result = Intent()
        val bundle = Bundle()

        bundle.putString("server", printer.server)
        bundle.putString("token", printer.token)
        bundle.putString("id", printer.id)
        bundle.putString("title", printer.title)
        bundle.putString("owner", printer.owner)
        bundle.putBoolean("stripes", printer.stripes)
        bundle.putBoolean("color", printer.color)
        bundle.putBoolean("duplex", printer.duplex)
        bundle.putParcelableArrayList(
            "bins",
            ArrayList<Bundle>().apply {
                printer.bins.forEach { bin ->
                    add(Bundle().apply {
                        putString("id", bin.id)
                        putString("name", bin.name)
                    })
                }
            }
        )
        bundle.putString("default_bin", printer.defaultBin)
        bundle.putParcelableArrayList(
            "paper_formats",
            ArrayList<Bundle>().apply {
                printer.paperFormats.forEach { paperFormat ->
                    add(Bundle().apply {
                        putString("id", paperFormat.id)
                        putString("name", paperFormat.name)
                        putInt("width", paperFormat.width)
                        putInt("height", paperFormat.height)
                        putInt("margin_left", paperFormat.areaX)
                        putInt("margin_top", paperFormat.areaY)
                        putInt("margin_right", paperFormat.areaWidth)
                        putInt("margin_bottom", paperFormat.areaHeight)
                        putBoolean("is_custom", paperFormat.custom)
                    })
                }
            }
        )
        bundle.putString("default_paper_format", printer.defaultPaperFormat)

        // RESULT_OK is set before finish so the caller receives these extras.
        setResult(RESULT_OK, result.putExtras(bundle))
        finish()
    }
}
