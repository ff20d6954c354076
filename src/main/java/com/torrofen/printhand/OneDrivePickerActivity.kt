/*
 * Lets the user sign in to OneDrive through the browser, browse or search the drive, and pick one
 * file, which is downloaded into the app cache and returned as the activity result. The activity
 * only draws the screen. OneDriveViewModel holds the folder stack, the current folder, the search
 * query and the tokens, and publishes the view state, title, item list and finished download
 * Intent through LiveData that onCreate observes. Row clicks, menu items, the Back key and
 * incoming VIEW and SEARCH intents call into the view model, which runs network requests on the IO
 * dispatcher and sets LiveData on the main thread. Folder listings are cached per folder id in a
 * companion map that lives for the whole process. The sort order, tokens, folder stack and current
 * folder are stored in preferences.
 */
package com.torrofen.printhand

import android.app.Activity
import android.app.Application
import android.app.SearchManager
import android.content.Context
import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.os.Parcelable
import android.text.format.DateUtils
import android.util.SparseArray
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.activity.OnBackPressedCallback
import androidx.activity.result.contract.ActivityResultContract
import androidx.appcompat.widget.SearchView
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.core.content.edit
import androidx.core.view.MenuCompat
import androidx.core.widget.ImageViewCompat
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import java.io.File
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone
import java.util.UUID
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import app.diagnostics.AppLog
import okhttp3.FormBody
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONArray
import org.json.JSONObject
import app.menu.AlertDialogBuilder
import com.torrofen.printhand.PrintHandSettings.companion as MimeTypes
import app.diagnostics.AppPreferences
import app.diagnostics.AppPreferences.get as defaultPreferences
import app.diagnostics.BrowserLauncherKt.openInBrowser
import kotlin.jvm.internal.FunctionAdapter
import java.util.Comparator

/**
 * The result Intent set in finishWithResult carries the downloaded file's Uri as its data and the
 * MIME type as its type; PickerContract.parseResult reads both back.
 */
class OneDrivePickerActivity : BaseActivity() {

    override fun shouldCenterContent() = false
    override fun shouldPopBackStack() = true

    private val refreshLayout by lazy { findViewById<SwipeRefreshLayout>(R.id.refresh) }
    private val listView by lazy { findViewById<RecyclerView>(R.id.list) }
    private val loginButtonView by lazy { findViewById<View>(R.id.login_button) }
    private val progressView by lazy { findViewById<View>(R.id.progress) }
    private val progressLinearView by lazy { findViewById<View>(R.id.progress_linear) }
    private val downloadProgressView by lazy { findViewById<ViewGroup>(R.id.download_progress) }
    private val downloadFailedView by lazy { findViewById<ViewGroup>(R.id.download_failed) }
    /**
     * This view is shown and hidden by the search view's focus listener in onCreateOptionsMenu.
     * Its no-op click listener is attached only when that listener first reads this lazy value.
     */
    private val contentLockerView by lazy {
        findViewById<View>(R.id.content_locker)
            .apply { setOnClickListener(::onFilterClicked) }
    }
    private val adapter = ItemAdapter()
    /**
     * ViewModelProvider(this) returns the same instance after the activity is recreated, so the
     * folder stack, search query and running loads outlive a rotation.
     */
    private val viewModel by lazy {
        ViewModelProvider(this).get(OneDriveViewModel::class.java)
    }

    /**
     * onStateChanged maps each state to the one panel that is visible; a null state hides them
     * all.
     */
    enum class ViewState {
        SIGN_IN_BUTTON,
        SIGN_IN_PROCESSING,
        ITEMS,
        ITEMS_LOADING,
        DOWNLOAD_PROCESSING,
        DOWNLOAD_ERROR
    }

    // Consumes clicks so they do not reach the views below the locker.
    @Suppress("UNUSED_PARAMETER")
    private fun onFilterClicked(view: View) {

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_one_drive_picker)

        setupToolbar(findViewById<Toolbar>(R.id.toolbar))

        applyInsetMargins(findViewById(R.id.content))

        getLoginButtonView().setOnClickListener(::onSignInClicked)
        getRefreshView().setOnRefreshListener(::onRefreshLayout)

