/*
 * Lets the user sign in to a remote file service through an OAuth authorization-code flow with
 * PKCE, browse and search its folders in a grid, and pick a file, which is downloaded and returned
 * to the caller as an Intent. The activity only renders and forwards input. DropboxViewModel owns
 * the state and publishes it through four LiveData values (view state, title, items, finished
 * download), which onCreate observes. Row clicks, back presses, swipe refresh, search, sort and
 * logout call into the view model, which keeps a stack of visited folders with their scroll
 * states. Listings are cached per folder id in a process-wide map, while tokens, the folder stack,
 * the current folder and the sort order are kept in shared preferences.
 */
package com.torrofen.printhand

import android.app.Activity
import android.app.Application
import android.app.SearchManager
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.SharedPreferences
import android.content.res.ColorStateList
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.os.Parcelable
import android.text.format.DateUtils
import android.util.Base64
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
import androidx.core.view.MenuCompat
import androidx.core.widget.ImageViewCompat
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.torrofen.printhand.DropboxPickerActivity.ItemFile.FileType
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlin.jvm.internal.Ref
import app.diagnostics.AppLog
import okhttp3.FormBody
import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.ResponseBody
import org.json.JSONArray
import org.json.JSONObject
import app.menu.AlertDialogBuilder
import ui.ResourceIds
import ui.drawableIds
import ui.layoutIds
import ui.menuIds
import ui.viewIds
import app.diagnostics.AppPreferences
import app.diagnostics.BrowserLauncherKt.openInBrowser
import com.torrofen.printhand.downloadFile as downloadFileOf
import java.security.MessageDigest
import java.security.SecureRandom
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone
import java.util.UUID

/**
 * Finishes with the Intent produced by the view model's download; PickFileContract below turns
 * that Intent back into a URI and MIME type for the caller.
 */
public class DropboxPickerActivity : BaseActivity() {
    /**
     * Launches this activity with no input and reads back the picked file.
     */
    public class PickFileContract : ActivityResultContract<Void?, PickFileContract.PickResult?>() {
        public class PickResult(val uri: Uri, val mimeType: String)

        public override fun createIntent(context: Context, input: Void?): Intent =
            Intent(context, DropboxPickerActivity::class.java)

        /**
         * Returns null unless the returned intent carries both a data URI and a MIME type. The
         * result code is not consulted, so a null intent, such as one from a cancelled pick, is
         * the case that yields no result.
         */
        public override fun parseResult(resultCode: Int, intent: Intent?): PickResult? {
            var result: PickResult? = null
            if (intent != null) {
                val uri: Uri? = intent.data
                if (uri != null) {
                    val mimeType: String? = intent.type
                    if (mimeType != null) result = PickResult(uri, mimeType)
                }
            }
            return result
        }
    }

    override fun shouldPopBackStack(): Boolean = true

    override fun shouldCenterContent(): Boolean = false

    /**
     * All view lookups here are lazy, so none of these properties may be read before
     * setContentView runs in onCreate.
     */
    private val refreshLayout: SwipeRefreshLayout by lazy {
        this.findViewById<SwipeRefreshLayout>(viewIds.refreshLayout)
    }

    private val listView: RecyclerView by lazy {
        this.findViewById<RecyclerView>(viewIds.listView)
    }

    private val loginButtonView: View by lazy { this.findViewById<View>(viewIds.loginButton) }

    private val progressView: View by lazy { this.findViewById<View>(viewIds.progressView) }

    private val progressLinearView: View by lazy { this.findViewById<View>(viewIds.progressLinearView) }

    private val downloadProgressView: ViewGroup by lazy {
        this.findViewById<ViewGroup>(viewIds.downloadProgressView)
    }

    private val downloadFailedView: ViewGroup by lazy {
        this.findViewById<ViewGroup>(viewIds.downloadFailedView)
    }

    // Swallows clicks so the list beneath stays untouchable while the search field is focused.
    private val contentLocker: View by lazy {
        this.findViewById<View>(viewIds.contentLocker).also { viewObj ->
            viewObj.setOnClickListener { view -> this.onContentLockerClick(view) }
        }
    }

    /**
     * Created eagerly with an empty list; applyFolderItems replaces its contents every time the
     * view model publishes items.
     */
    private val adapter: ItemAdapter = ItemAdapter()

    /**
     * Obtained through ViewModelProvider, so the view model outlives a recreated activity, and
     * with it any active search, pending download and in-flight load.
     */
    private val viewModel: DropboxViewModel by lazy { ViewModelProvider(this)[DropboxViewModel::class.java] }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        this.setContentView(layoutIds.dropboxPicker)
        this.setupToolbar(
            this.findViewById<Toolbar>(viewIds.toolbar)
        )
        BaseActivity.applyInsetMargins(this.findViewById<View>(viewIds.contentRoot))

        val viewObj: View = this.loginButtonView
        // Opens the authorization page in a browser. The redirect comes back through onNewIntent
        // with the code.
        viewObj.setOnClickListener { view -> this.viewModel.startLogin(this@DropboxPickerActivity) }

        val swipeRefreshLayout: SwipeRefreshLayout = this.refreshLayout
        swipeRefreshLayout.setOnRefreshListener {
            // The swipe spinner is cleared at once. Loading progress is shown instead by
            // progressLinearView, which applyViewState shows while the state is ITEMS_LOADING.
            swipeRefreshLayout.isRefreshing = false
            this.viewModel.retry()
        }

