/*
 * Lets the user open a web page in an embedded WebView and return it to the caller as a saved
 * MHTML archive file. PageViewModel owns the WebView and publishes its events through LiveData:
 * page state, load progress, URL, certificate errors, geolocation prompts and the result intent.
 * The activity observes these to switch views, show dialogs, request location permission and
 * finish with the result. Queries typed in or picked from the suggestion list go through
 * submitQuery to loadQuery, which stores them with WebSiteQuerySuggestionsProvider and reloads the
 * newest few. The WebView lives in the view model, so each activity instance attaches it in
 * onCreate and detaches it in onDestroy, and PageIntentContract turns the returned intent into a
 * file URI plus the page URL.
 */
package com.torrofen.printhand

import android.Manifest
import android.app.Application
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.net.Uri
import android.net.http.SslError
import android.os.Build
import android.os.Bundle
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.webkit.GeolocationPermissions
import android.webkit.HttpAuthHandler
import android.webkit.SslErrorHandler
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.webkit.WebViewDatabase
import android.widget.FrameLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.activity.OnBackPressedCallback
import androidx.activity.result.contract.ActivityResultContract
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.menu.AlertDialogBuilder
import com.google.android.material.textfield.TextInputLayout
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.io.File

/**
 * What is shown is driven by PageState: DASHBOARD shows the query field and suggestions, WEB_VIEW
 * shows the page with its address and progress bar, and RESULT_COMPUTING shows a progress view
 * while the archive is written.
 */
class WebSitePickerActivity : BaseActivity() {

    companion object

    /**
     * Holds the one WebView and answers its client callbacks by writing into LiveData, which the
     * activity observes. The WebView is destroyed only in onCleared, so it survives activity
     * recreation.
     */
    class PageViewModel(application: Application) : AndroidViewModel(application) {

        /**
         * about:blank serves as the "no page" marker: when it finishes loading the dashboard
         * returns, the address bar shows nothing for it, and handleBack does not count it as a
         * page.
         */
        private val blankUrl = "about:blank"
        /**
         * At most five stored suggestions are shown, in the date-descending order the provider
         * query returns.
         */
        private val suggestionLimit = 5
        private val webView: WebView
        /**
         * Starts on DASHBOARD, so the query field is visible before any page is loaded.
         */
        private val pageStateLiveData = MutableLiveData(PageState.DASHBOARD)
        private val suggestionsLiveData: MutableLiveData<List<String>> = MutableLiveData()
        private val progressLiveData = MutableLiveData(0)
        /**
         * Null means the blank page is loading; the initial empty string leaves the address text
         * empty.
         */
        private val urlLiveData = MutableLiveData<String?>("")
        /**
         * Origin and callback of a pending geolocation prompt. The activity sets this back to null
         * after handling it, so an observer attached after recreation does not receive the same
         * prompt again.
         */
        private val permissionLiveData = MutableLiveData<Pair<String?, GeolocationPermissions.Callback?>?>()
        /**
         * Handler of a pending certificate error, cleared to null once the dialog has been shown
         * for it.
         */
        private val sslErrorLiveData = MutableLiveData<SslErrorHandler?>()
        /**
         * Set once the archive has been written; a non-null value makes the activity finish with
         * this intent.
         */
        private var intentLiveData = MutableLiveData<Intent?>()