        getListView().apply {
            applyBottomInsetPadding(this)
            // The span-size lookup below reads the adapter's live list, so it always matches the
            // rows currently bound.
            val layoutManager = GridLayoutManager(this@OneDrivePickerActivity, gridSpanCount)
            // A null entry is the back row and fills a whole line; every folder or file takes one
            // cell. With 3 spans, [null, A, B, C] lays out as one full-width row, then A, B and C
            // side by side.
            layoutManager.spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
                override fun getSpanSize(position: Int): Int {
                    return if (this@OneDrivePickerActivity.adapter.getItems()[position] == null) {
                        layoutManager.spanCount
                    } else {
                        1
                    }
                }
            }
            setLayoutManager(layoutManager)
            applyListPadding(this)
            setAdapter(this@OneDrivePickerActivity.adapter)
        }

        getDownloadProgressView().apply {
            applyBottomInsetPadding(this)
        }
        getDownloadFailedView().apply {
            applyBottomInsetPadding(this)
            // Retry calls refresh. In DOWNLOAD_ERROR that call downloads the same pending file
            // again.
            StatusBanner.showMessage(
                root = this,
                kind = BannerHelper.BannerKind.ERROR,
                messageRes = R.string.download_failed_title,
                detailRes = R.string.download_failed_message,
                primaryRes = R.string.retry,
                primaryListener = { onRetryClicked() },
            )
        }

        // Back first lets the view model leave a download screen or pop one folder level. The
        // default Back handling runs only when goBack reports there was nothing to undo.
        onBackPressedDispatcher.addCallback(object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                if (!getViewModel().goBack(getListView())) {
                    handleBackPressedCallback()
                }
            }
        })

        // The view model survives recreation, so a search may still be active. clearSearch drops
        // it and pops the results level, and the recreated list shows the folder the search was
        // started from.
        if (savedInstanceState != null) {
            getViewModel().clearSearch(getListView())
        }

        // These observers are tied to this activity's lifecycle. A recreated activity gets the
        // current state, title and items as soon as it starts.
        getViewModel().getViewStateLive().observe(this, OneDriveFunctionObserver(::onStateChanged))
        getViewModel().getTitleLive().observe(this, OneDriveFunctionObserver(::onTitleChanged))
        getViewModel().getItemsLive().observe(this, OneDriveFunctionObserver(::onItemsChanged))
        getViewModel().getDownloadLive().observe(this, OneDriveFunctionObserver(::finishWithResult))
    }

    private fun onSignInClicked(@Suppress("unused") view: View) {
        getViewModel().signIn(this)
    }

    /**
     * The swipe spinner is hidden at once. Progress is shown instead by the linear bar, which
     * appears because loadFolder sets ITEMS_LOADING.
     */
    private fun onRefreshLayout() {
        refreshLayout.isRefreshing = false
        getViewModel().refresh()
    }

    private fun onRetryClicked() {
        getViewModel().refresh()
    }

    /**
     * Rows are Any?: null is the back row, and ItemFolder or ItemFile are entries. A row of any
     * other type binds nothing and keeps whatever the recycled holder last showed.
     */
    private inner class ItemAdapter : RecyclerView.Adapter<ItemAdapter.ItemViewHolder>() {

        private val items = arrayListOf<Any?>()
        /**
         * These are the per-type icon tints used in onBindViewHolder. IMAGE gets magenta,
         * TEXT_PLAIN cyan, DOCUMENT_PDF red, DOCUMENT_TEXT blue and DOCUMENT_SHEET green.
         * TEXT_HTML and DOCUMENT_PRESENTATION use the two packed ARGB literals.
         */
        private val colorRed = ColorStateList.valueOf(Color.MAGENTA)
        private val colorCyan = ColorStateList.valueOf(Color.CYAN)
        private val colorLime = ColorStateList.valueOf(0xFF7F00FF.toInt())
        private val colorRedSolid = ColorStateList.valueOf(Color.RED)
        private val colorBlue = ColorStateList.valueOf(Color.BLUE)
        private val colorGreen = ColorStateList.valueOf(Color.GREEN)
        private val colorPink = ColorStateList.valueOf(0xFFFF7F00.toInt())

        /**
         * Returns the backing list itself, not a copy. Code that changes it must then call a
         * notify method, as onItemsChanged does.
         */
        fun getItems(): ArrayList<Any?> {
            return items
        }

        override fun getItemCount(): Int {
            return items.size
        }

        /**
         * The listeners are set once per holder and read the holder's current item when clicked,
         * so they stay correct after the holder is rebound to another row.
         */
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ItemViewHolder {
            val holder = ItemViewHolder(parent)
            holder.itemView.setOnClickListener { onItemClick(holder, it) }
            holder.getActionView().setOnClickListener { onActionClick(it) }
            return holder
        }

        /**
         * A null row goes up one level, as Back does. A folder is pushed and opened, and a file
         * starts a download. The list view is passed along so the view model can save or restore
         * its scroll position.
         */
        private fun onItemClick(holder: ItemViewHolder, @Suppress("UNUSED_PARAMETER") view: View) {
            val item = holder.getItem()
            when {
                item == null -> {
                    getViewModel().goBack(getListView())
                }
                item is ItemFolder -> {
                    getViewModel().openFolder(item, getListView())
                }
                item is ItemFile -> {
                    getViewModel().downloadFile(item)
                }
            }
        }

        // Clicks on the action view are consumed without any action.
        @Suppress("UNUSED_PARAMETER")
        private fun onActionClick(view: View) {
        }

        /**
         * A recycled holder still shows the previous row's icon, tint, date and action view, so
         * each branch below sets all of them again.
         */
        override fun onBindViewHolder(holder: ItemViewHolder, position: Int) {
            holder.setItem(items[position])
            val item = holder.getItem()
            when {
                item == null -> {
                    holder.getIconView().setImageResource(R.drawable.ic_arrow_up)
                    ImageViewCompat.setImageTintList(holder.getIconView(), holder.getIconTint())
                    holder.getTitleView().setText(R.string.back)
                    holder.getDateView().visibility = View.GONE
                    holder.getActionView().visibility = View.GONE
                }
                item is ItemFolder -> {
                    holder.getIconView().setImageResource(R.drawable.ic_folder)
                    ImageViewCompat.setImageTintList(holder.getIconView(), holder.getIconTint())

                    holder.getTitleView().text = item.name
                    // A date of 0 means the timestamp could not be parsed, so the date line is
                    // hidden; its text is still set but not shown.
                    holder.getDateView().visibility = if (item.date > 0) View.VISIBLE else View.GONE
                    holder.getDateView().text = DateUtils.formatDateTime(this@OneDrivePickerActivity, item.date, 0)
                    holder.getActionView().visibility = View.GONE
                }
                item is ItemFile -> {
                    holder.getIconView().setImageResource(
                        when (item.type) {
                            ItemFile.Type.IMAGE -> R.drawable.ic_file_image
                            ItemFile.Type.TEXT_PLAIN -> R.drawable.ic_file_text
                            ItemFile.Type.TEXT_HTML -> R.drawable.ic_file_html
                            ItemFile.Type.DOCUMENT_PDF -> R.drawable.ic_file_pdf
                            ItemFile.Type.DOCUMENT_TEXT -> R.drawable.ic_file_document
                            ItemFile.Type.DOCUMENT_SHEET -> R.drawable.ic_file_sheet
                            ItemFile.Type.DOCUMENT_PRESENTATION -> R.drawable.ic_file_presentation
                            else -> R.drawable.ic_file
                        }
                    )
                    // File types without their own colour fall back to the tint the layout gave
                    // the icon, which the holder captured before any binding.
                    ImageViewCompat.setImageTintList(holder.getIconView(), when (item.type) {
                        ItemFile.Type.IMAGE -> colorRed
                        ItemFile.Type.TEXT_PLAIN -> colorCyan
                        ItemFile.Type.TEXT_HTML -> colorLime
                        ItemFile.Type.DOCUMENT_PDF -> colorRedSolid
                        ItemFile.Type.DOCUMENT_TEXT -> colorBlue
                        ItemFile.Type.DOCUMENT_SHEET -> colorGreen
                        ItemFile.Type.DOCUMENT_PRESENTATION -> colorPink
                        else -> holder.getIconTint()
                    })

                    holder.getTitleView().text = item.name
                    holder.getDateView().visibility = if (item.date > 0) View.VISIBLE else View.GONE
                    holder.getDateView().text = DateUtils.formatDateTime(this@OneDrivePickerActivity, item.date, 0)
                    // Only files of UNKNOWN type show the action view.
                    holder.getActionView().visibility = if (item.type == ItemFile.Type.UNKNOWN) View.VISIBLE else View.GONE
                }
            }
        }

        inner class ItemViewHolder(parent: ViewGroup) :
                RecyclerView.ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_one_drive, parent, false)) {

            private var item: Any? = null
            private val iconView = itemView.findViewById<ImageView>(R.id.icon)
            private val titleView = itemView.findViewById<TextView>(R.id.title)
            private val dateView = itemView.findViewById<TextView>(R.id.date)
            private val actionView = itemView.findViewById<View>(R.id.action)
            /**
             * This is read at inflation, before any binding changes the tint. A holder recycled
             * from a coloured file row can then be reset to the layout default for folders, the
             * back row and unmatched files.
             */
            private val iconTint = ImageViewCompat.getImageTintList(iconView)

            fun getItem(): Any? = item
            fun getDateView(): TextView = dateView
            fun getActionView(): View = actionView
            fun getIconView(): ImageView = iconView
            fun getIconTint(): ColorStateList? = iconTint
            fun getTitleView(): TextView = titleView
            fun setItem(item: Any?) { this.item = item }
        }
    }

    @JvmName("downloadFailedViewOf")
    private fun getDownloadFailedView(): ViewGroup {
        return downloadFailedView
    }

    @JvmName("downloadProgressViewOf")
    private fun getDownloadProgressView(): ViewGroup {
        return downloadProgressView
    }

    @JvmName("loginButtonViewOf")
    private fun getLoginButtonView(): View {
        return loginButtonView
    }

    @JvmName("progressLinearViewOf")
    private fun getProgressLinearView(): View {
        return progressLinearView
    }

    @JvmName("progressViewOf")
    private fun getProgressView(): View {
        return progressView
    }

    private fun getContentLocker(): View {
        return contentLockerView
    }

    @JvmName("viewModelOf")
    private fun getViewModel(): OneDriveViewModel {
        return viewModel
    }

    private fun getRefreshView(): SwipeRefreshLayout {
        return refreshLayout
    }

    @JvmName("listViewOf")
    private fun getListView(): RecyclerView {
        return listView
    }

    /**
     * Each panel is visible only in its own state. The exception is ITEMS_LOADING, which shows
     * both the list (inside the refresh layout) and the linear progress bar.
     */
    private fun onStateChanged(value: ViewState?) {
        getLoginButtonView().visibility = if (value == ViewState.SIGN_IN_BUTTON) View.VISIBLE else View.GONE
        getProgressView().visibility = if (value == ViewState.SIGN_IN_PROCESSING) View.VISIBLE else View.GONE
        getRefreshView().visibility = if (value.let { it == ViewState.ITEMS || it == ViewState.ITEMS_LOADING }) View.VISIBLE else View.GONE
        getProgressLinearView().visibility = if (value == ViewState.ITEMS_LOADING) View.VISIBLE else View.GONE
        getDownloadProgressView().visibility = if (value == ViewState.DOWNLOAD_PROCESSING) View.VISIBLE else View.GONE
        getDownloadFailedView().visibility = if (value == ViewState.DOWNLOAD_ERROR) View.VISIBLE else View.GONE
    }

    /**
     * A null or empty title shows the app's OneDrive label. Swipe-to-refresh is on whenever the
     * title is non-null. The root folder and search levels have an empty name, so they show the
     * label but can still be refreshed.
     */
    private fun onTitleChanged(value: String?) {
        title = value?.takeIf { it.isNotEmpty() } ?: getString(R.string.one_drive)
        getRefreshView().isEnabled = value != null
    }

    /**
     * The value!! throws if a null list is ever posted. Clearing and refilling the same list keeps
     * the span-size lookup reading the current rows.
     */
    private fun onItemsChanged(value: List<Any?>?) {
        adapter.getItems().clear()
        adapter.getItems().addAll(value!!)
        adapter.notifyDataSetChanged()
    }

    /**
     * Any Intent posted here ends the picker with RESULT_OK. The download LiveData starts with no
     * value, so nothing is delivered to this method before a download finishes.
     */
    @JvmName("finishWithDownload")
    private fun finishWithResult(value: Intent?) {
        if (value != null) {
            setResult(Activity.RESULT_OK, value)
            finish()
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        MenuCompat.setGroupDividerEnabled(menu, true)
        menuInflater.inflate(R.menu.one_drive_picker, menu)

        menu.findItem(R.id.action_search)?.let { searchItem ->
            val searchView = searchItem.actionView as SearchView
            // This flag is shared with the suggestion and submit listeners. They set it to false
            // just before clearing focus, so the focus listener skips its reset for that one focus
            // loss. Any other focus loss, such as tapping elsewhere, resets the field.
            val searchFocused = Ref.BooleanRef().apply { element = true }

            searchView.isQueryRefinementEnabled = true
            val manager = ContextCompat.getSystemService(this, SearchManager::class.java)
            searchView.setSearchableInfo(manager?.getSearchableInfo(componentName))

            searchView.setOnSuggestionListener(MessageSuggestionClickListener(searchView, searchFocused))
            searchView.setOnQueryTextListener(SearchQueryListener(searchFocused, searchView))
            searchView.setOnQueryTextFocusChangeListener { view, hasFocus ->
                getContentLocker().visibility = if (hasFocus) View.VISIBLE else View.GONE

                // On a plain focus loss with no active search, the search field collapses. With an
                // active search, the field text goes back to the query whose results are shown,
                // and unsubmitted edits are discarded.
                if (searchFocused.element) {
                    if (getViewModel().getSearchQuery() == null) {
                        searchItem.collapseActionView()
                    } else {
                        searchView.setQuery(getViewModel().getSearchQuery(), false)
                    }
                }

                // The flag is set back after every focus change, so only the single focus loss
                // right after a submit is skipped.
                searchFocused.element = true
            }

            searchItem.setOnActionExpandListener(object : MenuItem.OnActionExpandListener {
                override fun onMenuItemActionExpand(item: MenuItem): Boolean = true

                // Collapsing the search field ends the search, and the list returns to the folder
                // the search started from.
                override fun onMenuItemActionCollapse(item: MenuItem): Boolean {
                    getViewModel().clearSearch(getListView())
                    return true
                }
            })
        }

        // Checks the radio item that matches the saved sort key. An unrecognised key maps to -1,
        // and when findItem finds no item the ?. skips the check.
        menu.findItem(
            when (getViewModel().getSortOrder()) {
                "title_asc" -> R.id.sort_title_asc
                "title_desc" -> R.id.sort_title_desc
                "modify_newer_first" -> R.id.sort_modify_newer_first
                "modify_older_first" -> R.id.sort_modify_older_first
                else -> -1
            }
        )?.isChecked = true

        // Hides every menu item, including search, sort and sign-out, outside ITEMS and
        // ITEMS_LOADING, for example during sign-in or a download.
        getViewModel().getViewStateLive().observe(
            this,
            OneDriveFunctionObserver<ViewState?> {
                val visible = when (it) {
                    ViewState.ITEMS,
                    ViewState.ITEMS_LOADING -> true
                    else -> false
                }
                for (i in 0 until menu.size()) {
                    menu.getItem(i).isVisible = visible
                }
            }
        )

        return super.onCreateOptionsMenu(menu)
    }

    /**
     * Both the browser sign-in redirect and submitted searches arrive here as new intents to this
     * running activity.
     */
    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)

        if (Intent.ACTION_VIEW == intent?.action) {
            // The sign-in redirect comes back as a VIEW intent on the app's scheme. When its state
            // matches the started sign-in, its code parameter is exchanged for tokens.
            if (intent.data?.scheme == getString(R.string.one_drive_redirect_scheme)) {
                // If the redirect has no code parameter, or its state is rejected, the chain stops
                // and no sign-in starts.
                intent.data?.takeIf { getViewModel().consumeAuthState(it.getQueryParameter("state")) }
                    ?.getQueryParameter("code")?.let { prompt ->
                    getViewModel().signInWithCode(prompt)
                }
            }
        }

        // A new search replaces any search already shown. clearSearch pops the old results level
        // first, so two search levels never stack up. A missing query extra becomes an empty
        // query, which is also saved as a recent suggestion.
        if (Intent.ACTION_SEARCH == intent?.action) {
            @Suppress("DEPRECATION")
            (intent.getStringExtra(SearchManager.QUERY) ?: "").let { query ->
                OneDriveSearchSuggestionsProvider.saveQuery(application, query)

                getViewModel().clearSearch(getListView())
                getViewModel().search(query, getListView())
            }
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            R.id.action_sign_out -> {
                // Sign-out asks for confirmation first. It then ends any search before clearing
                // the tokens, the stack and the cache.
                AlertDialogBuilder(this)
                    .setTitle(R.string.sign_out_title)
                    .setMessage(R.string.sign_out_message)
                    .setPositiveButton(R.string.sign_out) { _, _ ->
                        getViewModel().clearSearch(getListView())
                        getViewModel().signOut()
                    }
                    .setNegativeButton(R.string.cancel, null)
                    .show()
                true
            }
            // Each sort item saves its key and re-sorts the list shown. These same four keys are
            // matched in applySort and onCreateOptionsMenu.
            R.id.sort_modify_older_first -> {
                getViewModel().setSortOrder("modify_older_first")
                item.isChecked = true
                true
            }
            R.id.sort_modify_newer_first -> {
                getViewModel().setSortOrder("modify_newer_first")
                item.isChecked = true
                true
            }
            R.id.sort_title_desc -> {
                getViewModel().setSortOrder("title_desc")
                item.isChecked = true
                true
            }
            R.id.sort_title_asc -> {
                getViewModel().setSortOrder("title_asc")
                item.isChecked = true
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    /**
     * Takes no input. The result is null when the activity ends without an Intent, as on Back, or
     * when the Intent lacks a data Uri or a MIME type.
     */
    class PickerContract : ActivityResultContract<Void?, PickerContract.PickerResult?>() {

        override fun createIntent(context: Context, input: Void?) =
            Intent(context, OneDrivePickerActivity::class.java)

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
     * Equality compares the wrapped functions, so LiveData treats two wrappers of the same
     * function as one observer.
     */
    class OneDriveFunctionObserver<T>(private val function: (value: T) -> Unit) : Observer<T>, FunctionAdapter {

        override fun onChanged(value: T) = function(value)

        override fun getFunctionDelegate(): Function<*> = function

        override fun equals(other: Any?): Boolean {
            return other is Observer<*> && other is FunctionAdapter && this.functionDelegate == other.functionDelegate
        }

        override fun hashCode(): Int {
            return function.hashCode()
        }
    }

    /**
     * Survives activity recreation. Network requests run on the IO dispatcher, and every LiveData
     * write in the coroutines here happens on the main thread, either in viewModelScope's default
     * context or after withContext(Dispatchers.Main).
     */
    class OneDriveViewModel(private val app: Application) : AndroidViewModel(app) {

        /**
         * One client serves every request here, so all of them share its connection pool.
         */
        private val httpClient = OkHttpClient.Builder().build()

        private val clientId = app.getString(R.string.one_drive_client_id)
        private val clientSecret = app.getString(R.string.one_drive_client_secret)
        /**
         * The same value is sent in the authorize request, the code exchange and the token
         * refresh, as OAuth 2.0 requires. onNewIntent recognises the redirect by its scheme only.
         */
        private val redirectUri = app.getString(R.string.one_drive_redirect_scheme) + "://auth-one-drive"

        private val prefs = defaultPreferences(app)
        // The service's address: the setting of that name, else the resource
        private val server = prefs.getString("one_drive_server", null) ?: app.getString(R.string.one_drive_server)
        /**
         * Declared after prefs because property initializers run in order and restoreStack reads
         * it. The saved stack is written only after a successful download outside search and on
         * sign-out. A null entry stands for the level above the first opened folder.
         */
        private val folderStack = ArrayDeque<ItemFolder?>(restoreStack())
        private var currentFolder: ItemFolder? = restoreFolder()
        /**
         * Holds the list's scroll state per folder. openFolder saves it when a folder is left, and
         * goBack takes it back. ItemFolder has no equals, so keys match by identity: the very
         * instance later popped from folderStack. This map lives in memory only.
         */
        private val scrollStates = mutableMapOf<ItemFolder?, SparseArray<Parcelable>>()

        /**
         * Starts in ITEMS only when both tokens are stored; otherwise the sign-in button is shown.
         */
        private val viewStateLive = MutableLiveData<ViewState>(
            if (readRefreshToken() == null || readAccessToken() == null) {
                ViewState.SIGN_IN_BUTTON
            } else {
                ViewState.ITEMS
            }
        )
        private val titleLive = MutableLiveData<String?>(currentFolder?.name)
        private val itemsLive = MutableLiveData<List<Any?>>(emptyList())
        /**
         * Has no initial value, so observers receive nothing until a download completes.
         */
        private val downloadLive = MutableLiveData<Intent>()

        private var searchQuery: String? = null
        /**
         * Holds the file of the latest download request. A finishing download takes effect only if
         * its file is still this one, and Retry downloads it again.
         */
        private var pendingFile: ItemFile? = null

        /**
         * Id of the folder load in progress (or null); results of older loads are dropped.
         */
        private var loadRequestId: String? = null

        /**
         * Runs after all the properties above are set. For a restored folder, folderItemsOf shows
         * the cached list or starts a load; with no folder the list stays empty.
         */
        init {
            if (viewStateLive.value == ViewState.ITEMS) {
                itemsLive.value = folderItemsOf(currentFolder)
            }
        }

        fun getSearchQuery() = searchQuery

        /**
         * Defaults to title_asc when nothing has been saved.
         */
        fun getSortOrder(): String? = prefs.getString("one_drive_picker_sort_by", "title_asc")

        fun getViewStateLive(): MutableLiveData<ViewState> {
            return viewStateLive
        }

        fun getTitleLive(): MutableLiveData<String?> {
            return titleLive
        }

        fun getItemsLive(): MutableLiveData<List<Any?>> {
            return itemsLive
        }

        fun getDownloadLive(): MutableLiveData<Intent> {
            return downloadLive
        }

        /**
         * Replaces the title with the file name while downloading. goBack puts the folder's name
         * back if the user leaves.
         */
        fun downloadFile(file: ItemFile) {
            pendingFile = file
            viewStateLive.value = ViewState.DOWNLOAD_PROCESSING
            titleLive.value = pendingFile?.name

            // The coroutine runs on the main thread, and only the request moves to the IO
            // dispatcher. Any failure inside it is logged and becomes a null intent.
            viewModelScope.launch {
                val intent = withContext(Dispatchers.IO) {
                    try {
                        // file.id already carries the items/ prefix, so the path becomes
                        // drive/items/<id>/content.
                        httpClient.newCall(
                            Request.Builder()
                                .url("$server/v1.0/drive/${file.id}/content")
                                .header("Authorization", "Bearer ${readAccessToken()}")
                                .build()
                        ).execute().use { response ->
                            if (!response.isSuccessful) {
                                throw Exception("Response http ${response.code} :: ${response.message}")
                            }
                            val body = response.body ?: throw Exception("Response body is null")
                            // File(file.name).name keeps only the last path segment, so a name
                            // like a/b.pdf is written as b.pdf directly in cacheDir. An existing
                            // file of that name is overwritten.
                            val target = File(app.cacheDir, File(file.name).name)
                            target.outputStream().use { body.byteStream().copyTo(it) }
                            // The MIME type is taken from Content-Type without parameters, so
                            // text/plain; charset=utf-8 becomes text/plain. Without the header it
                            // falls back to application/octet-stream.
                            Intent().setDataAndType(
                                Uri.fromFile(target),
                                body.contentType()?.let { "${it.type}/${it.subtype}" } ?: "application/octet-stream"
                            )
                        }
                    } catch (e: Exception) {
                        AppLog.error(e)
                        null
                    }
                }

                // The result is dropped if the user left the download screen (Back sets ITEMS) or
                // started another download meanwhile. ItemFile has no equals, so only the very
                // instance passed in matches.
                if (viewStateLive.value == ViewState.DOWNLOAD_PROCESSING && file == pendingFile) {
                    if (intent != null) {
                        // The browse position is saved only outside search, so a later launch
                        // reopens the folder the file came from and never a search results level.
                        if (searchQuery == null) {
                            saveStack(folderStack)
                            saveFolder(currentFolder)
                        }

                        downloadLive.value = intent
                    } else {
                        viewStateLive.value = ViewState.DOWNLOAD_ERROR
                    }
                }
            }
        }

        private fun loadFolder(folder: ItemFolder) {
            // Each load gets a fresh id. A later loadFolder call replaces it, and clearSearch and
            // signOut set it to null, so any older load finds a mismatch and drops its result.
            val requestId = UUID.randomUUID().toString().also { loadRequestId = it }

            viewStateLive.value = ViewState.ITEMS_LOADING
            // The cache entry is removed first so a refresh always goes to the network, and the
            // list is emptied while loading.
            ItemParser.itemCache.remove(folder.id)
            itemsLive.value = sortList(emptyList())

            viewModelScope.launch {
                // fetchFolderItems logs and rethrows. Here the error becomes null and shows as an
                // empty list in ITEMS, not as an error screen.
                val items = try { fetchFolderItems(folder.id) } catch (e: Exception) { null }

                if (loadRequestId == requestId) {
                    // Results are cached only outside search, so that search results, whose key is
                    // the query text, never land in the folder cache. Failed loads are not cached.
                    if (searchQuery == null && items != null) {
                        ItemParser.itemCache[folder.id] = items
                    }

                    itemsLive.value = sortList(items ?: emptyList())
                    viewStateLive.value = ViewState.ITEMS
                    loadRequestId = null
                }
            }
        }

        private fun readAccessToken() = prefs.getString("microsoft_access_token", null)

        private fun readRefreshToken() = prefs.getString("microsoft_refresh_token", null)

        private suspend fun fetchFolderItems(id: String): List<Any?> = withContext(Dispatchers.IO) {
            val items = mutableListOf<Any?>()

            try {
                val path = StringBuilder().apply {
                    if (searchQuery != null) {
                        // Single quotes are doubled for the OData string literal, then the text is
                        // percent-encoded. For example, Bob's notes becomes Bob''s notes, then
                        // Bob''s%20notes, because Uri.encode leaves the quote unencoded.
                        append("/root/oneDrive.search(q='${Uri.encode(id.replace("'", "''"))}')")
                    } else {
                        // id is items/<id> for a folder or root for the top, so the path is
                        // drive/items/<id>/children or drive/root/children.
                        append("/$id/children")
                    }
                }.toString()

                val httpUrl = "$server/v1.0/drive$path".toHttpUrl()
                    .newBuilder()
                    .run {
                        if (searchQuery != null) {
                            addQueryParameter("filter", "file ne null")
                        }
                        addQueryParameter("select", "id,name,lastModifiedDateTime,folder,file")
                        // Asks for up to 1000 entries per page; further entries arrive through the
                        // next link.
                        addQueryParameter("top", "1000")
                    }

                var nextUrl: String? = httpUrl.toString()

                while (true) {
                    val url = nextUrl ?: break
                    readAccessToken().let { token ->
                        httpClient.newCall(
                            Request.Builder()
                                .url(url)
                                .header("Authorization", "Bearer $token")
                                .get()
                                .build()
                        ).execute().use { response ->
                            when {
                                // On 401 or an expired-token message, the same page is requested
                                // again: nextUrl stays unchanged and the token is re-read at the
                                // top of the loop. If the refresh fails, the load fails.
                                response.code == 401 || "token expired".equals(response.message, true) -> {
                                    if (!refreshTokens()) {
                                        throw Exception("Token refresh failed")
                                    }
                                }
                                !response.isSuccessful ->
                                    throw Exception("Response http ${response.code} :: ${response.message}")
                                else -> {
                                    val cache = response.body?.string()
                                    val json = JSONObject(
                                        cache
                                            ?: throw Exception("Response body is null")
                                    )

                                    // A page without a value array adds no entries, but its next
                                    // link is still followed.
                                    json.optJSONArray("value")?.let { array ->
                                        for (index in 0 until array.length()) {
                                            array.optJSONObject(index)?.let { item ->
                                                val id = item.optString("id")
                                                val name = item.optString("name")
                                                val modifiedTime = parseTimestamp(item.optString("lastModifiedDateTime"))
                                                items.add(
                                                    if (item.has("folder")) {
                                                        // Entries with a folder facet become folders, and
                                                        // the ids get the items/ prefix so they drop
                                                        // straight into the children and content paths.
                                                        // Entries with a file facet become files. Entries
                                                        // with neither become UNKNOWN files without an id.
                                                        ItemFolder(
                                                            name = name,
                                                            date = modifiedTime,
                                                            id = "items/$id"
                                                        )
                                                    } else if (item.has("file")) {
                                                        ItemFile(
                                                            name = name,
                                                            date = modifiedTime,
                                                            type = item
                                                                .optJSONObject("file")
                                                                ?.optString("mimeType")
                                                                .orEmpty()
                                                                .let {
                                                                    // The checks run in order and the first match wins;
                                                                    // a MIME type that matches none of them gives
                                                                    // UNKNOWN.
                                                                    when {
                                                                        MimeTypes.isImageMimeType(it) ->
                                                                            ItemFile.Type.IMAGE
                                                                        MimeTypes.isPlainTextMimeType(it) ->
                                                                            ItemFile.Type.TEXT_PLAIN
                                                                        MimeTypes.isHtmlMimeType(it) ->
                                                                            ItemFile.Type.TEXT_HTML
                                                                        MimeTypes.isPdfMimeType(it) ->
                                                                            ItemFile.Type.DOCUMENT_PDF
                                                                        MimeTypes.isWordMimeType(it) ->
                                                                            ItemFile.Type.DOCUMENT_TEXT
                                                                        MimeTypes.isExcelMimeType(it) ->
                                                                            ItemFile.Type.DOCUMENT_SHEET
                                                                        MimeTypes.isPowerPointMimeType(it) ->
                                                                            ItemFile.Type.DOCUMENT_PRESENTATION
                                                                        else -> ItemFile.Type.UNKNOWN
                                                                    }
                                                                },
                                                            id = "items/$id"
                                                        )
                                                    } else {
                                                        ItemFile(
                                                            name = name,
                                                            date = modifiedTime,
                                                            type = ItemFile.Type.UNKNOWN,
                                                            id = ""
                                                        )
                                                    }
                                                )
                                            }
                                        }
                                    }

                                    // optString gives an empty string for a missing key, and
                                    // ifEmpty turns that into null, which ends the loop.
                                    nextUrl = json.optString("@odata.nextLink").ifEmpty { null }
                                }
                            }
                        }
                    }
                }
            } catch (e: Exception) {
                // Partial results are not returned: after logging, the caller gets the exception.
                AppLog.error(e)
                throw e
            }

            items
        }

        /**
         * Companion state is shared by every view model instance for the life of the process. The
         * folder cache therefore survives view model recreation, but not process death.
         */
        companion object ItemParser {

            /**
             * Keyed by folder id (items/<id> or root). loadFolder writes it only outside search
             * and only for successful loads; signOut clears it.
             */
            private val itemCache = mutableMapOf<String, List<Any?>>()

            /**
             * SimpleDateFormat is not thread-safe, hence the synchronized blocks in
             * parseTimestamp. Both patterns read the timestamp as UTC.
             */
            private val dateFormatMillis = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }
            private val dateFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }

            /**
             * Tries the pattern with milliseconds first, then the one without. A value with no
             * fraction part fails the first and parses with the second. Anything neither pattern
             * accepts gives 0, which the list shows as no date.
             */
            private fun parseTimestamp(value: String): Long {
                return try {
                    synchronized(dateFormatMillis) { dateFormatMillis.parse(value) }?.time ?: 0L
                } catch (e: Exception) {
                    try {
                        synchronized(dateFormat) { dateFormat.parse(value) }?.time ?: 0L
                    } catch (e: Exception) {
                        AppLog.error(e)
                        0L
                    }
                }
            }

            /**
             * Any value that is not a JSONObject, including JSONObject.NULL read back from a saved
             * stack, gives null. Missing fields become empty strings or 0.
             */
            fun parseFolder(value: Any?): ItemFolder? {
                return (value as? JSONObject)?.let {
                    ItemFolder(
                        name = it.optString("name"),
                        date = it.optLong("date"),
                        id = it.optString("id")
                    )
                }
            }

            /**
             * Mirrors parseFolder with the same three keys. A null folder gives null, which the
             * save methods store as JSON null.
             */
            fun folderToJson(value: ItemFolder?): JSONObject? {
                return value?.let {
                    JSONObject().apply {
                        put("name", value.name)
                        put("date", value.date)
                        put("id", value.id)
                    }
                }
            }
        }

        /**
         * An empty value (nothing saved) and the text null (saveFolder(null) writes
         * JSONObject.NULL, whose text is null) both mean no folder.
         */
        private fun restoreFolder(): ItemFolder? {
            return try {
                prefs.getString("one_drive_folder", "")
                    ?.takeUnless { it.isEmpty() || it == "null" }
                    ?.let { ItemParser.parseFolder(JSONObject(it)) }
            } catch (e: Exception) {
                AppLog.error(e)
                null
            }
        }

        /**
         * A parse error anywhere drops the whole stack rather than part of it. Null entries are
         * kept as null levels.
         */
        private fun restoreStack(): List<ItemFolder?> {
            return try {
                val folders = mutableListOf<ItemFolder?>()

                prefs.getString("one_drive_stack", "")
                    ?.takeUnless { it.isEmpty() || it == "null" }
                    ?.let { JSONArray(it) }
                    ?.let { json ->
                        for (index in 0 until json.length()) {
                            folders.add(ItemParser.parseFolder(json.opt(index)))
                        }
                    }

                folders
            } catch (e: Exception) {
                AppLog.error(e)
                emptyList()
            }
        }

        private fun sortList(list: List<Any?> = emptyList()) = applySort(list)

        /**
         * Puts null entries first, then folders, then files, each group sorted by the saved key;
         * name sorts ignore case. With title_asc, folders Docs and archive plus files b.txt and
         * a.txt give [archive, Docs, a.txt, b.txt]. Any other item type is dropped. An unknown key
         * returns the list unchanged. The sorts are stable, so equal keys keep their input order.
         */
        private fun applySort(list: List<Any?>): List<Any?> {
            return when (getSortOrder()) {
                "title_asc" ->
                    list.filterNull() +
                            list.filterIsInstance<ItemFolder>()
                                .sortedWith(compareBy(String.CASE_INSENSITIVE_ORDER) { it.name }) +
                            list.filterIsInstance<ItemFile>()
                                .sortedWith(compareBy(String.CASE_INSENSITIVE_ORDER) { it.name })
                "title_desc" ->
                    list.filterNull() +
                            list.filterIsInstance<ItemFolder>()
                                .sortedWith(compareByDescending(String.CASE_INSENSITIVE_ORDER) { it.name }) +
                            list.filterIsInstance<ItemFile>()
                                .sortedWith(compareByDescending(String.CASE_INSENSITIVE_ORDER) { it.name })
                "modify_newer_first" ->
                    list.filterNull() +
                            list.filterIsInstance<ItemFolder>()
                                .sortedWith(compareByDescending { it.date }) +
                            list.filterIsInstance<ItemFile>()
                                .sortedWith(compareByDescending { it.date })
                "modify_older_first" ->
                    list.filterNull() +
                            list.filterIsInstance<ItemFolder>()
                                .sortedWith(compareBy { it.date }) +
                            list.filterIsInstance<ItemFile>()
                                .sortedWith(compareBy { it.date })
                else ->
                    list
            }
        }

        /**
         * Keeps only the null entries, which are the back rows.
         */
        private fun List<Any?>.filterNull() = run {
            filter { it == null }
        }

        /**
         * This is a blocking call that fetchFolderItems makes on the IO dispatcher. It returns
         * true only when both new tokens arrive and are saved. Any HTTP error, parse error or
         * missing field is logged and gives false.
         */
        private fun refreshTokens(): Boolean {
            try {
                val request = Request.Builder()
                    .url("$server/oauth20_token.srf")
                    .post(
                        FormBody.Builder()
                            .add("grant_type", "refresh_token")
                            .add("refresh_token", readRefreshToken() ?: "")
                            .add("client_id", clientId)
                            .add("client_secret", clientSecret)
                            .add("redirect_uri", redirectUri)
                            .build()
                    )
                    .build()

                httpClient.newCall(request).execute().use { response ->
                    when {
                        !response.isSuccessful ->
                            throw Exception("Response http ${response.code} :: ${response.message}")
                        else -> {
                            val cache = response.body?.string()
                            JSONObject(
                                cache
                                    ?: throw Exception("Response body is null")
                            ).let { json ->
                                val accessToken = json.optString("access_token")
                                val refreshToken = json.optString("refresh_token")

                                when {
                                    // Both tokens are overwritten together, so the stored pair
                                    // always comes from one response.
                                    refreshToken.isNotEmpty() && accessToken.isNotEmpty() -> {
                                        saveAccessToken(accessToken)
                                        saveRefreshToken(refreshToken)

                                        return true
                                    }
                                }

                                throw Exception("Response json $json")
                            }
                        }
                    }
                }
            } catch (e: Exception) {
                AppLog.error(e)
            }

            return false
        }

        /**
         * Writing null removes the key in SharedPreferences; signOut clears the tokens that way.
         */
        private fun saveAccessToken(value: String?) {
            prefs.edit {
                putString("microsoft_access_token", value)
            }
        }

        private fun saveRefreshToken(value: String?) {
            prefs.edit {
                putString("microsoft_refresh_token", value)
            }
        }

        private fun saveFolder(folder: ItemFolder?) {
            prefs.edit {
                putString("one_drive_folder", (ItemParser.folderToJson(folder) ?: JSONObject.NULL).toString())
            }
        }

        /**
         * Null levels are stored as JSON null so restoreStack can read them back as null entries.
         */
        private fun saveStack(stack: List<ItemFolder?>) {
            prefs.edit {
                putString("one_drive_stack", JSONArray().apply {
                    stack.forEach {
                        put(ItemParser.folderToJson(it) ?: JSONObject.NULL)
                    }
                }.toString())
            }
        }

        /**
         * Switches to ITEMS and shows the folder's cached items at once. Without a cached list,
         * folderItemsOf starts a load, which moves the state on to ITEMS_LOADING and posts an
         * empty list.
         */
        private fun setCurrentFolder(value: ItemFolder?) {
            currentFolder = value

            viewStateLive.value = ViewState.ITEMS
            titleLive.value = value?.name
            itemsLive.value = folderItemsOf(value)
        }

        /**
         * A null folder gives an empty list without any request. Search levels are never cached,
         * because loadFolder skips the cache while searching, so each search goes to the network.
         */
        private fun folderItemsOf(folder: ItemFolder?): List<Any?> {
            return when (folder) {
                null -> emptyList()
                else -> {
                    val cached = ItemParser.itemCache[folder.id]
                    when {
                        cached != null -> sortList(cached)
                        else -> {
                            loadFolder(folder)
                            sortList()
                        }
                    }
                }
            }
        }

        /**
         * Uses the same preference key that signIn stores its new state under.
         */
        fun consumeAuthState(state: String?): Boolean = AppPreferences.takeAuthState(prefs, "one_drive_auth_state", state)

        /**
         * Opens the authorize page in the browser with the read-only drive scope and
         * offline_access; offline_access is what makes the token response include a refresh token.
         * The code comes back through onNewIntent.
         */
        fun signIn(activity: Activity) {
            val state = AppPreferences.newAuthState(prefs, "one_drive_auth_state")
            openInBrowser(
                activity,
                Uri.parse("$server/oauth20_authorize.srf").buildUpon()
                    .appendQueryParameter("scope", "onedrive.readonly offline_access")
                    .appendQueryParameter("response_type", "code")
                    .appendQueryParameter("client_id", clientId)
                    .appendQueryParameter("redirect_uri", redirectUri)
                    .appendQueryParameter("state", state)
                    .build()
            )
        }

        /**
         * Does nothing outside a search. Otherwise a search that is still loading is abandoned by
         * dropping its request id, and goBack pops the search level, restoring the folder and the
         * scroll position it started from.
         */
        fun clearSearch(listView: RecyclerView) {
            when {
                searchQuery != null -> {
                    searchQuery = null
                    if (viewStateLive.value == ViewState.ITEMS_LOADING) {
                        loadRequestId = null
                        viewStateLive.value = ViewState.ITEMS
                    }
                    goBack(listView)
                }
                else -> null
            }
        }

        /**
         * Pushes the current folder, which may be null, and stores the list's scroll state under
         * it before switching.
         */
        fun openFolder(folder: ItemFolder, listView: RecyclerView) {
            folderStack.addLast(currentFolder)
            scrollStates[currentFolder] = SparseArray<Parcelable>().also {
                listView.saveHierarchyState(it)
            }

            setCurrentFolder(folder)
        }

        /**
         * The results are modelled as a nameless level whose id is the query, so Back and scroll
         * restore work as for real folders. fetchFolderItems reads that id as the query while
         * searchQuery is set.
         */
        fun search(query: String, listView: RecyclerView) {
            searchQuery = query

            openFolder(
                ItemFolder(
                    name = "",
                    date = 0,
                    id = query
                ),
                listView
            )
        }

        /**
         * Returns true when it handled Back. On a download screen it returns to the list and
         * restores the folder title that the download replaced. In ITEMS it pops one level. At the
         * top, while loading or during sign-in, it returns false so the activity's default Back
         * runs.
         */
        fun goBack(listView: RecyclerView): Boolean {
            return when (viewStateLive.value) {
                ViewState.DOWNLOAD_PROCESSING,
                ViewState.DOWNLOAD_ERROR -> {
                    viewStateLive.value = ViewState.ITEMS
                    titleLive.value = currentFolder?.name

                    true
                }
                ViewState.ITEMS -> {
                    when {
                        folderStack.isNotEmpty() -> {
                            setCurrentFolder(folderStack.removeLast())
                            // Runs after setCurrentFolder has posted the popped folder's items, so
                            // the restored scroll state applies to that list.
                            scrollStates.remove(currentFolder)?.let {
                                listView.restoreHierarchyState(it)
                            }

                            true
                        }
                        else -> false
                    }
                }
                else -> false
            }
        }

        /**
         * Exchanges the redirect code for tokens on the IO dispatcher. On success, the tokens are
         * saved and the root folder is opened on the main thread. On any failure, the sign-in
         * button comes back.
         */
        fun signInWithCode(code: String) {
            viewStateLive.value = ViewState.SIGN_IN_PROCESSING

            viewModelScope.launch(Dispatchers.IO) {
                try {
                    val request = Request.Builder()
                        .url("$server/oauth20_token.srf")
                        .post(
                            FormBody.Builder()
                                .add("grant_type", "authorization_code")
                                .add("code", code)
                                .add("client_id", clientId)
                                .add("client_secret", clientSecret)
                                .add("redirect_uri", redirectUri)
                                .build()
                        )
                        .build()

                    httpClient.newCall(request).execute().use { response ->
                        when {
                            !response.isSuccessful ->
                                throw Exception("Response http ${response.code} :: ${response.message}")
                            else -> {
                                val cache = response.body?.string()
                                JSONObject(
                                    cache
                                        ?: throw Exception("Response body is null")
                                ).let { json ->
                                    val refreshToken = json.optString("refresh_token")
                                    val accessToken = json.optString("access_token")

                                    when {
                                        refreshToken.isNotEmpty() && accessToken.isNotEmpty() -> {
                                            withContext(Dispatchers.Main) {
                                                saveAccessToken(accessToken)
                                                saveRefreshToken(refreshToken)
                                                // The root folder has id root, so it is listed from
                                                // drive/root/children. Its empty name makes the
                                                // title show the default label.
                                                ItemFolder(name = "", date = 0, id = "root").also {
                                                    setCurrentFolder(it)
                                                }
                                            }
                                        }
                                        else ->
                                            throw Exception("Response json $json")
                                    }
                                }
                            }
                        }
                    }
                } catch (e: Exception) {
                    AppLog.error(e)

                    withContext(Dispatchers.Main) {
                        viewStateLive.value = ViewState.SIGN_IN_BUTTON
                    }
                }
            }
        }

        /**
         * Acts only on a download error, where it downloads the same file again, or on a shown
         * list, where it reloads the current folder past the cache. While loading, signing in or
         * downloading, or with no current folder, it does nothing.
         */
        fun refresh() {
            when (viewStateLive.value) {
                ViewState.DOWNLOAD_ERROR ->
                    pendingFile?.let {
                        downloadFile(it)
                    }
                ViewState.ITEMS ->
                    currentFolder?.let {
                        loadFolder(it)
                    }
                else -> null
            }
        }

        /**
         * Saves the key and re-sorts the list already shown, without reloading; an empty list is
         * left as it is.
         */
        fun setSortOrder(sortOrder: String?) {
            prefs.edit {
                putString("one_drive_picker_sort_by", sortOrder)
            }

            itemsLive.value?.let {
                when {
                    it.isNotEmpty() -> {
                        itemsLive.value = applySort(it)
                    }
                }
            }
        }

        /**
         * Dropping loadRequestId first makes a load still running discard its result instead of
         * writing over the cleared state. A running download is dropped as well, since its
         * completion check needs DOWNLOAD_PROCESSING. The shared cache is cleared too, so the next
         * sign-in starts at root.
         */
        fun signOut() {
            loadRequestId = null
            saveRefreshToken(null)
            saveAccessToken(null)

            folderStack.clear()
            scrollStates.clear()
            saveStack(emptyList())

            currentFolder = null
            saveFolder(null)
            ItemParser.itemCache.clear()

            viewStateLive.value = ViewState.SIGN_IN_BUTTON
            titleLive.value = null
            itemsLive.value = emptyList()
        }

        private var accountName: String? = null
        private var accountId: String? = null

        /**
         * Opens the root folder and saves it as the current folder. It sets LiveData values
         * directly, so it must run on the main thread.
         */
        fun oneDriveLoadRootTask(name: String, id: String): ItemFolder {
            accountName = name
            accountId = id
            viewStateLive.value = ViewState.ITEMS
            return ItemFolder("", 0, "root").apply {
                setCurrentFolder(this)
                saveFolder(this)
            }
        }

        /**
         * Only switches to the sign-in button; the tokens, stack and folder are left as they are.
         */
        fun oneDriveShowSignInTask() {
            viewStateLive.value = ViewState.SIGN_IN_BUTTON
        }

        /**
         * A blocking download, unlike downloadFile, so it must be called off the main thread. It
         * writes into externalCacheDir under the item's name, as checked by fileInside, and
         * returns null after logging any failure.
         */
        fun oneDriveDownloadFileTask(item: ItemFile): Intent? {
            try {
                val request = Request.Builder()
                    .get()
                    .url("$server/v1.0/drive/" + item.id + "/content")
                    .header("Authorization", "Bearer " + readAccessToken())
                    .build()
                httpClient.newCall(request).execute().use { response ->
                    if (!response.isSuccessful) {
                        throw Exception("Response http ${response.code} :: ${response.message}")
                    }
                    val body = response.body ?: throw Exception("Response body is null")

                    val intent = Intent()
                    // The downloaded file is stored in the external cache under the item's name
                    val file = fileInside(
                        getApplication<Application>().externalCacheDir,
                        item.name
                    )
                    file.outputStream().use { output ->
                        body.byteStream().copyTo(output)
                    }

                    val uri = Uri.fromFile(file)
                    // Unlike downloadFile, a response without Content-Type is an error here rather
                    // than falling back to a default type.
                    val mimeType = body.contentType()?.let { "${it.type}/${it.subtype}" }
                        ?: throw Exception("Response content type is null ")

                    return intent.setDataAndType(uri, mimeType)
                }
            } catch (e: Exception) {
                AppLog.error(e)
                return null
            }
        }

        /**
         * Resolves both paths canonically, so .. segments and links are followed, then requires
         * the target to lie strictly below base. With base …/cache, the name ../x resolves beside
         * cache and throws. A null base is taken as the current directory.
         */
        private fun fileInside(base: File?, name: String): File {
            val file = File(base, name)
            val rootPath = (base ?: File("")).canonicalPath
            val targetPath = file.canonicalPath
            if (!targetPath.startsWith(rootPath + File.separator)) {
                throw Exception("File name is outside the target folder: $name")
            }
            return file
        }
    
    }

    /**
     * The authority comes from the one_drive_search_authority string, both when the provider
     * starts and when onNewIntent saves a query, so both places use the same value.
     */
    class OneDriveSearchSuggestionsProvider : BaseProvider() {

        override fun onCreate(): Boolean {
            setAuthority(getDefaultQuery(context))
            return super.onCreate()
        }

        companion object {

            /**
             * A null context gives an empty authority.
             */
            fun getDefaultQuery(context: Context?): String {
                return context?.getString(R.string.one_drive_search_authority) ?: ""
            }

            fun saveQuery(context: Context, query: String) {
                BaseProvider.saveRecentQuery(context, getDefaultQuery(context), query)
            }
        }
    }

    /**
     * Has no equals or hashCode, so folders compare by identity, and scrollStates keys rely on
     * that. id is items/<id>, root, or, for a search level, the query text.
     */
    class ItemFolder(val name: String, val date: Long, val id: String)

    /**
     * Also compares by identity, which downloadFile's completion check uses to match pendingFile.
     */
    class ItemFile(val name: String, val date: Long, val type: Type, val id: String) {

        /**
         * UNKNOWN covers unmatched or missing MIME types and entries that are neither folder nor
         * file. It is the only type whose row shows the action view.
         */
        enum class Type {
            UNKNOWN,
            IMAGE,
            TEXT_PLAIN,
            TEXT_HTML,
            DOCUMENT_PDF,
            DOCUMENT_TEXT,
            DOCUMENT_SHEET,
            DOCUMENT_PRESENTATION
        }
    }

    /**
     * Puts the tapped suggestion into the field without submitting it, then clears focus. Setting
     * the flag to false makes the focus listener skip its reset for that one loss.
     */
    class MessageSuggestionClickListener(
        private val view: SearchView,
        private val selected: Ref.BooleanRef
    ) : SearchView.OnSuggestionListener {
        override fun onSuggestionSelect(position: Int): Boolean {
            return false
        }

        override fun onSuggestionClick(position: Int): Boolean {
            val cursor = view.suggestionsAdapter.cursor
            if (cursor != null && cursor.moveToPosition(position)) {
                val suggestion = view.suggestionsAdapter.convertToString(cursor)
                if (suggestion != null) {
                    view.setQuery(suggestion, false)
                    selected.element = false
                    view.clearFocus()
                }
            }
            // Returning false leaves the tap to SearchView's own suggestion handling.
            return false
        }
    }

    class SearchQueryListener(
        private val selected: Ref.BooleanRef,
        private val view: SearchView
    ) : SearchView.OnQueryTextListener {
        override fun onQueryTextChange(s: String?): Boolean {
            return false
        }

        // Queries shorter than three characters are consumed and not submitted
        override fun onQueryTextSubmit(s: String?): Boolean {
            // c is true for null or for fewer than three characters, and returning true tells
            // SearchView the submit was handled, so no search intent is sent. ab returns true and
            // nothing happens. abc clears focus and returns false, so SearchView sends
            // ACTION_SEARCH, which onNewIntent receives.
            val c = s?.length?.let { it < 3 } ?: true
            if (!c) {
                selected.element = false
                view.clearFocus()
            }
            return c
        }
    }

    /**
     * Orders two ItemFolder values by name with the wrapped comparator. Any other argument type
     * fails the cast and throws.
     */
    class ItemWrapperComparator(private val comparator: Comparator<Any?>) : Comparator<Any?> {
        override fun compare(o1: Any?, o2: Any?): Int {
            return comparator.compare((o1 as ItemFolder).name, (o2 as ItemFolder).name)
        }
    }

    /**
     * Orders two ItemFile values by name with the wrapped comparator. Any other argument type
     * fails the cast and throws.
     */
    class FolderWrapperComparator(private val comparator: Comparator<Any?>) : Comparator<Any?> {
        override fun compare(o1: Any?, o2: Any?): Int {
            return comparator.compare((o1 as ItemFile).name, (o2 as ItemFile).name)
        }
    }

    /**
     * Swaps the arguments, which gives the wrapped comparator's order reversed for folder names.
     */
    class ItemWrapperReversedComparator(private val comparator: Comparator<Any?>) : Comparator<Any?> {
        override fun compare(o1: Any?, o2: Any?): Int {
            return comparator.compare((o2 as ItemFolder).name, (o1 as ItemFolder).name)
        }
    }

    /**
     * Swaps the arguments, which gives the wrapped comparator's order reversed for file names.
     */
    class FolderWrapperReversedComparator(private val comparator: Comparator<Any?>) : Comparator<Any?> {
        override fun compare(o1: Any?, o2: Any?): Int {
            return comparator.compare((o2 as ItemFile).name, (o1 as ItemFile).name)
        }
    }

    /**
     * Compares dates, not names. Equal times give 0, so a stable sort keeps their input
     * order.
     */
    class ItemNameComparator : Comparator<Any?> {
        override fun compare(o1: Any?, o2: Any?): Int {
            return compareValues((o1 as ItemFolder).date, (o2 as ItemFolder).date)
        }
    }

    /**
     * Orders ItemFile values by date, oldest first; equal dates compare as 0.
     */
    class FolderNameComparator : Comparator<Any?> {
        override fun compare(o1: Any?, o2: Any?): Int {
            return compareValues((o1 as ItemFile).date, (o2 as ItemFile).date)
        }
    }

    /**
     * Swaps the arguments, so folders come newest first.
     */
    class ItemNameReversedComparator : Comparator<Any?> {
        override fun compare(o1: Any?, o2: Any?): Int {
            return compareValues((o2 as ItemFolder).date, (o1 as ItemFolder).date)
        }
    }

    /**
     * Swaps the arguments, so files come newest first.
     */
    class FolderNameReversedComparator : Comparator<Any?> {
        override fun compare(o1: Any?, o2: Any?): Int {
            return compareValues((o2 as ItemFile).date, (o1 as ItemFile).date)
        }
    }
}
