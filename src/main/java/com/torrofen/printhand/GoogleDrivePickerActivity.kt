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
import androidx.core.content.edit
import androidx.core.content.getSystemService
import androidx.core.view.MenuCompat
import androidx.core.widget.ImageViewCompat
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import app.menu.AlertDialogBuilder
import common.ResourceIds
import common.drawableIds
import common.layoutIds
import common.menuIds
import common.viewIds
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
import app.diagnostics.AppPreferences
import app.diagnostics.BrowserLauncherKt.openInBrowser
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone
import java.util.UUID
import androidx.lifecycle.Observer
import kotlin.jvm.internal.FunctionAdapter
import kotlin.jvm.internal.Ref

/**
 * Hosts the picker screen; navigation, loads and tokens live in the view model, and this class
 * maps that state onto its views and passes user actions on.
 */
class GoogleDrivePickerActivity : BaseActivity() {

    /**
     * Views are looked up lazily, so none of them may be touched before setContentView runs in
     * onCreate.
     */
    private val refreshLayout: SwipeRefreshLayout by lazy { findViewById(viewIds.viewRefresh) }
    private val listView: RecyclerView by lazy { findViewById(viewIds.viewListView) }
    private val loginButtonView: View by lazy { findViewById(viewIds.viewLoginButton) }
    private val progressView: View by lazy { findViewById(viewIds.viewProgress) }
    private val progressLinearView: View by lazy { findViewById(viewIds.viewProgressLinear) }
    private val downloadProgressView: ViewGroup by lazy { findViewById(viewIds.viewDownloadProgress) }
    private val downloadFailedView: ViewGroup by lazy { findViewById(viewIds.viewDownloadFailed) }
    // Swallows clicks so the list underneath cannot be used while the search field has focus
    private val contentLocker: View by lazy { findViewById<View>(viewIds.viewContentLocker).apply { setOnClickListener {} } }
    /**
     * Holds the displayed rows; it is filled only from itemsLiveData, and each emission replaces
     * the whole content.
     */
    private val adapter = ItemAdapter()

    /**
     * Obtained through ViewModelProvider, so the same instance comes back after a configuration
     * change and its stack, search and in-flight loads carry over.
     */
    private val viewModel: DrivePickerViewModel by lazy { ViewModelProvider(this)[DrivePickerViewModel::class.java] }

    override fun shouldCenterContent() = false
    override fun shouldPopBackStack() = true

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(layoutIds.layoutActivity)
        setupToolbar(findViewById(viewIds.viewToolbar))
        applyInsetMargins(findViewById(viewIds.viewRootContainer))

        // Sign-in opens the browser; the answer arrives later as a VIEW intent in onNewIntent.
        loginButtonView.setOnClickListener { viewModel.startSignIn(this) }
        refreshLayout.setOnRefreshListener {
            // The swipe spinner is dismissed at once because loading is shown by the linear
            // progress bar that the ITEMS_LOADING state makes visible.
            refreshLayout.isRefreshing = false
            viewModel.retryLoad()
        }

        applyBottomInsetPadding(listView)
        // Grid rows: a null entry (the parent-folder row) spans the whole width, and every other
        // entry fills a single cell.
        val manager = GridLayoutManager(this, gridSpanCount).apply {
            setSpanSizeLookup(object : GridLayoutManager.SpanSizeLookup() {
                override fun getSpanSize(position: Int) =
                    if (adapter.items[position] == null) spanCount else 1
            })
        }
        listView.layoutManager = manager
        applyListPadding(listView)
        listView.adapter = adapter

        applyBottomInsetPadding(downloadProgressView)
        applyBottomInsetPadding(downloadFailedView)
        // The failure banner is built once here; its retry button calls retryLoad, which in the
        // DOWNLOAD_ERROR state downloads the same file again.
        StatusBanner.showMessage(
            downloadFailedView,
            BannerHelper.BannerKind.ERROR,
            ResourceIds.resIdDownloadFailedTitle,
            ResourceIds.resIdDownloadFailedMessage,
            ResourceIds.resIdRetry
        ) { viewModel.retryLoad() }