        init {
            // Built with the application context rather than an activity, so it does not tie the
            // view model to one activity instance.
            webView = WebView(application).apply {
                layoutParams = FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT
                )
                settings.layoutAlgorithm = WebSettings.LayoutAlgorithm.NORMAL
                settings.setSupportZoom(false)
                settings.javaScriptEnabled = true
                webViewClient = object : WebViewClient() {
                    override fun onPageFinished(view: WebView?, url: String?) {
                        // A finished blank page means the user has left the web content. History
                        // is cleared so that a later canGoBack starts from the next page, and the
                        // dashboard is shown; handleBack's WEB_VIEW branch depends on this.
                        if (url == null || url == blankUrl) {
                            clearHistory()
                            pageStateLiveData.setValue(PageState.DASHBOARD)
                        }
                    }

                    override fun onPageStarted(
                        view: WebView?,
                        url: String?,
                        favicon: Bitmap?
                    ) {
                        // The blank page is reported as null, so the toolbar address stays empty
                        // for it.
                        urlLiveData.setValue(if (url == blankUrl) null else url)
                    }

                    override fun onReceivedHttpAuthRequest(
                        view: WebView?,
                        handler: HttpAuthHandler?,
                        host: String?,
                        realm: String?
                    ) {
                        // Only stored credentials are used: WebViewDatabase on API 26 and later,
                        // the WebView method before that. A stored pair of exactly two strings
                        // (username, password) proceeds; anything else cancels, and no login
                        // prompt is shown.
                        if (handler?.useHttpAuthUsernamePassword() == true) {
                            val encoded = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                WebViewDatabase.getInstance(context).getHttpAuthUsernamePassword(host, realm)
                            } else {
                                getHttpAuthUsernamePassword(host, realm)
                            }
                            if (encoded != null && encoded.size == 2) {
                                handler.proceed(encoded[0], encoded[1])
                            } else {
                                handler.cancel()
                            }
                        } else {
                            handler?.cancel()
                        }
                    }

                    override fun onReceivedSslError(
                        view: WebView?,
                        handler: SslErrorHandler?,
                        error: SslError?
                    ) {
                        // The handler is passed on unanswered; the load waits until the dialog in
                        // showSslDialog calls proceed or cancel.
                        sslErrorLiveData.setValue(handler)
                    }
                }
                webChromeClient = object : WebChromeClient() {

                    override fun onProgressChanged(view: WebView?, newProgress: Int) {
                        // Values run from 0 to 100. The activity treats 100 as loaded, which is
                        // when the save button appears.
                        progressLiveData.setValue(newProgress)
                    }

                    override fun onGeolocationPermissionsShowPrompt(
                        origin: String?,
                        callback: GeolocationPermissions.Callback?
                    ) {
                        // Passed on to the activity, which may have to request the runtime
                        // location permission before it can answer.
                        permissionLiveData.setValue(Pair(origin, callback))
                    }
                }
            }
            // queryStoredSuggestions reads on the IO dispatcher; the first five results are then
            // set back on the main thread.
            viewModelScope.launch {
                suggestionsLiveData.setValue(
                    WebSiteQuerySuggestionsProvider.queryStoredSuggestions(getApplication()).take(suggestionLimit)
                )
            }
        }

        /**
         * Called from the activity's onCreate. A view can have only one parent, so detachWebView
         * must run in the old activity before a new one attaches the WebView.
         */
        fun attachWebView(container: ViewGroup) {
            container.addView(webView)
        }

        fun detachWebView(container: ViewGroup) {
            container.removeView(webView)
        }

        /**
         * These getters return the mutable LiveData so that the activity can reset one-shot values
         * (SSL handler, permission prompt) to null after handling them.
         */
        fun getUrlLiveData(): MutableLiveData<String?> {
            return urlLiveData
        }

        fun getProgressLiveData(): MutableLiveData<Int> {
            return progressLiveData
        }

        fun getPermissionLiveData(): MutableLiveData<Pair<String?, GeolocationPermissions.Callback?>?> {
            return permissionLiveData
        }

        fun getIntentLiveData(): MutableLiveData<Intent?> {
            return intentLiveData
        }

        fun getSslErrorLiveData(): MutableLiveData<SslErrorHandler?> {
            return sslErrorLiveData
        }

        fun getPageStateLiveData(): MutableLiveData<PageState> {
            return pageStateLiveData
        }

        fun getSuggestionsLiveData(): MutableLiveData<List<String>> {
            return suggestionsLiveData
        }

        // Returns true when the back press was consumed by the picker.
        fun handleBack(): Boolean {
            // On the dashboard with a real page loaded, back returns to that page and is consumed;
            // with nothing or only about:blank loaded, back is not consumed. In WEB_VIEW, back
            // walks the history, and on the first page it loads about:blank, whose onPageFinished
            // switches to DASHBOARD. RESULT_COMPUTING and null are not consumed.
            when (pageStateLiveData.value) {
                PageState.DASHBOARD -> {
                    val isWebPage = webView.url != null && webView.url != blankUrl
                    if (isWebPage) {
                        pageStateLiveData.setValue(PageState.WEB_VIEW)
                    }
                    return isWebPage
                }
                PageState.WEB_VIEW -> {
                    if (webView.canGoBack()) {
                        webView.goBack()
                    } else {
                        webView.loadUrl(blankUrl)
                    }
                    return true
                }
                else -> {
                    return false
                }
            }
        }

        /**
         * Shows the computing state, then writes the page as an .mht file into the external cache
         * directory, named with the current time in milliseconds.
         */
        fun saveWebArchive() {
            pageStateLiveData.setValue(PageState.RESULT_COMPUTING)
            val file = File(getApplication<Application>().externalCacheDir, "web_${System.currentTimeMillis()}.mht")
            webView.saveWebArchive(file.absolutePath, false) {
                // The callback receives the saved path, or null on failure. On failure the page is
                // shown again; on success the intent carries the file URI and the page URL, which
                // PageIntentContract reads back.
                if (it == null) {
                    pageStateLiveData.setValue(PageState.WEB_VIEW)
                }
                it?.let {
                    intentLiveData.setValue(Intent().setData(Uri.fromFile(file)).putExtra("url", webView.url))
                }
            }
        }

        /**
         * Removes the WebView from any view still holding it before destroying it; this runs only
         * when the view model is finally discarded.
         */
        override fun onCleared() {
            (webView.parent as? ViewGroup)?.removeView(webView)
            webView.destroy()
            super.onCleared()
        }

        fun loadQuery(url: String) {
            webView.loadUrl(if (url.contains(":")) url else "https://$url")
            pageStateLiveData.setValue(PageState.WEB_VIEW)
            // The raw text is stored, not the prefixed URL. The list is then reloaded so the new
            // entry can appear.
            WebSiteQuerySuggestionsProvider.addSuggestion(getApplication(), url)
            viewModelScope.launch {
                suggestionsLiveData.setValue(
                    WebSiteQuerySuggestionsProvider.queryStoredSuggestions(getApplication()).take(suggestionLimit)
                )
            }
        }
    }

    /**
     * Content provider for past queries. Its authority comes from a string resource, and setup and
     * saving go through BaseProvider.
     */
    class WebSiteQuerySuggestionsProvider : BaseProvider() {

        companion object {

            fun getSuggestionsAuthority(context: Context?): String? {
                return context?.getString(R.string.suggestions_authority)
            }

            suspend fun queryStoredSuggestions(context: Context) = withContext(Dispatchers.IO) {
                val results = mutableListOf<String>()
                val authority = getSuggestionsAuthority(context)
                val uri = Uri.parse("content://$authority/suggestions")
                context.contentResolver.query(uri, arrayOf("query"), null, null, "date DESC")?.use {
                    val labelColumn = it.getColumnIndex("query")
                    while (it.moveToNext()) {
                        results.add(it.getString(labelColumn))
                    }
                }
                results
            }

            fun addSuggestion(context: Context, value: String) {
                val authority = getSuggestionsAuthority(context)
                BaseProvider.saveQuery(context, authority!!, value)
            }
        }

        /**
         * Registers the suggestions authority before the base onCreate runs.
         */
        override fun onCreate(): Boolean {
            val authority = getSuggestionsAuthority(context)
            setupSuggestions(authority!!)
            return super.onCreate()
        }
    }

    /**
     * Launches the picker with no input. It yields a PageResult only when the returned intent has
     * both data and a "url" extra; resultCode is not checked.
     */
    class PageIntentContract : ActivityResultContract<Void?, PageIntentContract.PageResult?>() {

        class PageResult(val uri: Uri, val url: String)

        override fun createIntent(context: Context, input: Void?): Intent {
            return Intent(context, WebSitePickerActivity::class.java)
        }

        override fun parseResult(resultCode: Int, intent: Intent?): PageResult? {
            return if (intent != null && intent.data != null) {
                val url = intent.getStringExtra("url")
                if (url != null) {
                    return PageResult(intent.data!!, url)
                }
                null
            } else {
                null
            }
        }
    }

    enum class PageState {
        DASHBOARD,
        WEB_VIEW,
        RESULT_COMPUTING,
    }

    /**
     * One row per suggestion. Tapping the row fills the query field and submits it; the edit
     * button only fills the field, so the text can be changed first.
     */
    private inner class SuggestionHolder(parent: ViewGroup) :
        RecyclerView.ViewHolder(layoutInflater.inflate(R.layout.web_page_suggestion_view, parent, false)) {

        private val titleView = itemView.findViewById<TextView>(R.id.text)
        private var boundText: String? = null

        init {
            itemView.setOnClickListener {
                queryTextInput.editText?.setText(boundText)
                submitQuery()
            }

            itemView.findViewById<View>(R.id.edit_button).setOnClickListener {
                queryTextInput.editText?.setText(boundText)
            }
        }

        fun bind(data: String) {
            boundText = data
            titleView.text = data
        }
    }

    /**
     * Views are looked up lazily on first use, which must come after setContentView in onCreate.
     */
    private val queryInputLazy = lazy { findQueryInputLayout() }
    private val recyclerViewLazy = lazy { findRecyclerView() }
    private val webViewContainerLazy = lazy { findWebViewContainer() }
    private val toolbarAddressLazy = lazy { findToolbarAddress() }
    private val progressBarLazy = lazy { findProgressBar() }
    private val progressViewLazy = lazy { findProgressView() }
    /**
     * Kept while the permission dialog is open. permissionLauncher answers the prompt with the
     * grant result, asking WebView not to retain it (third argument false), then clears both
     * fields.
     */
    private var geolocationOrigin: String? = null
    private var geolocationCallback: GeolocationPermissions.Callback? = null
    /**
     * registerForActivityResult has to be called before the activity starts, hence the field
     * initializer.
     */
    private val permissionLauncher = registerForActivityResult(ActivityResultContracts.RequestPermission()) {
        geolocationCallback?.invoke(geolocationOrigin, it, false)
        geolocationCallback = null
        geolocationOrigin = null
    }
    /**
     * ViewModelProvider returns the same PageViewModel for this activity's store across
     * recreation, which is what keeps the WebView alive.
     */
    private val viewModelLazy: Lazy<PageViewModel> = lazy { createViewModel() }

    private fun findProgressView(): View {
        return findViewById(R.id.progress_view)
    }

    private fun findProgressBar(): ProgressBar {
        return findViewById(R.id.progress)
    }

    private fun findToolbarAddress(): TextView {
        return findViewById(R.id.toolbar_address)
    }

    private fun findWebViewContainer(): ViewGroup {
        return findViewById(R.id.web_view_container)
    }

    private fun findQueryInputLayout(): TextInputLayout {
        return findViewById(R.id.query)
    }

    private fun findRecyclerView(): RecyclerView {
        return findViewById(R.id.recycler_view)
    }

    private fun createViewModel(): PageViewModel {
        return ViewModelProvider(this).get(PageViewModel::class.java)
    }

    /**
     * Recomputes every section for the given state. For example, WEB_VIEW at progress 60 shows the
     * container, the address and the bar; at 100 the bar hides and updateViewVisibility shows the
     * save button. The suggestion list shows only on the dashboard when it has at least one entry.
     */
    private fun updatePageState(pageState: PageState) {
        webViewContainer.visibility = if (pageState == PageState.WEB_VIEW) View.VISIBLE else View.GONE
        toolbarAddress.visibility = if (pageState == PageState.WEB_VIEW) View.VISIBLE else View.GONE
        // The elvis operator binds tighter than !=, so a null progress counts as 0 and the bar is
        // shown.
        progressBar.visibility = if (pageState == PageState.WEB_VIEW && viewModel.getProgressLiveData().value ?: 0 != 100) View.VISIBLE else View.GONE
        queryTextInput.visibility = if (pageState == PageState.DASHBOARD) View.VISIBLE else View.GONE
        findViewById<View>(R.id.title).visibility = if (pageState == PageState.DASHBOARD) View.VISIBLE else View.GONE
        updateViewVisibility()
        recyclerView.visibility = if (pageState == PageState.DASHBOARD && !viewModel.getSuggestionsLiveData().value.isNullOrEmpty()) View.VISIBLE else  View.GONE
        progressView.visibility = if (pageState == PageState.RESULT_COMPUTING) View.VISIBLE else View.GONE
    }

    /**
     * The adapter reads the LiveData directly rather than keeping its own copy, so a full refresh
     * is enough to show the new list.
     */
    private fun onSuggestionsChanged(items: List<String>?) {
        recyclerView.adapter?.notifyDataSetChanged()
        recyclerView.visibility = if (viewModel.getPageStateLiveData().value == PageState.DASHBOARD && !items.isNullOrEmpty()) View.VISIBLE else View.GONE
    }

    /**
     * A second observer of the same progress LiveData: this one drives the bar, while
     * onProgressStateChanged updates the buttons.
     */
    private fun onLoadProgressChanged(newProgress: Int?) {
        progressBar.progress = newProgress ?: 0
        progressBar.visibility = if (viewModel.getPageStateLiveData().value == PageState.WEB_VIEW &&
            newProgress != 100) View.VISIBLE else View.GONE
    }

    private fun onUrlChanged(title: String?) {
        toolbarAddress.text = title
    }

    /**
     * Null intents are ignored; only a written archive finishes the activity, with RESULT_OK.
     */
    private fun onResultReady(intent: Intent?) {
        intent?.let {
            setResult(RESULT_OK, intent)
            finish()
        }
    }

    /**
     * The dialog is not cancelable, so the user must pick proceed or cancel. The LiveData is
     * cleared afterwards so that a recreated activity does not show the dialog again.
     */
    private fun showSslDialog(errorHandler: SslErrorHandler?) {
        errorHandler?.let {
            AlertDialogBuilder(this).setTitle(R.string.warning_).setMessage(R.string.warning_web_site_cert)
                .setPositiveButton(R.string.warning_proceed) { _, _ -> it.proceed() }
                .setNegativeButton(R.string.warning_cancel) { _, _ -> it.cancel() }.setCancelable(false).show()
        }
        viewModel.getSslErrorLiveData().setValue(null)
    }

    private fun onProgressStateChanged(newProgress: Int?) = updateViewVisibility()

    /**
     * Copies the current address into the query field and returns to the dashboard. The page stays
     * loaded, so handleBack can return to it.
     */
    private fun onToolbarAddressClick(v: View) {
        queryTextInput.editText?.setText(toolbarAddress.text)
        viewModel.getPageStateLiveData().setValue(PageState.DASHBOARD)
    }

    /**
     * The submit (snapshot) button shows on the dashboard, and the save button only once a
     * WEB_VIEW page reaches 100. The button bar is hidden while a page is loading and while the
     * archive is being written.
     */
    private fun updateViewVisibility() {
        val pageState = viewModel.getPageStateLiveData().value
        val newProgress = viewModel.getProgressLiveData().value
        val finished = pageState == PageState.WEB_VIEW && newProgress == 100
        findViewById<View>(R.id.snapshot_button).visibility = if (pageState == PageState.DASHBOARD) View.VISIBLE else View.GONE
        findViewById<View>(R.id.save_button).visibility = if (finished) View.VISIBLE else View.GONE
        findViewById<View>(R.id.button_container).visibility = if (pageState == PageState.DASHBOARD || finished) View.VISIBLE else View.GONE
    }

    private fun onSubmitClick(v: View) = submitQuery()

    private fun onSaveClick(v: View) = viewModel.saveWebArchive()

    private fun onEditorAction(v: TextView, actionId: Int, event: KeyEvent?): Boolean {
        return if (actionId == EditorInfo.IME_ACTION_GO) {
            submitQuery()
            true
        } else {
            false
        }
    }

    /**
     * Blank input is ignored. Otherwise a DONE editor action is sent to the field before the query
     * is loaded.
     */
    private fun submitQuery() {
        queryTextInput.editText!!.text.toString().takeIf {
            it.isNotBlank()
        }?.let {
            queryTextInput.editText?.onEditorAction(EditorInfo.IME_ACTION_DONE)
            viewModel.loadQuery(it)
        }
    }

    /**
     * If coarse location is already granted, the origin is allowed at once. Otherwise the callback
     * is kept and the permission requested; only one pending prompt is held, so a newer one
     * replaces it. The LiveData is then cleared.
     */
    private fun onGeolocationPromptResult(promptLabel: Pair<String?, GeolocationPermissions.Callback?>?) {
        if (promptLabel != null) {
            val origin = promptLabel.first
            val callback = promptLabel.second
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                callback?.invoke(origin, true, false)
            } else {
                geolocationCallback = callback
                geolocationOrigin = origin
                permissionLauncher.launch(Manifest.permission.ACCESS_COARSE_LOCATION)
            }
        }
        viewModel.getPermissionLiveData().setValue(null)
    }

    private val queryTextInput: TextInputLayout
        get() = queryInputLazy.value


    /**
     * Order matters: the layout is set before any lazy view is read, and the WebView is attached
     * to its container before the observers start toggling that container's visibility.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        app.diagnostics.Diagnostics.onActivityCreate()
        super.onCreate(savedInstanceState)
        setContentView(R.layout.web_site_picker_activity)
        setupToolbar(findViewById<Toolbar>(R.id.toolbar))
        
        applyInsetMargins(findViewById(R.id.drawer_container))
        applyBottomInsetPadding(findViewById<ViewGroup>(R.id.button_container))
        findViewById<View>(R.id.snapshot_button).setOnClickListener(::onSubmitClick)
        findViewById<View>(R.id.save_button).setOnClickListener(::onSaveClick)
        queryTextInput.editText!!.setOnEditorActionListener(::onEditorAction)
        recyclerView.let {
            applyBottomInsetPadding(it)
            it.layoutManager = LinearLayoutManager(this)
            it.adapter = object : RecyclerView.Adapter<SuggestionHolder>() {
                override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SuggestionHolder {
                    return SuggestionHolder(parent)
                }

                override fun onBindViewHolder(holder: SuggestionHolder, position: Int) {
                    holder.bind(viewModel.getSuggestionsLiveData().value?.get(position) ?: "")
                }

                override fun getItemCount(): Int {
                    return viewModel.getSuggestionsLiveData().value?.size ?: 0
                }
            }
        }
        viewModel.attachWebView(webViewContainer)
        toolbarAddress.setOnClickListener(::onToolbarAddressClick)
        viewModel.getPageStateLiveData().observe(this) {
            updatePageState(it)
        }
        viewModel.getProgressLiveData().observe(this) {
            onProgressStateChanged(it)
        }
        viewModel.getSuggestionsLiveData().observe(this) {
            onSuggestionsChanged(it)
        }
        viewModel.getProgressLiveData().observe(this) {
            onLoadProgressChanged(it)
        }
        viewModel.getUrlLiveData().observe(this) {
            onUrlChanged(it)
        }
        viewModel.getIntentLiveData().observe(this, ::onResultReady)
        viewModel.getSslErrorLiveData().observe(this) {
            showSslDialog(it)
        }
        viewModel.getPermissionLiveData().observe(this) {
            onGeolocationPromptResult(it)
        }
        // Back presses go to the view model first; only presses it does not consume reach
        // handleBackPressedCallback.
        onBackPressedDispatcher.addCallback(object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                if (!viewModel.handleBack()) {
                    handleBackPressedCallback()
                }
            }
        })
    }

    /**
     * Detaching here frees the WebView, still held by the view model, to be attached by the next
     * activity instance after recreation.
     */
    override fun onDestroy() {
        viewModel.detachWebView(webViewContainer)
        super.onDestroy()
    }

    private val recyclerView: RecyclerView
        get() = recyclerViewLazy.value

    private val progressView: View
        get() = progressViewLazy.value

    private val progressBar: ProgressBar
        get() = progressBarLazy.value

    private val toolbarAddress: TextView
        get() = toolbarAddressLazy.value

    private val viewModel: PageViewModel
        get() = viewModelLazy.value

    private val webViewContainer: ViewGroup
        get() = webViewContainerLazy.value
}