        BaseActivity.applyBottomInsetPadding(this.listView)
        val layoutManager: GridLayoutManager = GridLayoutManager(this, this.gridSpanCount)
        // A null entry, bound as the parent-folder row, spans the whole row; folders and files
        // take one cell each. For example, with 3 spans, a list [null, A, B] puts null alone on
        // the first row and A and B on the second.
        layoutManager.spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
            public override fun getSpanSize(position: Int): Int =
                if (this@DropboxPickerActivity.adapter.items[position] == null) layoutManager.spanCount
                else 1
        }
        this.listView.layoutManager = layoutManager
        this.applyListPadding(this.listView)
        this.listView.adapter = this.adapter

        BaseActivity.applyBottomInsetPadding(this.downloadProgressView)
        BaseActivity.applyBottomInsetPadding(this.downloadFailedView)

        // The failure banner's retry button goes to retry(), which in DOWNLOAD_ERROR starts the
        // pending file's download again.
        StatusBanner.showMessage(
            this.downloadFailedView,
            BannerHelper.BannerKind.ERROR,
            ResourceIds.downloadFailedTitle,
            ResourceIds.downloadFailedMessage,
            ResourceIds.retry
        ) { this.viewModel.retry() }

        // Back first goes to the view model, which may leave a download screen or pop a folder.
        // Only when it returns false does the activity run its own back handling.
        this.onBackPressedDispatcher.addCallback(object : OnBackPressedCallback(true) {
            public override fun handleOnBackPressed() {
                if (!this@DropboxPickerActivity.viewModel.navigateBack(this@DropboxPickerActivity.listView)) {
                    this@DropboxPickerActivity.run { handleBackPressedCallback() }
                }
            }
        })

        // On recreation the view model keeps an active search. Leaving it here makes the list show
        // the folder beneath it instead of search results whose query the rebuilt search field no
        // longer holds.
        if (savedInstanceState != null) {
            this.viewModel.exitSearch(this.listView)
        }

        // Each observer maps one LiveData to one part of the screen. LiveData delivers the current
        // value on subscription, so a recreated activity redraws from the view model's existing
        // state.
        this.viewModel.viewStateLive.observe(this) { viewState ->
            this@DropboxPickerActivity.applyViewState(viewState)
        }
        this.viewModel.folderNameLive.observe(this) { title ->
            this@DropboxPickerActivity.applyTitle(title)
        }
        this.viewModel.itemsLive.observe(this) { items ->
            this@DropboxPickerActivity.applyFolderItems(items)
        }
        // Only a non-null Intent finishes the activity; see finishWithResult.
        this.viewModel.fileLive.observe(this) { result ->
            this@DropboxPickerActivity.finishWithResult(result)
        }
    }

    /**
     * Wires the search action view and checks the menu item that matches the stored sort order.
     */
    public override fun onCreateOptionsMenu(menu: Menu): Boolean {
        MenuCompat.setGroupDividerEnabled(menu, true)
        this.menuInflater.inflate(menuIds.dropboxPicker, menu)

        val searchItem: MenuItem? = menu.findItem(viewIds.menuSearch)
        if (searchItem != null) {
            val searchView: SearchView = searchItem.actionView as SearchView
            // A mutable flag shared by the suggestion, query-text and focus listeners below, so
            // each of them can see what the others did. It starts true.
            val flag: Ref.BooleanRef = Ref.BooleanRef()
            flag.element = true

            searchView.setQueryRefinementEnabled(true)
            // Attaches this activity's searchable configuration, so submitted queries return as a
            // SEARCH intent in onNewIntent. The SearchManager lookup may yield null, in which case
            // null info is passed.
            val searchManager: SearchManager? =
                ContextCompat.getSystemService<SearchManager>(
                    this,
                    SearchManager::class.java
                )
            searchView.setSearchableInfo(
                searchManager?.getSearchableInfo(this.componentName)
            )
            searchView.setOnSuggestionListener(SuggestionClickListener(searchView, flag))
            searchView.setOnQueryTextListener(QueryTextListener(flag, searchView))
            searchView.setOnQueryTextFocusChangeListener(
                SearchFocusChangeListener(flag, searchItem, searchView)
            )

            // Collapsing the search action leaves search mode and pops back to the folder that was
            // open before it. Expansion is always allowed.
            searchItem.setOnActionExpandListener(
                object : MenuItem.OnActionExpandListener {
                    public override fun onMenuItemActionCollapse(item: MenuItem): Boolean {
                        this@DropboxPickerActivity.viewModel.exitSearch(this@DropboxPickerActivity.listView)
                        return true
                    }

                    public override fun onMenuItemActionExpand(item: MenuItem): Boolean = true
                }
            )
        }

        // An unrecognised stored value maps to -1, for which findItem finds nothing, so no sort
        // item is checked.
        val sortOrderItemId: Int = when (this.viewModel.sortOrder) {
            "title_asc" -> viewIds.menuSortTitleAsc
            "title_desc" -> viewIds.menuSortTitleDesc
            "modify_newer_first" -> viewIds.menuSortNewer
            "modify_older_first" -> viewIds.menuSortOlder
            else -> -1
        }
        menu.findItem(sortOrderItemId)?.setChecked(true)
        // This observer holds on to this menu and hides or shows all of its items as the state
        // changes.
        this.viewModel.viewStateLive.observe(this) { viewState ->
            this@DropboxPickerActivity.updateMenuVisibility(menu, viewState)
        }
        return super.onCreateOptionsMenu(menu)
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)

        // A VIEW intent whose scheme matches the redirect scheme is the return from the browser
        // sign-in, and its "code" query parameter is exchanged for tokens. Any other scheme, or a
        // missing code, is ignored.
        if (intent?.action == "android.intent.action.VIEW") {
            val data: Uri? = intent.data
            if (data?.scheme == this.getString(ResourceIds.dropboxRedirectScheme)) {
                val uri: Uri? = intent.data
                if (uri != null) {
                    val code: String? = uri.getQueryParameter("code")
                    if (code != null) this.viewModel.handleAuthCode(code)
                }
            }
        }

        // A submitted search is stored for suggestions and then opened as a pseudo-folder of
        // results.
        if (intent?.action == "android.intent.action.SEARCH") {
            val query: String = intent.getStringExtra("query") ?: ""
            DropboxSearchSuggestionsProvider.saveQuery(this.application, query)
            // Any search already open is closed first, so a new query replaces the old result page
            // rather than being pushed on top of it.
            this.viewModel.exitSearch(this.listView)
            this.viewModel.search(query, this.listView)
        }
    }

    /**
     * Each sort item stores its order through the sortOrder setter, which also re-sorts the list
     * on screen, and checks itself. Logout asks for confirmation first, and any other item goes to
     * the base class.
     */
    public override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val itemId: Int = item.itemId
        if (itemId != viewIds.menuLogout) {
            if (itemId != viewIds.menuSortOlder) {
                if (itemId == viewIds.menuSortNewer) {
                    this.viewModel.sortOrder = "modify_newer_first"
                    item.setChecked(true)
                    return true
                } else if (itemId != viewIds.menuSortTitleDesc) {
                    if (itemId != viewIds.menuSortTitleAsc) {
                        return super.onOptionsItemSelected(item)
                    } else {
                        this.viewModel.sortOrder = "title_asc"
                        item.setChecked(true)
                        return true
                    }
                } else {
                    this.viewModel.sortOrder = "title_desc"
                    item.setChecked(true)
                    return true
                }
            } else {
                this.viewModel.sortOrder = "modify_older_first"
                item.setChecked(true)
                return true
            }
        }

        // The neutral button performs the logout and the positive button only dismisses the
        // dialog.
        AlertDialogBuilder(this)
            .setTitle(ResourceIds.logoutTitle)
            .setMessage(ResourceIds.logoutMessage)
            .setNeutralButton(ResourceIds.logout) { dialog, which -> this.onLogoutConfirmed(dialog, which) }
            .setPositiveButton(ResourceIds.cancel, null as DialogInterface.OnClickListener?)
            .show()
        return true
    }

    /**
     * Runs on every focus change of the search field. While focused, the content locker covers the
     * list.
     */
    private fun onSearchFocusChanged(
        flag: Ref.BooleanRef,
        searchItem: MenuItem,
        searchView: SearchView,
        hasFocus: Boolean,
    ) {
        this.contentLocker.setVisibility(if (hasFocus) View.VISIBLE else View.GONE)
        // A false flag is consumed here, reset to true, and nothing else happens. With the flag
        // true, losing or gaining focus either collapses an empty search (no query in the view
        // model) or puts the active query back into the field.
        if (!flag.element) {
            flag.element = true
        } else if (this.viewModel.searchQuery == null) {
            searchItem.collapseActionView()
        } else {
            searchView.setQuery(this.viewModel.searchQuery, false)
        }
    }

    /**
     * exitSearch runs first because logout() does not clear searchQuery. Without it the view model
     * would stay in search mode after signing out.
     */
    private fun onLogoutConfirmed(dialog: DialogInterface?, which: Int) {
        this.viewModel.exitSearch(this.listView)
        this.viewModel.logout()
    }

    /**
     * Forwards focus changes, together with the shared flag, menu item and view, to
     * onSearchFocusChanged.
     */
    private inner class SearchFocusChangeListener(
        private val flag: Ref.BooleanRef,
        private val searchItem: MenuItem,
        private val searchView: SearchView,
    ) : View.OnFocusChangeListener {
        override fun onFocusChange(view: View?, hasFocus: Boolean) {
            this@DropboxPickerActivity.onSearchFocusChanged(this.flag, this.searchItem, this.searchView, hasFocus)
        }
    }

    /**
     * All menu items, including search, sort and logout, are visible only while a folder listing
     * is shown (ITEMS or ITEMS_LOADING) and hidden on the sign-in and download screens.
     */
    private fun updateMenuVisibility(menu: Menu, viewState: ViewState?) {
        for (index in 0..<menu.size()) {
            menu.getItem(index).setVisible(
                viewState == ViewState.ITEMS || viewState == ViewState.ITEMS_LOADING
            )
        }
    }

    /**
     * Exposed to the JVM as finishWithDownload.
     */
    @JvmName("finishWithDownload")
    private fun finishWithResult(result: Intent?) {
        // A null value is ignored, so the activity stays open until a download actually produces
        // an Intent.
        if (result != null) {
            this.setResult(-1, result)
            this.finish()
        }
    }

    /**
     * Shows the panel for each state. ITEMS_LOADING shows both the list and the linear progress
     * bar, and a null state hides every panel.
     */
    private fun applyViewState(viewState: ViewState?) {
        this.loginButtonView.setVisibility(
            if (viewState == ViewState.SIGN_IN_BUTTON) View.VISIBLE else View.GONE
        )
        this.progressView.setVisibility(
            if (viewState == ViewState.SIGN_IN_PROCESSING) View.VISIBLE else View.GONE
        )
        this.refreshLayout.setVisibility(
            if (viewState == ViewState.ITEMS || viewState == ViewState.ITEMS_LOADING) View.VISIBLE else View.GONE
        )
        this.progressLinearView.setVisibility(
            if (viewState == ViewState.ITEMS_LOADING) View.VISIBLE else View.GONE
        )
        this.downloadProgressView.setVisibility(
            if (viewState == ViewState.DOWNLOAD_PROCESSING) View.VISIBLE else View.GONE
        )
        this.downloadFailedView.setVisibility(
            if (viewState == ViewState.DOWNLOAD_ERROR) View.VISIBLE else View.GONE
        )
    }

    /**
     * A null or empty name, such as that of the search pseudo-folder, falls back to the default
     * title. Swipe refresh is enabled only when a name is present at all, so an empty name still
     * allows refresh while null (no folder) does not.
     */
    private fun applyTitle(title: String?) {
        val title2: String = if ((title != null && title.length != 0)) title else this.getString(ResourceIds.dropboxTitle)
        this.setTitle(title2)
        this.refreshLayout.isEnabled = title != null
    }

    /**
     * Copies the published list into the adapter and rebinds everything. There is no diffing.
     */
    private fun applyFolderItems(items: List<Any?>) {
        this.adapter.items.clear()
        this.adapter.items.addAll(items)
        this.adapter.notifyDataSetChanged()
    }

    private fun onContentLockerClick(view: View?) {
    }

    private fun onLockerClicked(view: View?) {
    }

    /**
     * Binds the mixed item list: null is the parent-folder row, ItemFolder a folder, ItemFile a
     * file. Entries of any other type get no binding.
     */
    private inner class ItemAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        /**
         * Mutable list owned by the adapter. The activity clears and refills it, and the span
         * lookup in onCreate reads it by position.
         */
        val items: ArrayList<Any?> = ArrayList<Any?>()

        /**
         * One fixed tint per recognised file type. Folders, the parent row and unknown files use
         * the tint the layout gave the icon instead.
         */
        private val magentaTint: ColorStateList = ColorStateList.valueOf(Color.MAGENTA)

        private val cyanTint: ColorStateList = ColorStateList.valueOf(Color.CYAN)

        private val violetTint: ColorStateList = ColorStateList.valueOf(-8453889)

        private val redTint: ColorStateList = ColorStateList.valueOf(Color.RED)

        private val blueTint: ColorStateList = ColorStateList.valueOf(Color.BLUE)

        private val greenTint: ColorStateList = ColorStateList.valueOf(Color.GREEN)

        private val orangeTint: ColorStateList = ColorStateList.valueOf(-33024)

        public override fun getItemCount(): Int = this.items.size

        public override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            val itemHolder: ItemViewHolder = holder as ItemViewHolder
            itemHolder.item = this.items[position]
            val item: Any? = itemHolder.item
            // Holders are recycled, so every branch sets the icon, tint, title, date visibility
            // and separator visibility again; leaving any of them out would show values from a
            // previous row.
            if (item == null) {
                itemHolder.iconView.setImageResource(drawableIds.folderUp)
                ImageViewCompat.setImageTintList(itemHolder.iconView, itemHolder.iconTint)

                itemHolder.titleView.setText(ResourceIds.parentFolder)
                itemHolder.dateView.setVisibility(View.GONE)
                itemHolder.separatorView.setVisibility(View.GONE)
            } else if (item is ItemFolder) {
                itemHolder.iconView.setImageResource(drawableIds.folder)
                ImageViewCompat.setImageTintList(itemHolder.iconView, itemHolder.iconTint)

                itemHolder.titleView.setText(item.name)
                // A date of zero or less hides the date line. Folders built from listings always
                // have 0, and a file whose time failed to parse also gets 0.
                itemHolder.dateView.setVisibility(if (item.date > 0L) View.VISIBLE else View.GONE)
                itemHolder.dateView.setText(
                    DateUtils.formatDateTime(this@DropboxPickerActivity, item.date, 0)
                )
                itemHolder.separatorView.setVisibility(View.GONE)
            } else if (item is ItemFile) {
                itemHolder.iconView.setImageResource(
                    when (item.type) {
                        FileType.IMAGE -> drawableIds.fileImage
                        FileType.TEXT_PLAIN -> drawableIds.fileText
                        FileType.TEXT_HTML -> drawableIds.fileHtml
                        FileType.DOCUMENT_PDF -> drawableIds.filePdf
                        FileType.DOCUMENT_TEXT -> drawableIds.fileDocument
                        FileType.DOCUMENT_SHEET -> drawableIds.fileSheet
                        FileType.DOCUMENT_PRESENTATION -> drawableIds.filePresentation
                        else -> drawableIds.fileUnknown
                    }
                )
                // For types without a colour of their own, the holder's captured iconTint restores
                // the layout's original tint, undoing a colour applied on an earlier bind.
                ImageViewCompat.setImageTintList(
                    itemHolder.iconView,
                    when (item.type) {
                        FileType.IMAGE -> this.magentaTint
                        FileType.TEXT_PLAIN -> this.cyanTint
                        FileType.TEXT_HTML -> this.violetTint
                        FileType.DOCUMENT_PDF -> this.redTint
                        FileType.DOCUMENT_TEXT -> this.blueTint
                        FileType.DOCUMENT_SHEET -> this.greenTint
                        FileType.DOCUMENT_PRESENTATION -> this.orangeTint
                        else -> itemHolder.iconTint
                    }
                )

                itemHolder.titleView.setText(item.name)
                itemHolder.dateView.setVisibility(if (item.date > 0L) View.VISIBLE else View.GONE)
                itemHolder.dateView.setText(
                    DateUtils.formatDateTime(this@DropboxPickerActivity, item.date, 0)
                )
                // The separator is shown only for files of UNKNOWN type.
                itemHolder.separatorView.setVisibility(
                    if (item.type == FileType.UNKNOWN) View.VISIBLE else View.GONE
                )
            }
        }

        /**
         * One click listener per holder reads holder.item at click time, so it follows the row as
         * it is rebound.
         */
        public override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            val holder: ItemViewHolder = ItemViewHolder(parent)
            holder.itemView.setOnClickListener { view -> this.onItemClicked(holder, view) }
            // Clicks on the separator go to onLockerClicked, which has an empty body.
            holder.separatorView.setOnClickListener { view -> this@DropboxPickerActivity.onLockerClicked(view) }
            return holder
        }

        /**
         * Inflates one grid cell and looks up its views once.
         */
        private inner class ItemViewHolder(parent: ViewGroup) : RecyclerView.ViewHolder(
            LayoutInflater.from(parent.context).inflate(layoutIds.item, parent, false)
        ) {
            /**
             * The entry last bound to this holder; null means the parent-folder row.
             */
            var item: Any? = null

            val iconView: ImageView = this.itemView.findViewById<ImageView>(viewIds.itemIcon)

            val titleView: TextView = this.itemView.findViewById<TextView>(viewIds.itemTitle)

            val dateView: TextView = this.itemView.findViewById<TextView>(viewIds.itemDate)

            val separatorView: View = this.itemView.findViewById<View>(viewIds.itemSeparator)

            /**
             * Captured when the holder is built, before any bind changes the tint, so it holds the
             * layout's own tint.
             */
            val iconTint: ColorStateList? = ImageViewCompat.getImageTintList(this.iconView)
        }

        /**
         * The parent row navigates back, a folder opens and a file starts downloading. Any other
         * entry does nothing.
         */
        private fun onItemClicked(holder: ItemViewHolder, view: View?) {
            val item: Any? = holder.item
            if (item == null) {
                this@DropboxPickerActivity.viewModel.navigateBack(this@DropboxPickerActivity.listView)
            } else if (item is ItemFolder) {
                this@DropboxPickerActivity.viewModel.openFolder(item, this@DropboxPickerActivity.listView)
            } else if (item is ItemFile) {
                this@DropboxPickerActivity.viewModel.downloadFile(item)
            }
        }
    }

    /**
     * Search suggestions content provider. Both the provider and saveQuery take their authority
     * from the same string resource.
     */
    public class DropboxSearchSuggestionsProvider : BaseProvider() {
        public companion object {
            public fun getAuthority(context: Context?): String =
                context?.getString(ResourceIds.dropboxSuggestionsAuthority) ?: ""

            public fun saveQuery(context: Context, query: String) {
                BaseProvider.saveQuery(context, getAuthority(context), query)
            }
        }

        /**
         * Registers the resource authority with the base provider before running the base class's
         * onCreate.
         */
        public override fun onCreate(): Boolean {
            registerAuthority(
                getAuthority(this.context)
            )
            return super.onCreate()
        }
    }

    /**
     * A plain class without equals, so instances compare by identity. scrollStates depends on
     * this, since its keys are the very instances pushed onto folderStack.
     */
    public class ItemFolder(val name: String, val date: Long, val id: String)

    /**
     * Also compared by identity; downloadFile uses this to tell whether a finished download still
     * belongs to pendingFile.
     */
    public class ItemFile(val name: String, val date: Long, val type: FileType, val id: String) {
        public enum class FileType {
            UNKNOWN, IMAGE, TEXT_PLAIN, TEXT_HTML, DOCUMENT_PDF, DOCUMENT_TEXT, DOCUMENT_SHEET, DOCUMENT_PRESENTATION
        }
    }

    /**
     * Holds sign-in, navigation, search, listing and download state for the picker. All LiveData
     * writes happen on the main thread, and network work runs on Dispatchers.IO.
     */
    public class DropboxViewModel(app: Application) : AndroidViewModel(app) {
        /**
         * Set to a fresh UUID by every reloadFolder. A load applies its result only if this still
         * holds its own token, so a newer load, exitSearch or logout makes older results be
         * dropped.
         */
        private var searchToken: String? = null

        /**
         * The file of the latest download request, used by retry and by the stale-result check in
         * downloadFile.
         */
        private var pendingFile: ItemFile? = null

        private val application: Application = app

        /**
         * A single OkHttp client shared by listing, token refresh and token exchange.
         */
        internal val httpClient: OkHttpClient = OkHttpClient.Builder().build()

        private val clientId: String = app.getString(ResourceIds.dropboxClientId)

        /**
         * The same value must be sent in the authorization request and in the code exchange. Its
         * scheme is what onNewIntent matches on the way back.
         */
        private val redirectUri: String = app.getString(ResourceIds.dropboxRedirectScheme) + "://auth-dropbox"

        private val prefs: SharedPreferences = AppPreferences.get(app)

        // The service's address: the setting of that name, else the resource
        internal val server: String = this.prefs.getString("dropbox_server", null) ?: app.getString(ResourceIds.dropboxServer)

        /**
         * Folders that were open before the current one, most recent last. Entries may be null,
         * such as a null current folder at the time a folder was opened. It is restored from
         * preferences at creation.
         */
        private val folderStack: ArrayDeque<ItemFolder?> =
            ArrayDeque<ItemFolder?>(this.loadFolderStack())

        /**
         * The folder whose listing is shown. It is written to preferences only after a successful
         * download outside search, and on logout.
         */
        internal var currentFolder: ItemFolder? = this.loadCurrentFolder()

        /**
         * Saved RecyclerView hierarchy state for each folder on the stack, keyed by instance. It
         * is kept only in memory and not persisted.
         */
        private val scrollStates: LinkedHashMap<ItemFolder?, SparseArray<Parcelable>> =
            LinkedHashMap<ItemFolder?, SparseArray<Parcelable>>()

        /**
         * Starts on the sign-in button unless both tokens are stored.
         */
        public val viewStateLive: MutableLiveData<ViewState> =
            MutableLiveData<ViewState>(
                if (this.getRefreshToken() == null || this.getAccessToken() == null) ViewState.SIGN_IN_BUTTON else
                    ViewState.ITEMS
            )

        /**
         * The current folder's name, or the file name while a download is in progress.
         */
        public val folderNameLive: MutableLiveData<String?> = MutableLiveData<String?>(this.currentFolder?.name)

        public val itemsLive: MutableLiveData<List<Any?>> =
            MutableLiveData<List<Any?>>(emptyList())

        /**
         * Has no initial value, so the activity's observer first fires when a download completes.
         */
        public val fileLive: MutableLiveData<Intent?> = MutableLiveData<Intent?>()

        /**
         * Non-null only while a search is open. fetchItems checks it to choose between the search
         * and list endpoints.
         */
        public var searchQuery: String? = null
            private set

        /**
         * Set by startLogin and read by handleAuthCode.
         */
        private var codeVerifier: String = ""

        /**
         * Must stay after the LiveData declarations: loadItems can start reloadFolder, which
         * writes viewStateLive and itemsLive. When a stored session exists, the remembered folder
         * is listed right away.
         */
        init {
            if (this.viewStateLive.value == ViewState.ITEMS) {
                this.itemsLive.value = loadItems(this.currentFolder)
            }
        }

        internal fun getAccessToken(): String? = this.prefs.getString("dropbox_access_token", null)

        private fun getRefreshToken(): String? = this.prefs.getString("dropbox_refresh_token", null)

        /**
         * Returns true when it handled the back press. In DOWNLOAD_PROCESSING or DOWNLOAD_ERROR it
         * returns to the listing and puts the folder name back in place of the file name, without
         * cancelling the download. Otherwise it pops a folder only in ITEMS with a non-empty
         * stack, so back during a load or at the root is left to the activity.
         */
        public fun navigateBack(listView: RecyclerView): Boolean {
            if (this.viewStateLive.value == ViewState.DOWNLOAD_PROCESSING || this.viewStateLive.value == ViewState.DOWNLOAD_ERROR) {
                this.viewStateLive.value = ViewState.ITEMS
                this.folderNameLive.value = this.currentFolder?.name
                return true
            } else if (this.viewStateLive.value != ViewState.ITEMS || this.folderStack.isEmpty()) {
                return false
            } else {
                // The popped folder's items are published first, and then its saved scroll state,
                // if any, is restored into the list.
                this.setCurrentFolder(this.folderStack.removeLast())
                val savedState: SparseArray<Parcelable>? = this.scrollStates.remove(this.currentFolder)
                if (savedState != null) listView.restoreHierarchyState(savedState)
                return true
            }
        }

        /**
         * Saves the list's current hierarchy state under the folder being left before switching,
         * so navigateBack can restore the scroll position later.
         */
        public fun openFolder(folder: ItemFolder, listView: RecyclerView) {
            this.folderStack.addLast(this.currentFolder)
            val hierarchyState: SparseArray<Parcelable> = SparseArray<Parcelable>()
            listView.saveHierarchyState(hierarchyState)
            this.scrollStates.put(this.currentFolder, hierarchyState)
            this.setCurrentFolder(folder)
        }

        /**
         * A search is opened as a pseudo-folder whose id is the query text and whose name is
         * empty. Its id reaches fetchItems as the query, and the empty name makes the title fall
         * back to the default.
         */
        public fun search(query: String, listView: RecyclerView) {
            this.searchQuery = query
            this.openFolder(ItemFolder("", 0L, query), listView)
        }

        /**
         * Does nothing when no search is open. Clearing searchToken drops a search load still in
         * flight, and ITEMS_LOADING becomes ITEMS because navigateBack only pops in ITEMS;
         * otherwise the search folder would stay on the stack.
         */
        public fun exitSearch(listView: RecyclerView) {
            if (this.searchQuery != null) {
                this.searchQuery = null
                this.searchToken = null
                if (this.viewStateLive.value == ViewState.ITEMS_LOADING) this.viewStateLive.value = ViewState.ITEMS
                this.navigateBack(listView)
            }
        }

        /**
         * Null yields an empty list. A cache hit is returned sorted. A miss starts reloadFolder
         * and returns an empty list, which the background load replaces later.
         */
        private fun loadItems(folder: ItemFolder?): List<Any?> {
            if (folder == null) return emptyList()
            else {
                val cached: List<Any?>? = listCache.get(folder.id)
                if (cached != null) return this.sortItems(cached)
                else {
                    this.reloadFolder(folder)
                    return this.sortItems()
                }
            }
        }

        /**
         * Drops any cached listing, shows an empty list in ITEMS_LOADING, and fetches in
         * viewModelScope. The result is applied on the coroutine's main context.
         */
        private fun reloadFolder(folder: ItemFolder) {
            val token: String = UUID.randomUUID().toString()
            this.searchToken = token
            this.viewStateLive.value = ViewState.ITEMS_LOADING
            listCache.remove(folder.id)
            this.itemsLive.value = this.sortItems(emptyList())

            val viewModel: DropboxViewModel = this
            viewModelScope.launch {
                // Any failure becomes null, which is shown as an empty list and is not cached.
                val items: List<Any?>? = try { viewModel.fetchItems(folder.id) } catch (e: Exception) { null }
                // Results are applied only if no newer load, exitSearch or logout has replaced or
                // cleared the token.
                if (token == viewModel.searchToken) {
                    // Search results are never cached, since the pseudo-folder's id is the query
                    // text and not a folder id.
                    if (viewModel.searchQuery == null && items != null) listCache.put(folder.id, items)
                    viewModel.itemsLive.value = viewModel.sortItems(items ?: emptyList())
                    viewModel.viewStateLive.value = ViewState.ITEMS
                    viewModel.searchToken = null
                }
            }
        }

        /**
         * Runs on IO and pages through results until there is no cursor. On any failure it logs
         * and throws.
         */
        private suspend fun fetchItems(query: String): List<Any?> = withContext(Dispatchers.IO) {
            val items: ArrayList<Any?> = ArrayList<Any?>()
            // An empty cursor means the first page; null ends the loop.
            var cursor: String? = ""

            try {
                while (cursor != null) {
                    // For example, with a search open, the first page goes to server +
                    // "/2/files/search_v2" and later pages to "/2/files/search/continue_v2".
                    // Without a search they go to "/2/files/list_folder" and then
                    // "/2/files/list_folder/continue".
                    val url: String =
                        this@DropboxViewModel.server + "/2/files/" + (if (this@DropboxViewModel.searchQuery != null) "search" else "list_folder") + (if (!cursor.isNullOrEmpty()) "/continue" else "") + (if (this@DropboxViewModel.searchQuery != null) "_v2" else "")
                    val json: JSONObject = JSONObject()
                    // Follow-up pages send only the cursor. A first search page sends the query
                    // with file-name-only matching over the listed categories, and a first listing
                    // page sends the id as the path. Both ask for up to 1000 results.
                    if (!cursor.isNullOrEmpty()) {
                        json.put("cursor", cursor)
                    } else if (this@DropboxViewModel.searchQuery != null) {
                        json.put("query", query)
                        val options: JSONObject = JSONObject()
                        options.put("filename_only", true)
                        val fileCategories: JSONArray = JSONArray()
                        fileCategories.put("image")
                        fileCategories.put("document")
                        fileCategories.put("pdf")
                        fileCategories.put("spreadsheet")
                        fileCategories.put("presentation")
                        fileCategories.put("audio")
                        fileCategories.put("video")
                        fileCategories.put("paper")
                        fileCategories.put("others")
                        options.put("file_categories", fileCategories)
                        options.put("max_results", 1000)
                        json.put("options", options)
                    } else {
                        json.put("path", query)
                        json.put("limit", 1000)
                    }

                    val requestBody: RequestBody = json.toString().toRequestBody(jsonType)
                    val request: Request = Request.Builder().url(url)
                        .header("Authorization", "Bearer " + this@DropboxViewModel.getAccessToken())
                        .post(requestBody)
                        .build()

                    // The token is read from preferences for each request, so a request built
                    // after a refresh carries the new token.
                    this@DropboxViewModel.httpClient.newCall(request).execute().use { response ->
                        if (response.code == 401 || "token expired".equals(response.message, true)) {
                            if (!this@DropboxViewModel.refreshAccessToken()) throw Exception(
                                "Response http " + response.code + " :: " + response.message
                            )
                        } else if (response.isSuccessful) {
                            val body: ResponseBody? = response.body
                            if (body != null) {
                                val responseJson: JSONObject = JSONObject(body.string())
                                val entries: JSONArray? =
                                    responseJson.optJSONArray(if (this@DropboxViewModel.searchQuery != null) "matches" else "entries")
                                if (entries != null) {
                                    for (i in 0..<entries.length()) {
                                        var entry: JSONObject? = entries.optJSONObject(i)
                                        if (entry != null) {
                                            // Each search hit keeps its item under
                                            // metadata.metadata. A hit without it is skipped.
                                            if (this@DropboxViewModel.searchQuery != null) entry =
                                                entry.optJSONObject("metadata")?.optJSONObject("metadata")
                                            if (entry != null) {
                                                val id: String = entry.optString("id")
                                                val name: String = entry.optString("name")
                                                val tag: String = entry.optString(".tag")
                                                if (tag == "folder") {
                                                    // Folders get no date from the listing, so their
                                                    // date line stays hidden.
                                                    items.add(ItemFolder(name, 0L, id))
                                                } else if (tag == "file") {
                                                    val date: Long =
                                                        parseTime(entry.optString("server_modified"))
                                                    // Only the last dot counts: "archive.tar.gz" gives
                                                    // "gz", and a name without a dot gives an empty
                                                    // extension.
                                                    val ext: String = name.substringAfterLast(".", "")
                                                    // The checks run in a fixed order and the first
                                                    // match decides the type. An extension matching none
                                                    // of them gives UNKNOWN.
                                                    val type: FileType =
                                                        if (PrintHandSettings.companion.isImageExtension(ext)) FileType.IMAGE else if (PrintHandSettings.companion.isTextExtension(
                                                                ext
                                                            )
                                                        ) FileType.TEXT_PLAIN else if (PrintHandSettings.companion.isHtmlExtension(
                                                                ext
                                                            )
                                                        ) FileType.TEXT_HTML else if (PrintHandSettings.companion.isPdfExtension(
                                                                ext
                                                            )
                                                        ) FileType.DOCUMENT_PDF else if (PrintHandSettings.companion.isWordExtension(
                                                                ext
                                                            )
                                                        ) FileType.DOCUMENT_TEXT else if (PrintHandSettings.companion.isExcelExtension(
                                                                ext
                                                            )
                                                        ) FileType.DOCUMENT_SHEET else if (PrintHandSettings.companion.isPowerPointExtension(
                                                                ext
                                                            )
                                                        ) FileType.DOCUMENT_PRESENTATION else FileType.UNKNOWN
                                                    items.add(ItemFile(name, date, type, id))
                                                } else {
                                                    // An entry tagged neither folder nor file is still
                                                    // listed, as an UNKNOWN file with no date and an
                                                    // empty id.
                                                    items.add(ItemFile(name, 0L, FileType.UNKNOWN, ""))
                                                }
                                            }
                                        }
                                    }
                                }
                                // The cursor is kept only while has_more is true; otherwise it
                                // becomes null and the loop ends.
                                cursor = responseJson.optString("cursor").takeIf { responseJson.optBoolean("has_more") }
                            } else {
                                throw Exception("Response body is null")
                            }
                        } else {
                            throw Exception(
                                "Response http " + response.code + " :: " + response.message
                            )
                        }
                    }
                }
            } catch (e: Exception) {
                // Logged here and thrown again, so reloadFolder's catch turns the failure into a
                // null result.
                AppLog.logError(e)
                throw e
            }

            items
        }

        /**
         * With no argument it sorts an empty list, giving an empty list.
         */
        private fun sortItems(items: List<Any?> = emptyList()): List<Any?> {
            return this.sortItemsByOrder(items)
        }

        /**
         * Exchanges the stored refresh token for a new access token and saves it. Any failure,
         * including a missing token in the reply, is logged and returns false instead of throwing.
         * It blocks, and fetchItems calls it on the IO dispatcher.
         */
        private fun refreshAccessToken(): Boolean {
            try {
                val request: Request = Request.Builder()
                    .url(this.server + "/oauth2/token")
                    .post(
                        FormBody.Builder()
                            .add("grant_type", "refresh_token")
                            .add("refresh_token", this.getRefreshToken() ?: "")
                            .add("client_id", clientId)
                            .build()
                    )
                    .build()

                this.httpClient.newCall(request).execute().use { response ->
                    if (response.isSuccessful) {
                        val body: ResponseBody? = response.body
                        if (body != null) {
                            val json: JSONObject = JSONObject(body.string())
                            val accessToken: String = json.optString("access_token")
                            if (accessToken.isEmpty()) throw Exception("Response json " + json)
                            this.saveAccessToken(accessToken)
                        } else {
                            throw Exception("Response body is null")
                        }
                    } else {
                        throw Exception("Response http " + response.code + " :: " + response.message)
                    }
                }
            } catch (e: Exception) {
                AppLog.logError(e)
                return false
            }

            return true
        }

        /**
         * Passing null removes the key, as SharedPreferences does for putString with null; the
         * sign-out paths rely on this to clear tokens.
         */
        internal fun saveRefreshToken(refreshToken: String?) {
            val edit: SharedPreferences.Editor? = this.prefs.edit()
            edit?.putString("dropbox_refresh_token", refreshToken)
            edit?.apply()
        }

        internal fun saveAccessToken(accessToken: String?) {
            val edit: SharedPreferences.Editor? = this.prefs.edit()
            edit?.putString("dropbox_access_token", accessToken)
            edit?.apply()
        }

        /**
         * Reads the stack stored by saveFolderStack. Elements that are not JSON objects come back
         * as null entries, matching the JSONObject.NULL written for null folders. Malformed JSON
         * yields an empty stack.
         */
        private fun loadFolderStack(): List<ItemFolder?> {
            try {
                val list: MutableList<ItemFolder?> = ArrayList<ItemFolder?>()
                val json: String? = this.prefs.getString("dropbox_stack", "")
                if (!json.isNullOrEmpty() && json != "null") {
                    val jsonArray: JSONArray = JSONArray(json)
                    for (i in 0..<jsonArray.length()) {
                        list.add(ItemJsonParser.parseFolder(jsonArray.opt(i)))
                    }
                }
                return list
            } catch (e: Exception) {
                AppLog.logError(e)
                return emptyList()
            }
        }

        /**
         * Writes the whole stack as a JSON array, with null folders as JSON null.
         */
        private fun saveFolderStack(folderStack: List<ItemFolder?>) {
            val edit: SharedPreferences.Editor? = this.prefs.edit()
            val jsonArray: JSONArray = JSONArray()
            for (folder in folderStack) {
                jsonArray.put(ItemJsonParser.toJson(folder) ?: JSONObject.NULL)
            }
            edit?.putString("dropbox_stack", jsonArray.toString())
            edit?.apply()
        }

        /**
         * A missing value, an empty string, the text "null" or unparseable JSON all give null.
         */
        private fun loadCurrentFolder(): ItemFolder? {
            try {
                val json: String? = this.prefs.getString("dropbox_folder", "")
                return if (json.isNullOrEmpty() || json == "null")
                    null
                else
                    ItemJsonParser.parseFolder(JSONObject(json))
            } catch (e: Exception) {
                AppLog.logError(e)
                return null
            }
        }

        /**
         * A null folder is stored as the text "null", which loadCurrentFolder reads back as null.
         */
        internal fun saveFolder(folder: ItemFolder?) {
            val edit: SharedPreferences.Editor? = this.prefs.edit()
            edit?.putString("dropbox_folder", (ItemJsonParser.toJson(folder) ?: JSONObject.NULL).toString())
            edit?.apply()
        }

        /**
         * Changes the folder in memory only and publishes its state, title and items. ITEMS is set
         * before loadItems, which may switch it to ITEMS_LOADING on a cache miss.
         */
        private fun setCurrentFolder(folder: ItemFolder?) {
            this.currentFolder = folder
            this.viewStateLive.value = ViewState.ITEMS
            this.folderNameLive.value = folder?.name
            this.itemsLive.value = this.loadItems(folder)
        }

        // The "up" entry (null) stays first, then folders, then files.
        private fun sortItemsByOrder(items: List<Any?>): List<Any?> {
            // Each branch keeps null entries first, then folders, then files, and orders folders
            // and files separately. For example, title_asc turns [fileB, folderZ, null, fileA]
            // into [null, folderZ, fileA, fileB]. An unknown order returns the list unchanged.
            return when (this@DropboxViewModel.sortOrder) {
                "title_asc" -> {
                    val caseInsensitiveNameOrder: Comparator<String> = String.CASE_INSENSITIVE_ORDER
                    items.filter { it == null } +
                        items.filterIsInstance<ItemFolder>().sortedWith(compareBy(caseInsensitiveNameOrder) { it.name }) +
                        items.filterIsInstance<ItemFile>().sortedWith(compareBy(caseInsensitiveNameOrder) { it.name })
                }

                "title_desc" -> {
                    val caseInsensitiveNameOrder2: Comparator<String> = String.CASE_INSENSITIVE_ORDER
                    items.filter { it == null } +
                        items.filterIsInstance<ItemFolder>().sortedWith(compareByDescending(caseInsensitiveNameOrder2) { it.name }) +
                        items.filterIsInstance<ItemFile>().sortedWith(compareByDescending(caseInsensitiveNameOrder2) { it.name })
                }

                "modify_newer_first" -> items.filter { it == null } +
                    items.filterIsInstance<ItemFolder>().sortedWith(FolderNameDescComparator()) +
                    items.filterIsInstance<ItemFile>().sortedWith(FileNameDescComparator())

                "modify_older_first" -> items.filter { it == null } +
                    items.filterIsInstance<ItemFolder>().sortedWith(FolderNameComparator()) +
                    items.filterIsInstance<ItemFile>().sortedWith(FileNameComparator())

                else -> items
            }
        }

        /**
         * Stored in preferences with title_asc as the default. Setting it also re-sorts the list
         * on screen, so the activity's menu handler needs no further step.
         */
        public var sortOrder: String?
            get() = this@DropboxViewModel.prefs.getString("dropbox_picker_sort_by", "title_asc")
            set(value) {
                val edit: SharedPreferences.Editor? = this@DropboxViewModel.prefs.edit()
                edit?.putString("dropbox_picker_sort_by", value)
                edit?.apply()
                val items: List<Any?>? = this@DropboxViewModel.itemsLive.value
                // An empty or missing list is left alone.
                if (!(items?.isEmpty() ?: true)) {
                    this@DropboxViewModel.itemsLive.value =
                        this@DropboxViewModel.sortItemsByOrder(items!!)
                }
            }

        /**
         * Random 32 bytes encoded as the PKCE verifier. With the "S256" method the challenge sent
         * is the SHA-256 hash of the verifier. "offline" access asks for a refresh token.
         */
        public fun startLogin(activity: Activity) {
            val bytes: ByteArray = ByteArray(32)
            SecureRandom().nextBytes(bytes)

            // The verifier is kept only in this field, so the code exchange in handleAuthCode has
            // to run on this same view model instance to send the matching value.
            codeVerifier = Base64.encodeToString(bytes, 11)

            val uri: Uri = Uri.parse(this@DropboxViewModel.server + "/oauth2/authorize").buildUpon()
                .appendQueryParameter("response_type", "code")
                .appendQueryParameter("token_access_type", "offline")
                .appendQueryParameter(
                    "client_id",
                    this@DropboxViewModel.clientId
                )
                .appendQueryParameter("redirect_uri", this@DropboxViewModel.redirectUri)
                .appendQueryParameter("code_challenge_method", "S256")
                .appendQueryParameter(
                    "code_challenge",
                    Base64.encodeToString(
                        MessageDigest.getInstance("SHA-256")
                            .digest(this@DropboxViewModel.codeVerifier.toByteArray(Charsets.US_ASCII)),
                        11
                    )
                )
                .build()

            // Sign-in continues in the browser. Its redirect reaches the activity's onNewIntent,
            // which passes the code to handleAuthCode.
            openInBrowser(activity, uri)
        }

        /**
         * Shows the progress panel, then exchanges the code and the PKCE verifier for tokens on
         * the IO dispatcher. Both tokens must be present for success.
         */
        public fun handleAuthCode(code: String) {
            this.viewStateLive.value = ViewState.SIGN_IN_PROCESSING

            val viewModel: DropboxViewModel = this
            viewModelScope.launch(Dispatchers.IO) {
                try {
                    val request: Request = Request.Builder().url(viewModel.server + "/oauth2/token")
                        .post(
                            FormBody.Builder()
                                .add("grant_type", "authorization_code")
                                .add("code", code)
                                .add("client_id", viewModel.clientId)
                                .add("redirect_uri", viewModel.redirectUri)
                                .add("code_verifier", viewModel.codeVerifier)
                                .build()
                        )
                        .build()

                    viewModel.httpClient.newCall(request).execute().use { response ->
                        if (response.isSuccessful) {
                            val body: ResponseBody? = response.body
                            if (body != null) {
                                val json: JSONObject = JSONObject(body.string())
                                val refreshToken: String = json.optString("refresh_token")
                                val accessToken: String = json.optString("access_token")
                                if (!refreshToken.isEmpty() && !accessToken.isEmpty()) {
                                    // LiveData setValue has to run on the main thread, so both
                                    // outcomes switch to Dispatchers.Main before touching state.
                                    withContext(Dispatchers.Main) {
                                        viewModel.showFolderCoroutine(refreshToken, accessToken)
                                    }
                                } else {
                                    throw Exception("Response json " + json)
                                }
                            } else {
                                throw Exception("Response body is null")
                            }
                        } else {
                            throw Exception(
                                "Response http " + response.code + " :: " + response.message
                            )
                        }
                    }
                } catch (e: Exception) {
                    AppLog.logError(e)
                    // Any failure clears both stored tokens before returning to the sign-in
                    // screen.
                    withContext(Dispatchers.Main) { viewModel.showSignInCoroutine() }
                }
            }
        }

        /**
         * With no current folder the root becomes the current folder (showFolder) and is loaded.
         */
        private suspend fun showFolderCoroutine(refreshToken: String?, accessToken: String?) {
            this.saveRefreshToken(refreshToken)
            this.saveAccessToken(accessToken)
            // The state is set to ITEMS first; reloadFolder then moves it to ITEMS_LOADING.
            this.viewStateLive.value = ViewState.ITEMS
            this.reloadFolder(this.currentFolder ?: showFolder(refreshToken, accessToken))
        }

        /**
         * Clears both tokens from preferences, then shows sign-in.
         */
        private suspend fun showSignInCoroutine() {
            this.saveRefreshToken(null)
            this.saveAccessToken(null)
            this.showSignIn()
        }

        /**
         * Remembers the file, shows the download panel and puts the file name in the title. The
         * download runs on IO, and its result is handled on the main thread.
         */
        public fun downloadFile(itemFile: ItemFile) {
            this.pendingFile = itemFile
            this.viewStateLive.value = ViewState.DOWNLOAD_PROCESSING
            this.folderNameLive.value = this.pendingFile?.name

            val viewModel2: DropboxViewModel = this
            viewModelScope.launch {
                val result: Intent? =
                    withContext(Dispatchers.IO) { viewModel2.downloadFileCoroutine(itemFile) }
                // The result is dropped if the user has left the download screen, for example with
                // back, or if a newer download replaced pendingFile; the file is compared by
                // identity.
                if (viewModel2.viewStateLive.value != ViewState.DOWNLOAD_PROCESSING || itemFile !=
                    viewModel2.pendingFile
                ) {
                } else if (result != null) {
                    // Only a successful download outside search stores the navigation position, so
                    // the next launch reopens the folder the file came from.
                    if (viewModel2.searchQuery == null) {
                        viewModel2.saveFolderStack(viewModel2.folderStack)
                        viewModel2.saveFolder(viewModel2.currentFolder)
                    }
                    viewModel2.fileLive.value = result
                } else {
                    // A null result means the download failed; the banner set up in onCreate
                    // offers retry.
                    viewModel2.viewStateLive.value = ViewState.DOWNLOAD_ERROR
                }
            }
        }

        /**
         * The import alias separates the top-level download function from this class's own
         * downloadFile member.
         */
        private suspend fun downloadFileCoroutine(itemFile: ItemFile): Intent? = downloadFileOf(itemFile)

        /**
         * In DOWNLOAD_ERROR it repeats the pending download, and in ITEMS it reloads the current
         * folder. In any other state it does nothing.
         */
        public fun retry() {
            if (this.viewStateLive.value == ViewState.DOWNLOAD_ERROR) {
                this.pendingFile?.let { this.downloadFile(it) }
                return
            }
            if (this.viewStateLive.value == ViewState.ITEMS) {
                this.currentFolder?.let { this.reloadFolder(it) }
            }
        }

        /**
         * Resets everything to the signed-out state. Clearing searchToken drops any load in
         * flight, and the cleared listCache is shared by all instances in the process.
         */
        public fun logout() {
            this.searchToken = null
            this.saveRefreshToken(null)
            this.saveAccessToken(null)
            this.folderStack.clear()
            this.scrollStates.clear()
            this.saveFolderStack(emptyList())
            this.currentFolder = null
            this.saveFolder(null)
            listCache.clear()
            this.viewStateLive.value = ViewState.SIGN_IN_BUTTON
            this.folderNameLive.value = null
            this.itemsLive.value = emptyList()
        }

        /**
         * State shared by all view model instances: the listing cache, the date parser and the
         * JSON helpers for folders.
         */
        public companion object ItemJsonParser {
            /**
             * Folder id to unsorted listing. Entries are added only by completed non-search loads,
             * and are removed when a folder reloads or on logout.
             */
            private val listCache: LinkedHashMap<String, List<Any?>> =
                LinkedHashMap<String, List<Any?>>()

            /**
             * Parses the service's server_modified timestamps as UTC.
             */
            private val dateFormat: SimpleDateFormat =
                SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }

            public val jsonType: MediaType? = "application/json; charset=utf-8".toMediaTypeOrNull()

            /**
             * Locked because one SimpleDateFormat instance is shared and the class is not safe for
             * concurrent use. An unparseable string is logged and gives 0, which hides the date.
             */
            private fun parseTime(date: String): Long {
                try {
                    return synchronized(dateFormat) { dateFormat.parse(date)?.getTime() } ?: 0L
                } catch (e: Exception) {
                    AppLog.logError(e)
                    return 0L
                }
            }

            /**
             * Anything other than a JSONObject gives null. Missing keys give empty strings and a
             * zero date.
             */
            public fun parseFolder(json: Any?): ItemFolder? {
                if (json is JSONObject) {
                    return ItemFolder(json.optString("name"), json.optLong("date"), json.optString("id"))
                } else {
                    return null
                }
            }

            /**
             * Writes the same three keys that parseFolder reads; a null folder gives null.
             */
            public fun toJson(item: ItemFolder?): JSONObject? {
                if (item == null) {
                    return null
                } else {
                    return JSONObject()
                        .put("name", item.name)
                        .put("date", item.date)
                        .put("id", item.id)
                }
            }
        }
    }

    /**
     * Each value selects exactly one panel in applyViewState, except ITEMS_LOADING, which adds the
     * progress bar to the list.
     */
    public enum class ViewState {
        SIGN_IN_BUTTON, SIGN_IN_PROCESSING, ITEMS, ITEMS_LOADING, DOWNLOAD_PROCESSING, DOWNLOAD_ERROR
    }
}