        // Back goes to the view model first, which leaves a download screen or pops one folder
        // level; only when it returns false does the default back handling run.
        onBackPressedDispatcher.addCallback(object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                if (!viewModel.navigateBack(listView)) {
                    handleBackPressedCallback()
                }
            }
        })

        // After recreation, a search still active in the surviving view model is ended, returning
        // to the folder it was started from.
        if (savedInstanceState != null) {
            viewModel.clearSearch(listView)
        }

        // One pane is visible per state; the list pane is shown in both ITEMS and ITEMS_LOADING,
        // the latter adding the linear progress bar.
        viewModel.stateLiveData.observe(this) {
            loginButtonView.visibility = if (it == ViewState.SIGN_IN_BUTTON) View.VISIBLE else View.GONE
            progressView.visibility = if (it == ViewState.SIGN_IN_PROCESSING) View.VISIBLE else View.GONE
            refreshLayout.visibility = if (listOf(ViewState.ITEMS, ViewState.ITEMS_LOADING).contains(it)) View.VISIBLE else View.GONE
            progressLinearView.visibility = if (it == ViewState.ITEMS_LOADING) View.VISIBLE else View.GONE
            downloadProgressView.visibility = if (it == ViewState.DOWNLOAD_PROCESSING) View.VISIBLE else View.GONE
            downloadFailedView.visibility = if (it == ViewState.DOWNLOAD_ERROR) View.VISIBLE else View.GONE
        }
        // A null title means the root list of the two start folders: the default title is shown
        // and pull-to-refresh is disabled, as retryLoad has no folder to reload there.
        viewModel.titleLiveData.observe(this) {
            title = it ?: getString(ResourceIds.resIdDefaultTitle)
            refreshLayout.isEnabled = (it != null)
        }
        // The whole list is replaced and redrawn on each emission; no item diffing is done.
        viewModel.itemsLiveData.observe(this) {
            adapter.items.clear()
            adapter.items.addAll(it)
            adapter.notifyDataSetChanged()
        }
        // A non-null intent describes the downloaded file: it becomes the activity result and the
        // picker closes.
        viewModel.intentLiveData.observe(this) {
            if (it != null) {
                setResult(Activity.RESULT_OK, it)
                finish()
            }
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        MenuCompat.setGroupDividerEnabled(menu, true)
        menuInflater.inflate(menuIds.menuPicker, menu)

        (menu.findItem(viewIds.viewSearchItem)?.let { searchItem ->
            (searchItem.actionView as SearchView).let { search ->
                var isFirstLossFocus = true
                // With query refinement enabled, each suggestion row can copy its text into the
                // field; suggestions and the search intent follow this activity's searchable
                // configuration.
                search.isQueryRefinementEnabled = true
                search.setSearchableInfo(getSystemService<SearchManager>()?.getSearchableInfo(componentName))
                search.setOnSuggestionListener(object : SearchView.OnSuggestionListener {
                    override fun onSuggestionSelect(position: Int): Boolean {
                        return false
                    }

                    // Returning false leaves SearchView to run its own suggestion handling;
                    // clearing the flag first stops the coming focus loss from resetting the
                    // field.
                    override fun onSuggestionClick(position: Int): Boolean {
                        isFirstLossFocus = false
                        search.clearFocus()
                        return false
                    }
                })
                search.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
                    // Returning false lets SearchView send ACTION_SEARCH, which onNewIntent
                    // handles; clearing the flag keeps the focus handler from undoing the submit.
                    override fun onQueryTextSubmit(query: String?): Boolean {
                        isFirstLossFocus = false
                        search.clearFocus()
                        return false
                    }

                    override fun onQueryTextChange(newText: String?): Boolean {
                        return false
                    }
                })
                // Runs on every focus change. The content locker covers the list while the field
                // is focused. Unless a submit or suggestion click has just cleared the flag, the
                // field is put back to the active query, or the search item is collapsed when no
                // search is active; the flag is then set again for the next change.
                search.setOnQueryTextFocusChangeListener { _, hasFocus ->
                    contentLocker.visibility = if (hasFocus) View.VISIBLE else View.GONE
                    if (isFirstLossFocus) {
                        if (null != viewModel.searchQuery) {
                            search.setQuery(viewModel.searchQuery, false)
                        } else {
                            searchItem.collapseActionView()
                        }
                    }
                    isFirstLossFocus = true
                }

                searchItem.setOnActionExpandListener(object : MenuItem.OnActionExpandListener {
                    // Collapsing the search item ends the search and returns to the folder and
                    // scroll position from before it.
                    override fun onMenuItemActionCollapse(item: MenuItem): Boolean {
                        viewModel.clearSearch(listView)
                        return true
                    }

                    override fun onMenuItemActionExpand(item: MenuItem): Boolean {
                        return true
                    }
                })
            }
        })

        // The check mark follows the saved sort setting; an unknown value maps to -1, for which
        // findItem returns null and nothing is checked.
        val sortOrderItemId = when (viewModel.sortOrder()) {
            "title_asc" -> viewIds.viewSortTitleAsc
            "title_desc" -> viewIds.viewSortTitleDesc
            "modify_newer_first" -> viewIds.viewSortNewerFirst
            "modify_older_first" -> viewIds.viewSortOlderFirst
            else -> -1
        }
        menu.findItem(sortOrderItemId)?.let { it.isChecked = true }

        // All menu items are shown only while a list is on screen; in the sign-in and download
        // states every item is hidden.
        viewModel.stateLiveData.observe(this) {
            menu.apply {
                val visibility = listOf(ViewState.ITEMS, ViewState.ITEMS_LOADING).contains(it)
                for (x in 0 until size()) {
                    getItem(x).isVisible = visibility
                }
            }
        }
        return super.onCreateOptionsMenu(menu)
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        // A VIEW intent is the browser redirect after sign-in.
        if (intent?.action == Intent.ACTION_VIEW) {
            if (intent.data?.scheme == getString(ResourceIds.resIdRedirectScheme)) {
                // The code is used only when the redirect carries the state stored by startSignIn;
                // a mismatch, or a redirect without a code, is ignored.
                intent.data?.takeIf { viewModel.consumeAuthState(it.getQueryParameter("state")) }
                    ?.getQueryParameter("code")?.let {
                    viewModel.completeSignIn(it)
                }
            }
        } else if (intent?.action == Intent.ACTION_SEARCH) {
            // A missing query extra becomes an empty query, which is still stored as a recent
            // suggestion before the search starts.
            val searchQuery = intent.getStringExtra(SearchManager.QUERY) ?: ""
            GoogleDriveSearchSuggestionsProvider.saveRecentQuery(application, searchQuery)
            // The previous search is ended first, so the new one replaces it on the navigation
            // stack instead of being pushed on top of it.
            viewModel.let { it.clearSearch(listView); it.searchFor(searchQuery, listView) }
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            // Signs out after confirmation; the search is cleared before signOut wipes the stack,
            // so clearSearch still has the stack to pop.
            viewIds.viewClearHistory -> {
                AlertDialogBuilder(this).apply {
                    setMessage(ResourceIds.resIdSignOutMessage)
                    setTitle(ResourceIds.resIdSignOutTitle)
                    setNeutralButton(ResourceIds.resIdSignOut) { _, _ ->
                        viewModel.let {
                            it.clearSearch(listView)
                            it.signOut()
                        }
                    }
                    setPositiveButton(ResourceIds.resIdCancel, null)
                    show()
                }
                return true
            }
            // Each sort choice stores the setting, re-sorts the shown list and checks its own
            // item.
            viewIds.viewSortTitleAsc -> {
                viewModel.setSortOrder("title_asc")
                item.isChecked = true
                return true
            }
            viewIds.viewSortTitleDesc -> {
                viewModel.setSortOrder("title_desc")
                item.isChecked = true
                return true
            }
            viewIds.viewSortNewerFirst -> {
                viewModel.setSortOrder("modify_newer_first")
                item.isChecked = true
                return true
            }
            viewIds.viewSortOlderFirst -> {
                viewModel.setSortOrder("modify_older_first")
                item.isChecked = true
                return true
            }
            else -> return super.onOptionsItemSelected(item)
        }
    }

    /**
     * Renders the mixed list: null is the parent-folder row, a DriveFolder is a folder row, and a
     * DriveFile gets a type-specific icon and tint.
     */
    private inner class ItemAdapter : RecyclerView.Adapter<ItemAdapter.ItemViewHolder>() {

        /**
         * Typed Any? so the null parent-folder row can be stored; the activity's span lookup reads
         * this list as well.
         */
        val items = arrayListOf<Any?>()
        private val magentaTint = ColorStateList.valueOf(Color.MAGENTA)
        private val cyanTint = ColorStateList.valueOf(Color.CYAN)
        /**
         * Colors given as ARGB literals; toInt keeps the bit pattern, so the leading ff stays a
         * fully opaque alpha.
         */
        private val violetTint = ColorStateList.valueOf(0xff7f00ff.toInt())
        private val redTint = ColorStateList.valueOf(Color.RED)
        private val blueTint = ColorStateList.valueOf(Color.BLUE)
        private val greenTint = ColorStateList.valueOf(Color.GREEN)
        private val orangeTint = ColorStateList.valueOf(0xffff7f00.toInt())

        inner class ItemViewHolder(parent: ViewGroup) : RecyclerView.ViewHolder(LayoutInflater.from(parent.context).inflate(layoutIds.layoutItem, parent, false)) {
            val iconView: ImageView = itemView.findViewById(viewIds.viewIcon)
            val titleView: TextView = itemView.findViewById(viewIds.viewTitle)
            val dateView: TextView = itemView.findViewById(viewIds.viewDate)
            val actionView: View = itemView.findViewById(viewIds.viewAction)
            // The tint from the inflated layout, kept so folder rows and unknown files can restore
            // it after the holder was recycled from a colored file row.
            val iconTint: ColorStateList? = ImageViewCompat.getImageTintList(iconView)
            // The item last bound, read by the click listener that onCreateViewHolder installs
            // once per holder.
            var boundItem: Any? = null
        }

        override fun getItemCount() = items.size

        override fun onBindViewHolder(holder: ItemViewHolder, position: Int) {
            holder.boundItem = items[position]
            when (val boundItem = holder.boundItem) {
                null -> {
                    holder.iconView.setImageResource(drawableIds.drawableFolderUp)
                    ImageViewCompat.setImageTintList(holder.iconView, holder.iconTint)
                    holder.titleView.setText(ResourceIds.resIdParentFolder)
                    holder.dateView.visibility = View.GONE
                    holder.actionView.visibility = View.GONE
                }
                is DriveFolder -> {
                    holder.iconView.setImageResource(drawableIds.drawableFolder)
                    ImageViewCompat.setImageTintList(holder.iconView, holder.iconTint)
                    holder.titleView.text = boundItem.name
                    // A modified time of 0 means none is known (root folders, or a timestamp that
                    // failed to parse), so the date line is hidden.
                    holder.dateView.visibility = if (boundItem.modified > 0) View.VISIBLE else View.GONE
                    holder.dateView.text = DateUtils.formatDateTime(this@GoogleDrivePickerActivity, boundItem.modified, 0)
                    holder.actionView.visibility = View.GONE
                }
                is DriveFile -> {
                    holder.iconView.setImageResource(when (boundItem.type) {
                        DriveFile.FileType.IMAGE -> drawableIds.drawableFileImage
                        DriveFile.FileType.TEXT_PLAIN -> drawableIds.drawableFileText
                        DriveFile.FileType.TEXT_HTML -> drawableIds.drawableFileHtml
                        DriveFile.FileType.DOCUMENT_PDF -> drawableIds.drawableFilePdf
                        DriveFile.FileType.DOCUMENT_TEXT -> drawableIds.drawableFileDocument
                        DriveFile.FileType.DOCUMENT_SHEET -> drawableIds.drawableFileSheet
                        DriveFile.FileType.DOCUMENT_PRESENTATION -> drawableIds.drawableFilePresentation
                        else -> drawableIds.drawableFileUnknown
                    })
                    ImageViewCompat.setImageTintList(holder.iconView, when (boundItem.type) {
                        DriveFile.FileType.IMAGE -> magentaTint
                        DriveFile.FileType.TEXT_PLAIN -> cyanTint
                        DriveFile.FileType.TEXT_HTML -> violetTint
                        DriveFile.FileType.DOCUMENT_PDF -> redTint
                        DriveFile.FileType.DOCUMENT_TEXT -> blueTint
                        DriveFile.FileType.DOCUMENT_SHEET -> greenTint
                        DriveFile.FileType.DOCUMENT_PRESENTATION -> orangeTint
                        else -> holder.iconTint
                    })
                    holder.titleView.text = boundItem.name
                    holder.dateView.visibility = if (boundItem.modified > 0) View.VISIBLE else View.GONE
                    holder.dateView.text = DateUtils.formatDateTime(this@GoogleDrivePickerActivity, boundItem.modified, 0)
                    // The action view appears only for files whose type was not recognized.
                    holder.actionView.visibility = if (boundItem.type == DriveFile.FileType.UNKNOWN) View.VISIBLE else View.GONE
                }
            }
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ItemViewHolder {
            return ItemViewHolder(parent).apply {
                // The listener is set once and dispatches on whatever boundItem holds at click
                // time: the parent row goes back, a folder is entered, a file is downloaded.
                itemView.setOnClickListener {
                    when (val boundItem = boundItem) {
                        null -> viewModel.navigateBack(listView)
                        is DriveFolder -> viewModel.enterFolder(boundItem, listView)
                        is DriveFile -> viewModel.downloadFile(boundItem)
                    }
                }
                // Consumes clicks so they do not reach the item view
                actionView.setOnClickListener {
                }
            }
        }
    }

    /**
     * Owns navigation, listing, sign-in and download for the picker. LiveData values are set on
     * the main thread; network work runs on Dispatchers.IO and its results are applied back on the
     * main thread.
     */
    class DrivePickerViewModel(private val app: Application) : AndroidViewModel(app) {

        /**
         * One client for every call here, also reached by DownloadDriveFileIntent through the
         * outer companion helpers.
         */
        internal val httpClient = OkHttpClient.Builder().build()

        private val clientId = app.getString(ResourceIds.resIdClientId)
        /**
         * Sent both when opening the browser and when exchanging the code; its scheme is the one
         * onNewIntent checks for the redirect.
         */
        private val redirectUri = "${app.getString(ResourceIds.resIdRedirectScheme)}:///google_drive"
        /**
         * The start list shown when the current folder is null: one query selects files owned by
         * the user in the root, the other files shared with the user. Their modified time of 0
         * hides the date line.
         */
        private val rootFolders = listOf(
            DriveFolder(app.getString(ResourceIds.resIdMyDrive), 0, "'me' in owners and 'root' in parents"),
            DriveFolder(app.getString(ResourceIds.resIdSharedWithMe), 0, "sharedWithMe")
        )
        private val prefs = AppPreferences.get(app)
        internal fun getRootFolders() = rootFolders
        // The service's address: the setting of that name, else the resource
        private val server = prefs.getString("google_drive_server", null) ?: app.getString(ResourceIds.resIdServer)
        /**
         * Plain download address for stored files; Drive-native documents go through exportUrl
         * instead, as parseItem decides.
         */
        fun downloadUrl(fileId: String) = "$server/drive/v3/files/$fileId?alt=media"
        fun exportUrl(fileId: String, exportMimeType: String) = "$server/drive/v3/files/$fileId/export?mimeType=$exportMimeType"

        /**
         * Id of the latest listing request; a finished load whose id no longer matches is
         * discarded. Null means no load is pending.
         */
        private var requestId: String? = null
        /**
         * Folders to return to, most recent last; a null entry stands for the root list. It starts
         * from the stack saved after the last successful download.
         */
        private val navStack = ArrayDeque<DriveFolder?>(loadSavedStack())
        /**
         * Saved RecyclerView states keyed by the folder that was left; DriveFolder has no equals
         * override, so lookup matches the very instance pushed onto navStack.
         */
        private val scrollStates = mutableMapOf<DriveFolder?, SparseArray<Parcelable>>()
        /**
         * Null means the root list is shown.
         */
        private var currentFolder: DriveFolder? = loadSavedFolder()
        /**
         * Non-null while a search is active; while set, listings are not cached and navigation is
         * not saved after a download.
         */
        var searchQuery: String? = null
            private set
        /**
         * The file of the latest download; a finished download for any other file is ignored.
         */
        private var downloadingFile: DriveFile? = null

        /**
         * Starts in the list state only when both tokens are stored; otherwise the sign-in button
         * is shown.
         */
        val stateLiveData = MutableLiveData(if (refreshToken() != null && accessToken() != null) {
            ViewState.ITEMS
        } else {
            ViewState.SIGN_IN_BUTTON
        })
        val titleLiveData = MutableLiveData<String?>(currentFolder?.name)
        val itemsLiveData = MutableLiveData<List<Any>>(emptyList())
        val intentLiveData = MutableLiveData<Intent?>()

        /**
         * With stored tokens, the saved folder's rows come from the cache, or a new load starts
         * here.
         */
        init {
            if (stateLiveData.value == ViewState.ITEMS) {
                itemsLiveData.value = itemsForFolder(currentFolder)
            }
        }

        private fun refreshToken(): String? = prefs.getString("google_drive_refresh_token", null)
        internal fun accessToken(): String? = prefs.getString("google_drive_access_token", null)
        /**
         * Defaults to title_asc when nothing has been chosen.
         */
        internal fun sortOrder(): String? = prefs.getString("google_drive_picker_sort_by", "title_asc")
        /**
         * Clears tokens, navigation both in memory and saved, scroll states and the cache shared
         * by all instances; dropping requestId makes any listing still in flight discard its
         * result.
         */
        fun signOut() {
            requestId = null
            saveRefreshToken(null)
            saveAccessToken(null)
            navStack.clear()
            scrollStates.clear()
            saveStack(emptyList())
            currentFolder = null
            saveFolder(null)
            folderCache.clear()
            stateLiveData.value = ViewState.SIGN_IN_BUTTON
            titleLiveData.value = null
            itemsLiveData.value = emptyList()
        }
        /**
         * putString with null removes the key, so refreshToken then reads it as absent; the same
         * holds for saveAccessToken.
         */
        internal fun saveRefreshToken(refreshToken: String?) {
            prefs.edit {
                putString("google_drive_refresh_token", refreshToken)
            }
        }
        internal fun saveAccessToken(accessToken: String?) {
            prefs.edit {
                putString("google_drive_access_token", accessToken)
            }
        }

        /**
         * Returns null for no setting, for the text null that saveFolder writes for the root, and
         * for unparsable JSON, which is logged.
         */
        private fun loadSavedFolder(): DriveFolder? {
            try {
                return prefs.getString("google_drive_folder", "")?.takeIf { it.isNotEmpty() && it != "null" }?.let {
                    parseFolder(JSONObject(it))
                }
            } catch (e: Exception) {
                AppLog.error(e)
            }
            return null
        }

        /**
         * A null folder is stored as the JSON null literal, which loadSavedFolder reads back as
         * null.
         */
        private fun saveFolder(folder: DriveFolder?) {
            prefs.edit {
                putString("google_drive_folder", folderToJson(folder)?.toString() ?: JSONObject.NULL.toString())
            }
        }

        /**
         * Each element becomes a folder, or null where it holds JSON null for the root entry; on
         * any parse error the whole stack is dropped and an empty list returned.
         */
        private fun loadSavedStack(): List<DriveFolder?> {
            try {
                val list = arrayListOf<DriveFolder?>()
                prefs.getString("google_drive_stack", "")?.takeIf { it.isNotEmpty() && it != "null" }?.let {
                    JSONArray(it).let {
                        for (x in 0 until it.length()) {
                            list.add(parseFolder(it.opt(x)))
                        }
                    }
                }
                return list
            } catch (e: Exception) {
                AppLog.error(e)
            }
            return emptyList()
        }

        private fun saveStack(stack: List<DriveFolder?>) {
            prefs.edit {
                putString("google_drive_stack", JSONArray().apply {
                    for (item in stack) {
                        put(folderToJson(item) ?: JSONObject.NULL)
                    }
                }.toString())
            }
        }

        /**
         * Null gives the root list itself, unsorted. For a folder, a cached listing is returned
         * sorted; otherwise a load starts and an empty list stands in until the result replaces
         * it.
         */
        private fun itemsForFolder(folder: DriveFolder?): List<Any> {
            return folder?.let {
                folderCache[it.query]?.let { sortForDisplay(it) } ?: run {
                    refreshFolder(it)
                    sortForDisplay(emptyList())
                }
            } ?: rootFolders
        }

        /**
         * Removes the cached listing first, so a retry always goes to the network. The empty list
         * shows under the loading bar until the result arrives; a failed fetch ends as an empty
         * list in the ITEMS state, with no separate error state.
         */
        private fun refreshFolder(folder: DriveFolder) {
            val mRequestId = UUID.randomUUID().toString()
            requestId = mRequestId
            stateLiveData.value = ViewState.ITEMS_LOADING
            folderCache.remove(folder.query)
            itemsLiveData.value = sortForDisplay(emptyList())
            // Runs on viewModelScope's main dispatcher; fetchFiles switches to IO itself, so the
            // LiveData writes below happen on the main thread.
            viewModelScope.launch {
                (try { fetchFiles(folder.query) } catch (e: Exception) { null }).let {
                    // Ignore results of a load that was superseded by a newer one
                    if (mRequestId == requestId) {
                        // Nothing is cached while a search is active, so search results never land
                        // in the shared cache. Failed loads are not cached.
                        if (null == searchQuery && it != null) {
                            folderCache[folder.query] = it
                        }
                        itemsLiveData.value = sortForDisplay(it ?: emptyList())
                        stateLiveData.value = ViewState.ITEMS
                        requestId = null
                    }
                }
            }
        }

        /**
         * Does nothing without an active search. Otherwise the pending search load is dropped, a
         * loading state is reset to ITEMS so navigateBack's list branch applies, and the search
         * pseudo-folder is popped.
         */
        internal fun clearSearch(listView: RecyclerView) {
            if (null != searchQuery) {
                searchQuery = null
                requestId = null
                if (stateLiveData.value == ViewState.ITEMS_LOADING) stateLiveData.value = ViewState.ITEMS
                navigateBack(listView)
            }
        }

        /**
         * Pushes the current folder and its scroll state, then shows the new folder; searchFor
         * also goes through here, so a search is one level on the stack.
         */
        internal fun enterFolder(item: DriveFolder, listView: RecyclerView) {
            navStack.addLast(currentFolder)
            scrollStates[currentFolder] = SparseArray<Parcelable>().also { listView.saveHierarchyState(it) }
            setCurrentFolder(item)
        }

        /**
         * ITEMS is set before the items are computed, because itemsForFolder switches to
         * ITEMS_LOADING when it has to start a load.
         */
        private fun setCurrentFolder(item: DriveFolder?) {
            currentFolder = item
            stateLiveData.value = ViewState.ITEMS
            titleLiveData.value = item?.name
            itemsLiveData.value = itemsForFolder(item)
        }

        /**
         * During the download the title shows the file name; navigateBack puts the folder title
         * back.
         */
        internal fun downloadFile(file: DriveFile) {
            downloadingFile = file
            stateLiveData.value = ViewState.DOWNLOAD_PROCESSING
            titleLiveData.value = file.name
            viewModelScope.launch {
                // The blocking HTTP call and the file write run on the IO dispatcher.
                val intent: Intent? = withContext(Dispatchers.IO) {
                    DownloadDriveFileIntent(this@DrivePickerViewModel, file).download()
                }
                // A result counts only while the user still waits on this file; backing out sets
                // ITEMS, so a late result is dropped.
                if (ViewState.DOWNLOAD_PROCESSING == stateLiveData.value && file == downloadingFile) {
                    if (null != intent) {
                        // Navigation is saved only outside a search, so the next picker opens in
                        // the folder the file came from and a search pseudo-folder is never
                        // stored.
                        if (null == searchQuery) {
                            saveStack(navStack)
                            saveFolder(currentFolder)
                        }
                        intentLiveData.value = intent
                    } else {
                        stateLiveData.value = ViewState.DOWNLOAD_ERROR
                    }
                }
            }
        }

        /**
         * Searches file names, excluding folders. Escaping example: it's becomes it\'s, and a\b
         * becomes a\\b; backslashes are doubled first so that the ones added before quotes are not
         * doubled again.
         */
        internal fun searchFor(query: String, listView: RecyclerView) {
            searchQuery = query
            // Quotes and backslashes must be escaped inside a Drive query string literal
            val escapedQuery = query.replace("\\", "\\\\").replace("'", "\\'")
            enterFolder(DriveFolder("", 0, "mimeType != 'application/vnd.google-apps.folder' and name contains '$escapedQuery'"), listView)
        }

        /**
         * Returns true when it handled the back step: from a download screen it returns to the
         * list, and in ITEMS with a non-empty stack it pops one folder and restores its scroll. In
         * any other case, including ITEMS_LOADING or the root list, it returns false.
         */
        internal fun navigateBack(listView: RecyclerView): Boolean {
            when {
                stateLiveData.value in listOf(ViewState.DOWNLOAD_PROCESSING, ViewState.DOWNLOAD_ERROR) -> {
                    stateLiveData.value = ViewState.ITEMS
                    titleLiveData.value = currentFolder?.name
                    return true
                }
                stateLiveData.value == ViewState.ITEMS && navStack.isNotEmpty() -> {
                    // setCurrentFolder runs first, so the adapter already holds the folder's rows
                    // when the saved scroll state is applied.
                    setCurrentFolder(navStack.removeLast())
                    scrollStates.remove(currentFolder)?.let {
                        listView.restoreHierarchyState(it)
                    }
                    return true
                }
            }
            return false
        }

        /**
         * A fresh auth state is stored under the preference key and sent as the state parameter;
         * the browser opens the authorization page asking for read-only Drive access and redirects
         * to redirectUri.
         */
        internal fun startSignIn(activity: Activity) {
            val state = AppPreferences.newAuthState(prefs, "google_drive_auth_state")
            Uri.parse("$server/o/oauth2/v2/auth?response_type=code").buildUpon()
                .appendQueryParameter("scope", "https://www.googleapis.com/auth/drive.readonly")
                .appendQueryParameter("client_id", clientId)
                .appendQueryParameter("redirect_uri", redirectUri)
                .appendQueryParameter("state", state)
                .build().let {
                    openInBrowser(activity, it)
                }
        }

        /** True once for the state of the started sign-in; a redirect without it is not taken. */
        internal fun consumeAuthState(state: String?): Boolean = AppPreferences.takeAuthState(prefs, "google_drive_auth_state", state)

        /**
         * Exchanges the code for tokens on IO. Both tokens must be present; any failure is logged
         * and the sign-in button comes back.
         */
        internal fun completeSignIn(code: String) {
            stateLiveData.value = ViewState.SIGN_IN_PROCESSING
            viewModelScope.launch(Dispatchers.IO) {
                try {
                    Request.Builder()
                        .url("$server/token")
                        .post(FormBody.Builder()
                            .add("grant_type", "authorization_code")
                            .add("client_id", clientId)
                            .add("redirect_uri", redirectUri)
                            .add("code", code)
                            .build())
                        .build().let {
                            httpClient.newCall(it).execute().also { response ->
                                response.use {
                                    if (!response.isSuccessful) {
                                        throw Exception("Response http ${response.code} :: ${response.message}")
                                    }
                                    response.body?.string()?.let {
                                        JSONObject(it).let { json ->
                                            json.optString("refresh_token").let { refresh_token ->
                                                json.optString("access_token").let { access_token ->
                                                    if (refresh_token.isEmpty() || access_token.isEmpty()) {
                                                        // Both tokens are removed before the JSON goes into
                                                        // the exception message, so the logged text holds
                                                        // neither.
                                                        json.remove("refresh_token")
                                                        json.remove("access_token")
                                                        throw Exception("Response json $json")
                                                    }
                                                    // LiveData values must be set on the main thread, so
                                                    // the results are switched over from the IO
                                                    // dispatcher here.
                                                    // After sign-in the view starts at the root list.
                                                    withContext(Dispatchers.Main) {
                                                        LoadItemsState(this@DrivePickerViewModel, refresh_token, access_token).load()
                                                    }
                                                }
                                            }
                                        }
                                    } ?: let {
                                        throw Exception("Response body is null")
                                    }
                                }
                            }
                        }
                } catch (e: Exception) {
                    AppLog.error(e)
                    withContext(Dispatchers.Main) {
                        ShowSignInState(this@DrivePickerViewModel).show()
                    }
                }
            }
        }

        /**
         * From a download error the same file is downloaded again; in the list state the current
         * folder is reloaded. At the root, or in any other state, nothing happens.
         */
        internal fun retryLoad() {
            if (stateLiveData.value == ViewState.DOWNLOAD_ERROR && downloadingFile != null) {
                downloadFile(downloadingFile!!)
            } else if (stateLiveData.value == ViewState.ITEMS && currentFolder != null) {
                refreshFolder(currentFolder!!)
            }
        }

        private fun sortForDisplay(items: List<Any>): List<Any> {
            return sortItems(items)
        }

        /**
         * Null entries first, then folders, then files, each group sorted by the setting. Example
         * for title_asc: folders b and A with file c give A, b, c, names compared ignoring case.
         * An unknown setting keeps the order as received.
         */
        private fun sortItems(items: List<Any>): List<Any> {
            val stringComparator = String.CASE_INSENSITIVE_ORDER
            return when (sortOrder()) {
                "title_asc" -> items.filter { it == null } + items.filterIsInstance<DriveFolder>().sortedWith(SortFoldersTitleAsc(stringComparator)) + items.filterIsInstance<DriveFile>().sortedWith(SortFilesTitleAsc(stringComparator))
                "title_desc" -> items.filter { it == null } + items.filterIsInstance<DriveFolder>().sortedWith(SortFoldersTitleDesc(stringComparator)) + items.filterIsInstance<DriveFile>().sortedWith(SortFilesTitleDesc(stringComparator))
                "modify_newer_first" -> items.filter { it == null } + items.filterIsInstance<DriveFolder>().sortedWith(DescendingDriveFolderComparator()) + items.filterIsInstance<DriveFile>().sortedWith(DescendingDriveFileComparator())
                "modify_older_first" -> items.filter { it == null } + items.filterIsInstance<DriveFolder>().sortedWith(AscendingDriveFolderComparator()) + items.filterIsInstance<DriveFile>().sortedWith(AscendingDriveFileComparator())
                else -> items
            }
        }
        /**
         * The root list keeps its fixed order; it is recognized by equality with rootFolders,
         * which itemsForFolder returns for the root. An empty list needs no sorting.
         */
        internal fun setSortOrder(sortOrder: String) {
            prefs.edit {
                putString("google_drive_picker_sort_by", sortOrder)
            }
            itemsLiveData.value?.takeIf { it.isNotEmpty() && it != rootFolders }?.let {
                itemsLiveData.value = sortItems(it)
            }
        }

        /**
         * Blocking call, made from the IO contexts of fetchFiles and the download. Exchanges the
         * stored refresh token for a new access token and stores it; on any failure it logs and
         * returns false. An absent refresh token is sent as an empty value.
         */
        internal fun refreshAccessToken(): Boolean {
            try {
                Request.Builder()
                    .url("$server/token")
                    .post(FormBody.Builder()
                        .add("grant_type", "refresh_token")
                        .add("client_id", clientId)
                        .add("refresh_token", refreshToken() ?: "")
                        .build())
                    .build().let {
                        httpClient.newCall(it).execute()
                    }.let {
                        it.use {
                            if (!it.isSuccessful) {
                                throw Exception("Response http ${it.code} :: ${it.message}")
                            }
                            it.body?.string()?.let {
                                JSONObject(it).let {
                                    it.optString("access_token").let { access_token ->
                                        if (access_token.isEmpty()) {
                                            throw Exception("Response json $it")
                                        }
                                        saveAccessToken(access_token)
                                    }
                                }
                            } ?: let {
                                throw Exception("Response body is null")
                            }
                        }
                    }
            } catch (e: Exception) {
                AppLog.error(e)
                return false
            }
            return true
        }

        /**
         * Pages are read until nextPageToken is missing, because optString then returns "". Errors
         * are logged and thrown.
         */
        private suspend fun fetchFiles(query: String): List<Any> = withContext(Dispatchers.IO) {
            val items = arrayListOf<Any>()
            try {
                var nextPageToken: String? = null
                // nextPageToken starts as null, which differs from the empty string, so the first
                // page is always requested.
                while (nextPageToken != "") {
                    Request.Builder()
                        .url("$server/drive/v3/files?trashed=false&pageSize=1000&fields=nextPageToken,files(id,name,mimeType,modifiedTime)".toHttpUrl()
                            .newBuilder()
                            .addQueryParameter("pageToken", nextPageToken)
                            .addQueryParameter("q", query).build())
                        .header("Authorization", "Bearer ${accessToken()}")
                        .get()
                        .build().let {
                            httpClient.newCall(it).execute()
                        }.let { response ->
                            response.use {
                                // A 401 means the access token has expired. The token is refreshed
                                // and the same page is requested again, because nextPageToken is
                                // left unchanged. If the refresh fails, the load fails.
                                if (response.code == 401 || response.message.contains("token expired", true)) {
                                    if (!refreshAccessToken()) {
                                        throw Exception("Token refresh failed")
                                    }
                                } else {
                                    if (!response.isSuccessful) {
                                        throw Exception("Response http ${response.code} :: ${response.message}")
                                    }
                                    response.body?.string()?.let {
                                        JSONObject(it).let { json ->
                                            json.optJSONArray("files")?.let { files ->
                                                for (x in 0 until files.length()) {
                                                    // Entries that are not JSON objects are skipped.
                                                    files.optJSONObject(x)?.let { item ->
                                                        items.add(parseItem(item))
                                                    }
                                                }
                                            }
                                            nextPageToken = json.optString("nextPageToken")
                                        }
                                    } ?: let {
                                        throw Exception("Response body is null")
                                    }
                                }
                            }
                        }
                }
            } catch (e: Exception) {
                // Rethrown after logging so refreshFolder treats the whole load as failed and
                // pages already read are neither shown nor cached.
                AppLog.error(e)
                throw e
            }
            items
        }

        /**
         * Maps one Drive entry: a folder becomes a DriveFolder whose query lists its children;
         * Drive-native drawings, documents, sheets and presentations are exported as JPEG or
         * Office formats; other types are classified by the PrintHandSettings checks, the first
         * match winning; anything else is an UNKNOWN file with an empty URL.
         */
        private fun parseItem(item: JSONObject): Any {
            val id = item.optString("id")
            val name = item.optString("name")
            val modified = parseDateString(item.optString("modifiedTime"))
            val mimeType = item.optString("mimeType")
            return when (mimeType) {
                "application/vnd.google-apps.folder" -> DriveFolder(name, modified, "'$id' in parents")
                "application/vnd.google-apps.drawing" -> DriveFile(name, modified, DriveFile.FileType.IMAGE, exportUrl(id, "image/jpeg"))
                "application/vnd.google-apps.document" -> DriveFile(name, modified, DriveFile.FileType.DOCUMENT_TEXT, exportUrl(id, "application/vnd.openxmlformats-officedocument.wordprocessingml.document"))
                "application/vnd.google-apps.spreadsheet" -> DriveFile(name, modified, DriveFile.FileType.DOCUMENT_SHEET, exportUrl(id, "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet"))
                "application/vnd.google-apps.presentation" -> DriveFile(name, modified, DriveFile.FileType.DOCUMENT_PRESENTATION, exportUrl(id, "application/vnd.openxmlformats-officedocument.presentationml.presentation"))
                else -> when {
                    PrintHandSettings.companion.isImageMimeType(mimeType) -> DriveFile(name, modified, DriveFile.FileType.IMAGE, downloadUrl(id))
                    PrintHandSettings.companion.isPlainTextMimeType(mimeType) -> DriveFile(name, modified, DriveFile.FileType.TEXT_PLAIN, downloadUrl(id))
                    PrintHandSettings.companion.isHtmlMimeType(mimeType) -> DriveFile(name, modified, DriveFile.FileType.TEXT_HTML, downloadUrl(id))
                    PrintHandSettings.companion.isPdfMimeType(mimeType) -> DriveFile(name, modified, DriveFile.FileType.DOCUMENT_PDF, downloadUrl(id))
                    PrintHandSettings.companion.isWordMimeType(mimeType) -> DriveFile(name, modified, DriveFile.FileType.DOCUMENT_TEXT, downloadUrl(id))
                    PrintHandSettings.companion.isExcelMimeType(mimeType) -> DriveFile(name, modified, DriveFile.FileType.DOCUMENT_SHEET, downloadUrl(id))
                    PrintHandSettings.companion.isPowerPointMimeType(mimeType) -> DriveFile(name, modified, DriveFile.FileType.DOCUMENT_PRESENTATION, downloadUrl(id))
                    else -> DriveFile(name, modified, DriveFile.FileType.UNKNOWN, "")
                }
            }
        }

        companion object {
            // Shared by all view model instances, keyed by folder query
            private val folderCache = mutableMapOf<String, List<Any>>()

            /**
             * Returns 0 when the value does not match the pattern, an empty string included. The
             * format is shared across coroutines, so parsing is synchronized, since
             * SimpleDateFormat is not thread-safe.
             */
            private fun parseDateString(value: String): Long = try {
                synchronized(dateFormat) { dateFormat.parse(value) }?.time ?: 0
            } catch (e: Exception) {
                AppLog.error(e)
                0
            }

            /**
             * Anything but a JSONObject, such as JSONObject.NULL, yields null, the root entry.
             */
            fun parseFolder(value: Any?) = (value as? JSONObject)?.let {
                DriveFolder(it.optString("name"), it.optLong("date"), it.optString("query"))
            }
            /**
             * The keys written here must match those parseFolder reads; the modified time is
             * stored under date.
             */
            fun folderToJson(item: DriveFolder?) = item?.let {
                JSONObject().apply {
                    put("name", it.name)
                    put("date", it.modified)
                    put("query", it.query)
                }
            }

            /**
             * Parses UTC timestamps with millisecond precision and a literal Z.
             */
            private val dateFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }
        }

        /**
         * Oldest modification first; used for modify_older_first.
         */
        private class AscendingDriveFolderComparator : Comparator<DriveFolder> {
            override fun compare(o1: DriveFolder, o2: DriveFolder) = o1.modified.compareTo(o2.modified)
        }

        private class AscendingDriveFileComparator : Comparator<DriveFile> {
            override fun compare(o1: DriveFile, o2: DriveFile) = o1.modified.compareTo(o2.modified)
        }

        /**
         * Newest first by swapping the operands; used for modify_newer_first.
         */
        private class DescendingDriveFolderComparator : Comparator<DriveFolder> {
            override fun compare(o1: DriveFolder, o2: DriveFolder) = o2.modified.compareTo(o1.modified)
        }

        private class DescendingDriveFileComparator : Comparator<DriveFile> {
            override fun compare(o1: DriveFile, o2: DriveFile) = o2.modified.compareTo(o1.modified)
        }

        /**
         * Name order from the comparator passed in, case-insensitive as sortItems supplies it; the
         * Desc variants swap the operands.
         */
        private class SortFoldersTitleAsc(private val comparator: Comparator<String>) : Comparator<DriveFolder> {
            override fun compare(lhs: DriveFolder, rhs: DriveFolder): Int {
                return comparator.compare(lhs.name, rhs.name)
            }
        }

        private class SortFilesTitleAsc(private val comparator: Comparator<String>) : Comparator<DriveFile> {
            override fun compare(lhs: DriveFile, rhs: DriveFile): Int {
                return comparator.compare(lhs.name, rhs.name)
            }
        }

        private class SortFoldersTitleDesc(private val comparator: Comparator<String>) : Comparator<DriveFolder> {
            override fun compare(lhs: DriveFolder, rhs: DriveFolder): Int {
                return comparator.compare(rhs.name, lhs.name)
            }
        }

        private class SortFilesTitleDesc(private val comparator: Comparator<String>) : Comparator<DriveFile> {
            override fun compare(lhs: DriveFile, rhs: DriveFile): Int {
                return comparator.compare(rhs.name, lhs.name)
            }
        }
    }

    /**
     * Launches the picker with no input and yields a FileSelection only when the returned intent
     * has both a data Uri and a MIME type; the result code is not checked, and a result without an
     * intent gives null.
     */
    class IntentBuilder : ActivityResultContract<Void?, IntentBuilder.FileSelection?>() {

        override fun createIntent(context: Context, input: Void?): Intent {
            return Intent(context, GoogleDrivePickerActivity::class.java)
        }

        public override fun parseResult(resultCode: Int, intent: Intent?): FileSelection? {
            return intent?.let {
                it.data?.let { uri ->
                    it.type?.let { mimeType ->
                        FileSelection(uri, mimeType)
                    }
                }
            }
        }

        class FileSelection(val uri: Uri, val mimeType: String)
    }

    /**
     * Both onCreate and saveRecentQuery derive the default query from the same resource, so
     * queries are saved under the value the provider was set up with.
     */
    class GoogleDriveSearchSuggestionsProvider : BaseProvider() {

        override fun onCreate(): Boolean {
            setDefaultQuery(getDefaultQuery(context))
            return super.onCreate()
        }

        companion object {
            fun getDefaultQuery(context: Context?): String {
                // A null context gives the empty string.
                return context?.getString(ResourceIds.resIdSearchAuthority) ?: ""
            }

            fun saveRecentQuery(context: Context, query: String) {
                BaseProvider.saveQuery(context, getDefaultQuery(context), query)
            }
        }
    }

    /**
     * query is the Drive search expression that lists this folder's content; modified is epoch
     * milliseconds, 0 when unknown. Without an equals override, folders compare by identity.
     */
    class DriveFolder(val name: String, val modified: Long, val query: String)
    /**
     * url is the download or export address built by parseItem, empty for UNKNOWN files.
     */
    class DriveFile(val name: String, val modified: Long, val type: FileType, val url: String) {
        enum class FileType {
            UNKNOWN, IMAGE, TEXT_PLAIN, TEXT_HTML, DOCUMENT_PDF, DOCUMENT_TEXT, DOCUMENT_SHEET, DOCUMENT_PRESENTATION
        }
    }

    /**
     * Each state shows one pane: sign-in button, sign-in progress, the list, the list with a
     * loading bar, download progress, or the download error banner.
     */
    enum class ViewState {
        SIGN_IN_BUTTON, SIGN_IN_PROCESSING, ITEMS, ITEMS_LOADING, DOWNLOAD_PROCESSING, DOWNLOAD_ERROR
    }

    /**
     * Applied on the main thread after a successful code exchange: stores both tokens, then shows
     * the root list.
     */
    class LoadItemsState(
        private val viewModel: DrivePickerViewModel,
        private val refreshToken: String,
        private val accessToken: String
    ) {

        fun load() {
            viewModel.saveRefreshToken(refreshToken)
            viewModel.saveAccessToken(accessToken)

            viewModel.stateLiveData.value = ViewState.ITEMS
            viewModel.itemsLiveData.value = viewModel.getRootFolders()
        }
    }

    /**
     * Returns the screen to the sign-in button after a failed code exchange.
     */
    class ShowSignInState(private val viewModel: DrivePickerViewModel) {

        fun show() {
            viewModel.stateLiveData.value = ViewState.SIGN_IN_BUTTON
        }
    }

    /**
     * Oldest first through compareValues, the same order as the view model's private comparator of
     * that name; the Descending classes below swap the arguments.
     */
    class AscendingDriveFolderComparator : Comparator<DriveFolder> {

        override fun compare(first: DriveFolder, second: DriveFolder): Int {
            return compareValues(first.modified, second.modified)
        }
    }

    class AscendingDriveFileComparator : Comparator<DriveFile> {

        override fun compare(first: DriveFile, second: DriveFile): Int {
            return compareValues(first.modified, second.modified)
        }
    }

    class DescendingDriveFolderComparator : Comparator<DriveFolder> {

        override fun compare(first: DriveFolder, second: DriveFolder): Int {
            return compareValues(second.modified, first.modified)
        }
    }

    class DescendingDriveFileComparator : Comparator<DriveFile> {

        override fun compare(first: DriveFile, second: DriveFile): Int {
            return compareValues(second.modified, first.modified)
        }
    }

    /**
     * Downloads one DriveFile into the app's external cache and builds the result intent for it;
     * the HTTP client and tokens come from the view model through the outer companion.
     */
    class DownloadDriveFileIntent(
        private val viewModel: DrivePickerViewModel,
        private val driveFile: DriveFile
    ) {

        /**
         * Any failure is printed and yields null. On success the intent carries the cached file's
         * Uri and a "type/subtype" MIME string. An expired access token is refreshed once and the
         * file asked for again.
         */
        suspend fun download(retried: Boolean = false): Intent? {
            return try {
                // The retried flag limits token refreshing to one attempt; if the refresh fails,
                // the 401 falls through to the isSuccessful check and throws.
                httpClientOf(viewModel).newCall(
                    Request.Builder()
                        .get()
                        .url(driveFile.url)
                        .header("Authorization", "Bearer ${accessTokenOf(viewModel)}")
                        .build()
                ).execute().use { response ->
                    if (!retried && (response.code == 401 || response.message.contains("token expired", true))
                        && refreshAccessTokenOf(viewModel)) return download(true)
                    if (!response.isSuccessful) throw Exception("Response http ${response.code} :: ${response.message}")
                    val body = response.body ?: throw Exception("Response body is null")

                    val intent = Intent()

                    val cacheDir = viewModel.getApplication<Application>().externalCacheDir
                    // externalCacheDir may be null when external storage is unavailable. The file
                    // is named after the Drive entry, so an earlier download of the same name is
                    // overwritten.
                    val cacheFile = java.io.File(cacheDir, driveFile.name)
                    // A name such as ../x resolves outside the cache directory and is refused
                    // before anything is written.
                    if (!isInsideDirectory(cacheDir, cacheFile)) throw Exception("Invalid file name ${driveFile.name}")
                    val cacheUri = Uri.fromFile(cacheFile)

                    cacheFile.outputStream().use { outputStream ->
                        body.byteStream().copyTo(outputStream)
                    }

                    // The MIME type comes from the response header; without one, the download
                    // counts as failed.
                    intent.setDataAndType(
                        cacheUri, body.contentType()?.run { "$type/$subtype" }
                            ?: throw Exception("Response content type is null ")
                    )
                }
            } catch (e: Exception) {
                // Printed to standard error; the null result turns into DOWNLOAD_ERROR in
                // downloadFile.
                e.printStackTrace()
                null
            }
        }

        /**
         * Compares canonical paths, so .. segments and symbolic links are resolved first. The file
         * must lie strictly below the directory: an empty name resolves to the directory itself
         * and is refused. A null directory is measured against File(""), the working directory,
         * which is where File(null, name) resolves.
         */
        private fun isInsideDirectory(directory: java.io.File?, file: java.io.File): Boolean {
            val basePath = (directory ?: java.io.File("")).canonicalFile.toPath()
            val filePath = file.canonicalFile.toPath()
            return filePath != basePath && filePath.startsWith(basePath)
        }
    }

    /**
     * Ends editing once the text has at least three characters: the shared flag is cleared, then
     * focus is removed. Example: ab is consumed with nothing else done, abc clears the flag and
     * focus.
     */
    class QueryTextListener(
        private val flag: Ref.BooleanRef,
        private val searchView: SearchView
    ) : SearchView.OnQueryTextListener {

        override fun onQueryTextSubmit(query: String?) = false

        override fun onQueryTextChange(newText: String?): Boolean {
            // Queries shorter than three characters are consumed without searching
            if (newText == null || newText.length < 3) return true
            flag.element = false
            searchView.clearFocus()
            return false
        }
    }

    /**
     * On a suggestion click the cursor row's text is put into the field without submitting, the
     * flag is cleared and focus removed; returning false still lets SearchView handle the click
     * itself. A position the cursor cannot reach changes nothing.
     */
    class SuggestionClickListener(
        private val searchView: SearchView, private val flag: Ref.BooleanRef
    ) : SearchView.OnSuggestionListener {

        override fun onSuggestionSelect(position: Int) = false

        override fun onSuggestionClick(position: Int): Boolean {
            searchView.suggestionsAdapter.cursor?.run {
                if (moveToPosition(position)) {
                    searchView.suggestionsAdapter.convertToString(this)?.let {
                        searchView.setQuery(it, false)
                        flag.element = false
                        searchView.clearFocus()
                    }
                }
            }
            return false
        }
    }

    /**
     * Lets the nested DownloadDriveFileIntent reach the view model's internal client and token
     * functions.
     */
    private companion object {
        fun httpClientOf(viewModel: DrivePickerViewModel) = viewModel.httpClient
        fun accessTokenOf(viewModel: DrivePickerViewModel) = viewModel.accessToken()
        fun refreshAccessTokenOf(viewModel: DrivePickerViewModel) = viewModel.refreshAccessToken()
    }

    // Wraps a function as an Observer; equal to any other adapter around the same function
    class FunctionObserverAdapter(private val function: (Any?) -> Unit) : Observer<Any?>,
        FunctionAdapter {

        /**
         * Exposes the wrapped function so equals can compare adapters by it.
         */
        override fun getFunctionDelegate(): Function<*> = function

        override fun onChanged(value: Any?) = function(value)

        override fun equals(other: Any?) = when {
            other is Observer<*> && other is FunctionAdapter ->
                functionDelegate == other.functionDelegate

            else -> false
        }

        /**
         * Uses the same delegate as equals, so adapters that are equal also share a hash code.
         */
        override fun hashCode() = functionDelegate.hashCode()
    }
}
