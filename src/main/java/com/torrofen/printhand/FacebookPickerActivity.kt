/*
 * Lets the user sign in to Facebook, browse albums and their photos, pick one or more photos,
 * download the full-size images into the app cache and hand their file URIs back to the caller.
 * The activity draws what PickerViewModel publishes: `state` decides which panel is visible,
 * `folderTitle` sets the title, `items` fills the grid or list, and a non-null `shareResult` ends
 * the activity with RESULT_OK. The view model keeps navigation as the current folder plus a stack
 * of earlier folders, both saved in default shared preferences, and loads Graph API pages on the
 * IO dispatcher into a per-folder cache. A search reuses the same push and pop path, with the
 * query used as the folder id of a temporary folder. PickerContract starts the activity and reads
 * the returned EXTRA_STREAM list.
 */
package com.torrofen.printhand

import android.app.Activity
import android.app.Application
import android.app.SearchManager
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Parcelable
import android.text.format.DateUtils
import android.util.SparseArray
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.activity.OnBackPressedCallback
import androidx.activity.result.contract.ActivityResultContract
import androidx.appcompat.content.res.AppCompatResources
import androidx.appcompat.view.ActionMode
import androidx.appcompat.widget.SearchView
import androidx.core.content.ContextCompat
import androidx.core.content.edit
import androidx.core.graphics.drawable.DrawableCompat
import androidx.core.view.MenuCompat
import androidx.core.view.forEach
import androidx.core.view.isVisible
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import androidx.preference.PreferenceManager
import androidx.recyclerview.selection.ItemDetailsLookup
import androidx.recyclerview.selection.ItemKeyProvider
import androidx.recyclerview.selection.SelectionPredicates
import androidx.recyclerview.selection.SelectionTracker
import androidx.recyclerview.selection.StorageStrategy
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import coil3.SingletonImageLoader
import coil3.request.ImageRequest
import coil3.request.crossfade
import coil3.request.error
import coil3.request.fallback
import coil3.request.placeholder
import coil3.request.target
import coil3.util.CoilUtils
import com.facebook.AccessToken
import com.facebook.CallbackManager
import com.facebook.FacebookCallback
import com.facebook.FacebookException
import com.facebook.GraphRequest
import com.facebook.HttpMethod
import com.facebook.login.LoginBehavior
import com.facebook.login.LoginManager
import com.facebook.login.LoginResult
import com.facebook.login.widget.LoginButton
import java.io.File
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.UUID
import javax.net.ssl.HttpsURLConnection
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import app.diagnostics.AppLog
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONArray
import org.json.JSONObject
import security.SocketFactoryWrapper
import app.menu.AlertDialogBuilder

/**
 * Wires the views, the selection tracker and the action-mode menu to PickerViewModel, and turns
 * menu, search, back and login events into view-model calls.
 */
class FacebookPickerActivity : BaseActivity() {

    // region UI views

    private val refreshView: SwipeRefreshLayout by lazy { findViewById(R.id.swipe_refresh) }
    private val listView: RecyclerView by lazy { findViewById(R.id.recycler) }
    private val loginButtonView: LoginButton by lazy { findViewById(R.id.login_button) }
    private val progressView: View by lazy { findViewById(R.id.progress) }
    private val progressLinearView: View by lazy { findViewById(R.id.progress_linear) }
    private val downloadProgressView: ViewGroup by lazy { findViewById(R.id.download_progress) }
    private val downloadFailedView: ViewGroup by lazy { findViewById(R.id.download_failed) }
    /**
     * Shown by the search view's focus listener in onCreateOptionsMenu; its click listener is
     * attached when the lazy value is first read.
     */
    private val contentLocker: View by lazy {
        findViewById<View>(R.id.content_locker).apply {
            // Swallows clicks on the content below while search has focus
            setOnClickListener { }
        }
    }

    // endregion

    private val viewModel: PickerViewModel by lazy { ViewModelProvider(this).get(PickerViewModel::class.java) }
    /**
     * Assigned in onCreate; the adapter's click listeners, the action mode and onSaveInstanceState
     * all read it, so none of them may run before onCreate has built it.
     */
    private lateinit var tracker: SelectionTracker<String>
    /**
     * Non-null while the selection bar is shown; the selection observer sets it and
     * onDestroyActionMode clears it.
     */
    private var actionMode: ActionMode? = null

    /**
     * `items` is replaced as a whole by the `items` observer in onCreate; entries are FolderItem,
     * ImageItem or null, and a null entry is drawn as a placeholder tile whose tap pops one level.
     */
    private val adapter =
        object : RecyclerView.Adapter<ItemViewHolder>() {
            val items = ArrayList<Any?>()

            // A tap on the whole row acts at once: a folder is opened and a photo is picked alone
            // through setImages without entering selection. Taps on the check view, and in list
            // mode on the thumbnail, toggle the photo's selection instead. Both listeners read
            // holder.item at click time, so a rebound holder acts on its new item without new
            // listeners.
            override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
                ItemViewHolder(parent, viewType).also { holder ->
                    holder.itemView.setOnClickListener {
                        when (val item = holder.item) {
                            null -> viewModel.pop(listView)
                            is FolderItem -> viewModel.push(item, listView)
                            is ImageItem -> viewModel.setImages(listOf(item))
                        }
                    }
                    val listener = View.OnClickListener {
                        when (val item = holder.item) {
                            null -> viewModel.pop(listView)
                            is FolderItem -> viewModel.push(item, listView)
                            is ImageItem -> if (tracker.isSelected(item.id)) {
                                tracker.deselect(item.id)
                            } else {
                                tracker.select(item.id)
                            }
                        }
                    }
                    holder.checkView.setOnClickListener(listener)
                    // In grid mode the thumbnail has no listener of its own, so a tap on it
                    // reaches the row listener and picks the photo directly.
                    if (viewModel.showAs == "list") {
                        holder.thumbnail.setOnClickListener(listener)
                    }
                }

            // Every branch sets the visibility of each child view, because a recycled holder may
            // have shown another kind of item; skipping one reset would leave a stale check, badge
            // or overlay.
            override fun onBindViewHolder(holder: ItemViewHolder, position: Int) {
                holder.item = items[position]
                val item = holder.item
                if (item == null) {
                    val imageView = holder.thumbnail
                    val padding = itemPadding
                    imageView.setPadding(padding, padding, padding, padding)
                    imageView.setImageDrawable(
                        AppCompatResources.getDrawable(
                            holder.thumbnail.context,
                            R.drawable.ic_drawer,
                        )?.apply {
                            DrawableCompat.setTint(this, Color.GRAY)
                        }
                    )
                    // Cancels any Coil request still bound to this view, so a late image from the
                    // holder's previous item cannot replace the gray icon.
                    CoilUtils.dispose(imageView)
                    holder.titleView.text =
                        if (viewModel.showAs == "list") {
                            getString(R.string.loading)
                        } else {
                            null
                        }
                    holder.dateView.isVisible = false
                    holder.checkView.isVisible = false
                    holder.badgeView.isVisible = false
                    holder.overlayView.isVisible = false
                } else if (item is FolderItem) {
                    val imageView = holder.thumbnail
                    imageView.setPadding(0, 0, 0, 0)
                    loadImage(imageView, item.coverImageUrl)
                    holder.titleView.text = item.name
                    // A date of 0 is what parseTimestamp returns when parsing fails, so the date
                    // line is hidden for such items.
                    holder.dateView.isVisible = item.date > 0
                    holder.dateView.text =
                        DateUtils.formatDateTime(this@FacebookPickerActivity, item.date, 0)
                    holder.overlayView.isVisible = true
                    holder.checkView.isVisible = false
                    holder.badgeView.isVisible = false
                } else if (item is ImageItem) {
                    val imageView = holder.thumbnail
                    imageView.setPadding(0, 0, 0, 0)
                    loadImage(imageView, item.previewImageUrl)
                    holder.titleView.text = item.name
                    holder.dateView.isVisible = item.date > 0
                    holder.dateView.text =
                        DateUtils.formatDateTime(this@FacebookPickerActivity, item.date, 0)
                    holder.overlayView.isVisible = false
                    holder.checkView.isVisible = true

                    // Badge and activated check mirror the tracker's selection at the time of
                    // binding.
                    val selected = tracker.isSelected(item.id)
                    holder.badgeView.isVisible = selected
                    holder.checkView.isActivated = selected
                }
            }

            // An empty URL is passed as null data, so Coil shows the fallback drawable instead of
            // trying a request that would end in the error drawable. The size request is
            // itemSpacing in pixels, for example 128dp at density 2.0 gives 256 px in grid mode
            // and 40dp gives 80 px in list mode.
            private fun loadImage(imageView: ImageView, url: String) {
                val data = if (url.isNotEmpty()) url else null
                val imageLoader = SingletonImageLoader.get(imageView.context)
                val request = ImageRequest.Builder(imageView.context)
                    .data(data)
                    .target(imageView)
                    .apply {
                        placeholder(R.drawable.ic_placeholder)
                        error(R.drawable.ic_placeholder)
                        fallback(R.drawable.ic_no_image)
                        size(itemSpacing)
                        crossfade(true)
                    }
                    .build()
                imageLoader.enqueue(request)
            }

            // The layout resource id serves as the view type, so ItemViewHolder inflates it
            // directly and holders of one layout are never reused for the other.
            override fun getItemViewType(position: Int) =
                if (viewModel.showAs == "list") {
                    R.layout.picker_list_item
                } else {
                    R.layout.picker_grid_item
                }

            override fun getItemCount() = items.size
        }

    /**
     * Builds the selection bar from the selection menu plus the normal picker menu, minus search
     * and logout, so sort and view options stay reachable while selecting.
     */
    private val actionModeCallback = object : ActionMode.Callback {
        override fun onCreateActionMode(mode: ActionMode, menu: Menu): Boolean {
            mode.menuInflater?.inflate(R.menu.gdrive_picker_selection, menu)
            onCreateOptionsMenu(menu)
            menu.removeItem(R.id.search)
            menu.removeItem(R.id.logout)

            // Only the done action stays in the bar
            menu.forEach {
                it.setShowAsAction(
                    if (it.itemId == R.id.done) MenuItem.SHOW_AS_ACTION_ALWAYS
                    else MenuItem.SHOW_AS_ACTION_NEVER
                )
            }
            return true
        }

        override fun onPrepareActionMode(mode: ActionMode, menu: Menu) = true

        override fun onActionItemClicked(mode: ActionMode, item: MenuItem): Boolean {
            // Done hands over the selected photos in list order, not in the order they were
            // tapped, then ends the action mode, which clears the selection.
            when (item.itemId) {
                R.id.done -> {
                    viewModel.setImages(
                        adapter.items.mapNotNull { element ->
                            (element as? ImageItem)?.takeIf { tracker.isSelected(it.id) }
                        }
                    )
                    mode.finish()
                }

                // Only ImageItem entries have keys, so folders and placeholders are never selected
                // here.
                R.id.select_all -> {
                    val ids = adapter.items.mapNotNull { (it as? ImageItem)?.id }
                    tracker.setItemsSelected(ids, true)
                }

                else -> onOptionsItemSelected(item)
            }
            return true
        }

        // Order matters: clearSelection fires the observer while actionMode is still set, so the
        // observer does not start a new action mode; only then is the field cleared.
        override fun onDestroyActionMode(mode: ActionMode) {
            tracker.clearSelection()
            actionMode = null
        }
    }

    val isTopLevel: Boolean get() = false

    val hasToolbar: Boolean get() = true

    /**
     * Grid mode counts as a wide layout; list mode does not.
     */
    override fun isWideLayout(): Boolean = viewModel.showAs != "list"

    /**
     * Views, login, list and tracker are all set up before the LiveData observers are registered,
     * since the first delivery of each value touches them.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.picker_activity)

        // Wraps the process-wide default socket factory for HttpsURLConnection; the type check
        // keeps a recreated activity from wrapping an already wrapped factory again.
        if (HttpsURLConnection.getDefaultSSLSocketFactory() !is SocketFactoryWrapper) {
            HttpsURLConnection.setDefaultSSLSocketFactory(
                SocketFactoryWrapper(HttpsURLConnection.getDefaultSSLSocketFactory())
            )
        }

        setupToolbar(findViewById(R.id.toolbar))
        applyInsetMargins(findViewById<View>(R.id.root))

        // Asks for the user_photos permission with web-only login; success opens the album list
        // through onSignIn(true), while cancel and error put the sign-in button back.
        loginButtonView.apply {
            setPermissions("user_photos")
            loginBehavior = LoginBehavior.WEB_ONLY
            registerCallback(
                CallbackManager.Factory.create(),
                object : FacebookCallback<LoginResult> {
                    override fun onSuccess(result: LoginResult) {
                        viewModel.onSignIn(true)
                    }

                    override fun onCancel() {
                        viewModel.onSignIn(false)
                    }

                    override fun onError(error: FacebookException) {
                        viewModel.onSignIn(false)
                    }
                }
            )
            // Switches state to SIGN_IN_PROCESSING, which hides the button and shows the progress
            // view.
            setOnClickListener {
                viewModel.signIn()
            }
        }

        // The spinner is hidden at once because ITEMS_LOADING shows the linear progress bar
        // instead; reload only acts in ITEMS or DOWNLOAD_ERROR.
        refreshView.setOnRefreshListener {
            refreshView.isRefreshing = false
            viewModel.reload()
        }

        listView.apply {
            applyBottomInsetPadding(this)
            // In list mode a null entry spans the full row; every other entry takes one column.
            val columnCount = gridSpanCount
            val gridLayoutManager = GridLayoutManager(this@FacebookPickerActivity, columnCount).apply {
                spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
                    override fun getSpanSize(position: Int) =
                        if (this@FacebookPickerActivity.adapter.items[position] == null && viewModel.showAs == "list") {
                            spanCount
                        } else {
                            1
                        }
                }
            }
            layoutManager = gridLayoutManager
            adapter = this@FacebookPickerActivity.adapter

            // The tracker stores its selection in the saved-state bundle under this id, built from
            // the title at creation, for example "Holidays" gives "Holidays_facebook_selection"
            // and no title gives "_facebook_selection".
            val selectionId = (viewModel.folderTitle.value ?: "") + "_facebook_selection"
            // SCOPE_MAPPED lets the tracker ask for any position or key, not only visible ones;
            // getPosition scans the current list and returns -1 when the key is not there, for
            // example after moving to another folder.
            val keyProvider = object : ItemKeyProvider<String>(ItemKeyProvider.SCOPE_MAPPED) {
                override fun getKey(position: Int): String? {
                    return (this@FacebookPickerActivity.adapter.items[position] as? ImageItem)?.id
                }

                override fun getPosition(key: String): Int {
                    val items = this@FacebookPickerActivity.adapter.items
                    for (i in 0 until items.size) {
                        if ((items[i] as? ImageItem)?.id == key) {
                            return i
                        }
                    }
                    return -1
                }
            }
            // Returns null for touches on empty space; rows for folders and placeholders return a
            // null key, so even with the select-anything predicate only photos can be selected.
            val detailsLookup = object : ItemDetailsLookup<String>() {
                override fun getItemDetails(e: MotionEvent): ItemDetailsLookup.ItemDetails<String>? {
                    val view: View? = this@FacebookPickerActivity.listView.findChildViewUnder(e.x, e.y)
                    return view?.let {
                        val holder = this@FacebookPickerActivity.listView.getChildViewHolder(it)
                            as ItemViewHolder
                        object : ItemDetailsLookup.ItemDetails<String>() {
                            override fun getPosition(): Int {
                                return holder.adapterPosition
                            }

                            override fun getSelectionKey(): String? {
                                return (holder.item as? ImageItem)?.id
                            }
                        }
                    }
                }
            }
            tracker = SelectionTracker.Builder(
                selectionId,
                this,
                keyProvider,
                detailsLookup,
                StorageStrategy.createStringStorage()
            )
                .withSelectionPredicate(SelectionPredicates.createSelectAnything())
                .build()
                .also {
                    // The first selection change starts the action mode, and its title shows the
                    // count, for example 1 after the first photo; when the selection becomes empty
                    // the mode is finished.
                    it.addObserver(
                        object : SelectionTracker.SelectionObserver<String>() {
                            override fun onSelectionChanged() {
                                super.onSelectionChanged()
                                if (actionMode == null) {
                                    actionMode =
                                        this@FacebookPickerActivity.startSupportActionMode(
                                            actionModeCallback
                                        )
                                }
                                if (tracker.hasSelection()) {
                                    actionMode?.apply {
                                        this.setTitle(
                                            getString(
                                                R.string.d_items_selected,
                                                tracker.selection.size()
                                            )
                                        )
                                    }
                                } else {
                                    actionMode?.apply {
                                        finish()
                                    }
                                }
                            }
                        }
                    )
                }
        }

        // Both download panels are padded for the bottom inset; the failed panel's retry button
        // calls reload, which in DOWNLOAD_ERROR restarts the download of the pending photos.
        downloadProgressView.run {
            applyBottomInsetPadding(this)
        }
        downloadFailedView.run {
            applyBottomInsetPadding(this)
            StatusBanner.showMessage(
                this,
                BannerHelper.BannerKind.ERROR,
                R.string.download_error_title,
                R.string.gdrive_download_error,
                R.string.d_retry,
            ) {
                viewModel.reload()
            }
        }

        // pop first leaves a download screen or goes up one folder; only when it reports nothing
        // to pop does BaseActivity's back handling run.
        onBackPressedDispatcher.addCallback(
            object : OnBackPressedCallback(true) {
                override fun handleOnBackPressed() {
                    if (!viewModel.pop(listView)) {
                        handleBackPressedCallback()
                    }
                }
            }
        )

        // Drops a search left over from before the recreation
        if (savedInstanceState != null) {
            // clearSearch pops the temporary search folder, so the restored screen shows the
            // folder where the search began.
            viewModel.clearSearch(listView)
        }

        // Each state shows one panel, except ITEMS_LOADING, which shows the list and the linear
        // progress bar together.
        viewModel.state.observe(this) { state ->
            loginButtonView.isVisible = state == State.SIGN_IN_BUTTON
            progressView.isVisible = state == State.SIGN_IN_PROCESSING
            refreshView.isVisible = state in arrayOf(State.ITEMS, State.ITEMS_LOADING)
            progressLinearView.isVisible = state == State.ITEMS_LOADING
            downloadProgressView.isVisible = state == State.DOWNLOAD_PROCESSING
            downloadFailedView.isVisible = state == State.DOWNLOAD_ERROR
        }

        // A null title means no folder is open, so refresh is disabled; the root and search
        // folders have an empty name, which shows the default title while refresh stays enabled.
        viewModel.folderTitle.observe(this) { folderTitle ->
            val title = if (folderTitle.isNullOrEmpty()) {
                getString(R.string.title_facebook)
            } else {
                folderTitle
            }
            setTitle(title)
            refreshView.isEnabled = folderTitle != null
        }

        // The adapter keeps its own copy and redraws everything, since the view model publishes
        // whole new lists.
        viewModel.items.observe(this) { items ->
            adapter.items.clear()
            adapter.items.addAll(items)
            adapter.notifyDataSetChanged()
        }

        // Set only after every chosen photo was downloaded; the Intent carries the file URIs as
        // EXTRA_STREAM.
        viewModel.shareResult.observe(this) { activityResult ->
            if (activityResult != null) {
                setResult(Activity.RESULT_OK, activityResult)
                finish()
            }
        }
    }

    /**
     * The tracker writes its selection under selectionId before the default state is saved.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        tracker.onSaveInstanceState(outState)
        super.onSaveInstanceState(outState)
    }

    /**
     * The selection is restored before super, ahead of the view hierarchy state.
     */
    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        tracker.onRestoreInstanceState(savedInstanceState)
        super.onRestoreInstanceState(savedInstanceState)
    }

    /**
     * Also called by the action mode with its own menu, so both menus get the same items, the same
     * checked options and a state observer that hides their items unless the list is showing.
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        MenuCompat.setGroupDividerEnabled(menu, true)
        menuInflater.inflate(R.menu.gdrive_picker, menu)

        val searchItem = menu.findItem(R.id.search)
        if (searchItem != null) {
            val searchView = searchItem.actionView as SearchView
            // Cleared when a suggestion or a query is picked, so that losing focus keeps the search
            val searchSuggestionsSelected = booleanArrayOf(true)
            // Query refinement adds the arrow on each suggestion that copies it into the query
            // box.
            searchView.setQueryRefinementEnabled(true)
            val searchManager = ContextCompat.getSystemService(this, SearchManager::class.java)
            searchView.setSearchableInfo(searchManager?.getSearchableInfo(componentName))
            searchView.setOnSuggestionListener(
                object : SearchView.OnSuggestionListener {
                    override fun onSuggestionSelect(position: Int) = false

                    override fun onSuggestionClick(position: Int): Boolean {
                        searchSuggestionsSelected[0] = false
                        searchView.clearFocus()
                        return false
                    }
                }
            )
            searchView.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
                override fun onQueryTextSubmit(query: String?): Boolean {
                    searchSuggestionsSelected[0] = false
                    searchView.clearFocus()
                    return false
                }

                override fun onQueryTextChange(newText: String?): Boolean {
                    return false
                }
            })
            // Trace: when focus changes with no pick made, the flag is still true, so with no
            // active search the search collapses and with one the box gets the active query back;
            // after a pick the flag is false, nothing is undone, and the flag is reset to true for
            // next time.
            searchView.setOnQueryTextFocusChangeListener { _, hasFocus ->
                contentLocker.isVisible = hasFocus
                if (searchSuggestionsSelected[0]) {
                    if (viewModel.searchQuery == null) {
                        searchItem.collapseActionView()
                    } else {
                        searchView.setQuery(viewModel.searchQuery, false)
                    }
                }
                searchSuggestionsSelected[0] = true
            }
            // Collapsing the search view ends the search and returns to the folder it was started
            // from.
            searchItem.setOnActionExpandListener(object : MenuItem.OnActionExpandListener {
                override fun onMenuItemActionCollapse(item: MenuItem): Boolean {
                    viewModel.clearSearch(listView)
                    return true
                }

                override fun onMenuItemActionExpand(item: MenuItem): Boolean {
                    return true
                }
            })
        }

        val showAsMenuId = if (viewModel.showAs == "list") {
            R.id.view_as_list
        } else {
            R.id.view_as_grid
        }
        menu.findItem(showAsMenuId)?.setChecked(true)

        val sortBy = viewModel.sortBy
        // An unknown stored value maps to -1, findItem returns null for it and no sort option is
        // checked.
        val sortByMenuId = when (sortBy) {
            "title_asc" -> R.id.title_asc
            "title_desc" -> R.id.title_desc
            "modify_newer_first" -> R.id.modify_newer_first
            "modify_older_first" -> R.id.modify_older_first
            else -> -1
        }
        menu.findItem(sortByMenuId)?.setChecked(true)

        // Menu items are shown only while the list is showing.
        viewModel.state.observe(this) { state ->
            menu.forEach {
                it.setVisible(
                    state in arrayOf(State.ITEMS, State.ITEMS_LOADING)
                )
            }
        }
        return super.onCreateOptionsMenu(menu)
    }

    /**
     * A submitted search arrives as a new intent; the query is saved to recent suggestions, and
     * clearSearch runs first so a second search replaces the first instead of stacking two
     * temporary folders. A missing query becomes an empty string.
     */
    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        if (Intent.ACTION_SEARCH == intent?.action) {
            intent.getStringExtra(SearchManager.QUERY).let { query ->
                FacebookSearchSuggestionsProvider.saveRecentQuery(application, query ?: "")
                viewModel.clearSearch(listView)
                viewModel.search(query ?: "", listView)
            }
        }
    }

    /**
     * Sort options persist the choice and re-sort the current list; view options persist the mode
     * and then set the span count for it.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.logout -> {
                AlertDialogBuilder(this)
                    .setTitle(R.string.sign_out)
                    .setMessage(R.string.gdrive_log_out_warning)
                    .setPositiveButton(R.string.proceed) { _, _ ->
                        viewModel.clearSearch(listView)
                        viewModel.signOut()
                    }
                    .setNegativeButton(R.string.cancel, null)
                    .show()
                return true
            }

            R.id.modify_older_first -> {
                viewModel.setSorting("modify_older_first")
                item.setChecked(true)
                return true
            }

            R.id.modify_newer_first -> {
                viewModel.setSorting("modify_newer_first")
                item.setChecked(true)
                return true
            }

            R.id.title_desc -> {
                viewModel.setSorting("title_desc")
                item.setChecked(true)
                return true
            }

            R.id.title_asc -> {
                viewModel.setSorting("title_asc")
                item.setChecked(true)
                return true
            }

            R.id.view_as_grid -> {
                viewModel.setShowAs("thumbnails")
                item.setChecked(true)
                // setShowAs writes the preference before this line, so gridSpanCount already
                // reflects the new mode.
                val layoutManager = listView.layoutManager as GridLayoutManager
                layoutManager.spanCount = gridSpanCount
                return true
            }

            R.id.view_as_list -> {
                viewModel.setShowAs("list")
                item.setChecked(true)
                val layoutManager = listView.layoutManager as GridLayoutManager
                layoutManager.spanCount = gridSpanCount
                return true
            }

            else -> {
                return super.onOptionsItemSelected(item)
            }
        }
    }

    /**
     * In grid mode the column count is the screen width over 160dp in pixels, for example 1080 px
     * wide at density 2.75 gives 1080 / 440 = 2 columns.
     */
    override val gridSpanCount: Int
        get() {
            return if (viewModel.showAs == "list") {
                grid
            } else {
                resources.displayMetrics.widthPixels / (resources.displayMetrics.density * 160).toInt()
            }
        }

    /**
     * Thumbnail size in pixels: 40dp in list mode and 128dp in grid mode, converted with the
     * display density; used as the Coil request size.
     */
    private val itemSpacing: Int
        get() = ((if (viewModel.showAs == "list") 40f else 128f) * resources.displayMetrics.density).toInt()

    /**
     * Padding around the gray placeholder icon: 8dp in list mode and a quarter of 128dp, that is
     * 32dp, in grid mode.
     */
    private val itemPadding: Int
        get() = ((if (viewModel.showAs == "list") 8f else 128f / 4) * resources.displayMetrics.density).toInt()

    /**
     * Holds the picker's state machine, folder navigation, Graph API loading and the download of
     * picked photos; every LiveData is written on the main thread, including after the IO work in
     * its coroutines.
     */
    class PickerViewModel(private val app: Application) :
        AndroidViewModel(app) {

        companion object {

            /**
             * Lives in the companion, so it is shared by all view model instances for the life of
             * the process; entries are removed before each reload and all are dropped on sign-out.
             */
            private val itemCache = LinkedHashMap<String, List<Any?>>() // folder id -> items
            /**
             * Parses timestamps whose zone offset is written as digits without a colon, as
             * produced by the Z pattern letter.
             */
            private val dateFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US)

            /**
             * Any parse failure or null result gives 0, which hides the date in the list and puts
             * the item first when sorting oldest first.
             */
            private fun parseTimestamp(dateString: String) =
                try {
                    dateFormat.parse(dateString)?.time ?: 0L
                } catch (e: Exception) {
                    AppLog.error(e)
                    0L
                }

            /**
             * Reverse of toJson using the same keys; anything but a JSONObject, such as
             * JSONObject.NULL from a saved stack, becomes null.
             */
            fun parseFolder(json: Any?): FolderItem? {
                if (json !is JSONObject) {
                    return null
                }
                return FolderItem(
                    name = json.optString("name"),
                    coverImageUrl = json.optString("cover"),
                    date = json.optLong("date"),
                    id = json.optString("id"),
                )
            }

            fun toJson(folderItem: FolderItem?): JSONObject? {
                if (folderItem == null) {
                    return null
                }
                return JSONObject().apply {
                    put("name", folderItem.name)
                    put("cover", folderItem.coverImageUrl)
                    put("date", folderItem.date)
                    put("id", folderItem.id)
                }
            }
        }

        // Identifies the newest load; a finished load applies its result only if this still
        // matches, and clearSearch and signOut set it to null so running loads are ignored.
        private var loadingToken: String? = null
        // Photos of the last setImages call; reload uses them to retry, and a finished download
        // applies its result only while this still holds the same list.
        private var pendingImages: List<ImageItem>? = null
        private val prefs = PreferenceManager.getDefaultSharedPreferences(app)
        // Property initializers run in order, so prefs is ready before the stack and folder are
        // read from it.
        private val folderStack = ArrayDeque<FolderItem?>(restoreStack())
        private var currentFolder: FolderItem? = restoreFolder()
        // Keyed by FolderItem instances, which have no equals override, so a scroll state is found
        // only for the same instance that was pushed.
        private val scrollStates = mutableMapOf<FolderItem?, SparseArray<Parcelable>>()

        // Starts on the list when a Facebook access token is active, otherwise on the sign-in
        // button.
        val state = MutableLiveData(
            if (AccessToken.isCurrentAccessTokenActive()) State.ITEMS else State.SIGN_IN_BUTTON
        )
        val folderTitle = MutableLiveData<String?>(currentFolder?.name)
        val items = MutableLiveData<List<Any?>>(emptyList())
        val shareResult = MutableLiveData<Intent?>()
        var searchQuery: String? = null
            private set
        private val client = OkHttpClient.Builder().build()

        val showAs: String? get() = prefs.getString("facebook_picker_show_as", "thumbnails")
        val sortBy: String? get() = prefs.getString("facebook_picker_sort_by", "title_asc")

        // With an active token, shows the saved folder at once from the cache or starts loading
        // it; with no saved folder the list stays empty.
        init {
            if (state.value == State.ITEMS) {
                items.value = fetchItemsFor(currentFolder)
            }
        }

        // Trace: a new token is stored, state becomes ITEMS_LOADING, the folder's cache entry is
        // dropped and an empty list is shown; the request then runs off the main thread. If the
        // token still matches when it returns, the items are sorted and shown and state goes back
        // to ITEMS. A failed request shows an empty list.
        private fun loadItemsFor(folderItem: FolderItem) {
            val token = UUID.randomUUID().toString()
            loadingToken = token
            state.value = State.ITEMS_LOADING
            itemCache.remove(folderItem.id)
            items.value = prepareItems(emptyList())
            viewModelScope.launch {
                val loaded = try {
                    requestItems(folderItem.id)
                } catch (e: Exception) {
                    null
                }
                // Ignores results of a load that was replaced by a newer one
                if (loadingToken == token) {
                    // Search results are not cached, since the id would be the query rather than a
                    // folder.
                    if (searchQuery == null && loaded != null) {
                        itemCache[folderItem.id] = loaded
                    }
                    items.value = prepareItems(loaded ?: emptyList())
                    state.value = State.ITEMS
                    loadingToken = null
                }
            }
        }

        // Picks the Graph path: while searching the user's uploaded photos, filtered by name; with
        // a folder id that album's photos; with the empty root id the user's albums. Pages of up
        // to 1000 items are fetched one after another and collected into one list; any failure is
        // logged and rethrown to loadItemsFor.
        private suspend fun requestItems(folderId: String): List<Any?> {
            // Takes a rendition if its width or its height is below the current best, not its
            // area; for 800x600, 400x300, 200x500 it moves to 400x300 and then to 200x500. Returns
            // "" for no array, which loadImage shows as the no-image fallback.
            fun smallestSource(images: JSONArray?): String {
                if (images == null) {
                    return ""
                }
                var width = Int.MAX_VALUE
                var height = Int.MAX_VALUE
                var source = ""
                for (i in 0 until images.length()) {
                    val image = images.optJSONObject(i) ?: continue
                    val imageWidth = image.optInt("width")
                    val imageHeight = image.optInt("height")
                    if (imageWidth < width || imageHeight < height) {
                        width = imageWidth
                        height = imageHeight
                        source = image.optString("source")
                    }
                }
                return source
            }

            // Mirror of smallestSource: a rendition wins if its width or its height is above the
            // current best; the result is the URL downloaded by setImages.
            fun largestSource(images: JSONArray?): String {
                if (images == null) {
                    return ""
                }
                var width = Int.MIN_VALUE
                var height = Int.MIN_VALUE
                var source = ""
                for (i in 0 until images.length()) {
                    val image = images.optJSONObject(i) ?: continue
                    val imageWidth = image.optInt("width")
                    val imageHeight = image.optInt("height")
                    if (imageWidth > width || imageHeight > height) {
                        width = imageWidth
                        height = imageHeight
                        source = image.optString("source")
                    }
                }
                return source
            }

            return withContext(Dispatchers.IO) {
                val result = ArrayList<Any?>()
                try {
                    // "" makes the first request go out without an after cursor. The loop ends
                    // when paging has no next link; a null response, as on an error, fails the load.
                    var after: String? = ""
                    while (after != null) {
                        val graphPath = if (searchQuery != null) {
                            "me/photos/uploaded"
                        } else if (folderId.isNotEmpty()) {
                            "$folderId/photos"
                        } else {
                            "me/albums"
                        }
                        val parameters = Bundle()
                        parameters.putInt("limit", 1000)
                        parameters.putString(
                            "fields",
                            if (folderId.isNotEmpty()) "id,name,updated_time,images"
                            else "id,name,updated_time,cover_photo{images}"
                        )
                        if (!after.isNullOrEmpty()) {
                            parameters.putString("after", after)
                        }
                        val response = GraphRequest(
                            AccessToken.getCurrentAccessToken(),
                            graphPath,
                            parameters,
                            HttpMethod.GET,
                        ).executeAndWait().jsonObject
                        if (response != null) {
                            // A cursor is kept only when paging has a next link, so the last page
                            // yields null and ends the loop; a page with a next link sends its
                            // after cursor on the next request.
                            after = response.optJSONObject("paging")
                                ?.takeIf { it.has("next") }
                                ?.optJSONObject("cursors")
                                ?.optString("after")
                            val data = response.optJSONArray("data")
                            if (data != null) {
                                for (i in 0 until data.length()) {
                                    val json = data.optJSONObject(i) ?: continue
                                    // While searching the id is the query
                                    if (searchQuery != null && !json.optString("name").contains(folderId)) {
                                        continue
                                    }
                                    val item = if (folderId.isNotEmpty()) {
                                        ImageItem(
                                            name = json.optString("name"),
                                            previewImageUrl = smallestSource(json.optJSONArray("images")),
                                            date = parseTimestamp(json.optString("updated_time")),
                                            id = json.optString("id"),
                                            downloadImageUrl = largestSource(json.optJSONArray("images")),
                                        )
                                    } else {
                                        FolderItem(
                                            name = json.optString("name"),
                                            coverImageUrl = smallestSource(
                                                json.optJSONObject("cover_photo")?.optJSONArray("images")
                                            ),
                                            date = parseTimestamp(json.optString("updated_time")),
                                            id = json.optString("id"),
                                        )
                                    }
                                    result.add(item)
                                }
                            }
                        } else {
                            throw Exception("Response is null")
                        }
                    }
                } catch (e: Exception) {
                    AppLog.error(e)
                    throw e
                }
                result
            }
        }

        private fun prepareItems(itemsUnsorted: List<Any?> = emptyList()): List<Any?> =
            sortItemsFor(itemsUnsorted)

        // Placeholders stay first, folders come before photos, and each group is sorted by title
        // without regard to case or by date; an unknown sort key keeps the order as loaded. Items
        // with equal keys keep their loaded order.
        private fun sortItemsFor(itemsUnsorted: List<Any?>): List<Any?> =
            when (sortBy) {
                "title_asc" -> {
                    val nullsAtStart = itemsUnsorted.filter { it == null }
                    val subfolders = itemsUnsorted.filterIsInstance<FolderItem>()
                        .sortedWith(compareBy(String.CASE_INSENSITIVE_ORDER) { it.name })
                    val files = itemsUnsorted.filterIsInstance<ImageItem>()
                        .sortedWith(compareBy(String.CASE_INSENSITIVE_ORDER) { it.name })
                    nullsAtStart + subfolders + files
                }

                "title_desc" -> {
                    val nullsAtStart = itemsUnsorted.filter { it == null }
                    val subfolders = itemsUnsorted.filterIsInstance<FolderItem>()
                        .sortedWith(compareByDescending(String.CASE_INSENSITIVE_ORDER) { it.name })
                    val files = itemsUnsorted.filterIsInstance<ImageItem>()
                        .sortedWith(compareByDescending(String.CASE_INSENSITIVE_ORDER) { it.name })
                    nullsAtStart + subfolders + files
                }

                "modify_newer_first" -> {
                    val nullsAtStart = itemsUnsorted.filter { it == null }
                    val subfolders = itemsUnsorted.filterIsInstance<FolderItem>().sortedByDescending { it.date }
                    val files = itemsUnsorted.filterIsInstance<ImageItem>().sortedByDescending { it.date }
                    nullsAtStart + subfolders + files
                }

                "modify_older_first" -> {
                    val nullsAtStart = itemsUnsorted.filter { it == null }
                    val subfolders = itemsUnsorted.filterIsInstance<FolderItem>().sortedBy { it.date }
                    val files = itemsUnsorted.filterIsInstance<ImageItem>().sortedBy { it.date }
                    nullsAtStart + subfolders + files
                }

                else -> {
                    itemsUnsorted
                }
            }

        // The preference is written first, so lists that arrive later are sorted by the new key
        // too; an empty current list is left alone.
        fun setSorting(sortBy: String) {
            prefs.edit {
                putString("facebook_picker_sort_by", sortBy)
            }
            val itemsUnsorted = items.value
            if (!itemsUnsorted.isNullOrEmpty()) {
                items.value = sortItemsFor(itemsUnsorted)
            }
        }

        // No folder gives an empty list; a cached folder is shown sorted without a request;
        // otherwise a load starts and an empty list stands in until it finishes.
        private fun fetchItemsFor(folderItem: FolderItem?): List<Any?> {
            if (folderItem == null) {
                return emptyList()
            }
            itemCache[folderItem.id]?.let { items ->
                return prepareItems(items)
            }

            loadItemsFor(folderItem)
            return prepareItems()
        }

        // Each photo is written to the cache directory as its id plus .jpg, replacing an earlier
        // file of that name; one failed download fails the whole batch. The result is applied only
        // if state is still DOWNLOAD_PROCESSING and no newer call replaced the list, so backing
        // out of the download drops it. On success outside a search the stack and folder are saved
        // so the next visit opens the same folder.
        fun setImages(images: List<ImageItem>) {
            pendingImages = images
            state.value = State.DOWNLOAD_PROCESSING
            folderTitle.value = pendingImages?.joinToString(", ") { it.name }
            viewModelScope.launch {
                val uris = withContext(Dispatchers.IO) {
                    // Downloads the full-size images into the cache
                    try {
                        images.map { image ->
                            val file = File(app.cacheDir, image.id + ".jpg")
                            client.newCall(Request.Builder().url(image.downloadImageUrl).build()).execute()
                                .use { response ->
                                    if (!response.isSuccessful) {
                                        throw IOException(response.message)
                                    }
                                    file.outputStream().use { output ->
                                        response.body!!.byteStream().copyTo(output)
                                    }
                                }
                            Uri.fromFile(file)
                        }
                    } catch (e: Exception) {
                        AppLog.error(e)
                        null
                    }
                }
                if (state.value == State.DOWNLOAD_PROCESSING && images == pendingImages) {
                    if (uris != null) {
                        if (searchQuery == null) {
                            saveStackFor(folderStack)
                            saveFolder(currentFolder)
                        }
                        shareResult.value = Intent()
                            .putParcelableArrayListExtra(Intent.EXTRA_STREAM, ArrayList(uris))
                    } else {
                        state.value = State.DOWNLOAD_ERROR
                    }
                }
            }
        }

        // Does nothing without an active search; otherwise any running search load is orphaned and
        // the temporary search folder is popped.
        fun clearSearch(listView: RecyclerView) {
            if (searchQuery != null) {
                searchQuery = null
                loadingToken = null
                if (state.value == State.ITEMS_LOADING) state.value = State.ITEMS
                pop(listView)
            }
        }

        // The temporary folder has an empty name, so the title shows the default Facebook title
        // while the search results are listed.
        fun search(query: String, listView: RecyclerView) {
            searchQuery = query
            push(FolderItem(name = "", coverImageUrl = "", date = 0, id = query), listView)
        }

        // The current folder, possibly null at the root, goes on the stack together with the
        // list's view state, so pop can return to the same scroll position.
        fun push(folder: FolderItem, listView: RecyclerView) {
            folderStack.addLast(currentFolder)
            SparseArray<Parcelable>().apply {
                listView.saveHierarchyState(this)
                scrollStates[currentFolder] = this
            }
            reloadFolder(folder)
        }

        // Returns whether back was handled. From a download screen it goes back to the list and
        // restores the folder title that setImages replaced; in ITEMS with a non-empty stack it
        // opens the previous folder and restores its scroll state. During ITEMS_LOADING it returns
        // false, so back goes on to the activity.
        fun pop(listView: RecyclerView): Boolean {
            return if (state.value in arrayOf(State.DOWNLOAD_PROCESSING, State.DOWNLOAD_ERROR)) {
                state.value = State.ITEMS
                folderTitle.value = currentFolder?.name
                true
            } else if (state.value == State.ITEMS && folderStack.isNotEmpty()) {
                reloadFolder(folderStack.removeLast())
                // Restore view position
                scrollStates.remove(currentFolder)?.let { array ->
                    listView.restoreHierarchyState(array)
                }
                true
            } else {
                false
            }
        }

        // A successful sign-in opens the root folder, whose empty id lists the user's albums, and
        // saves it as the folder to reopen.
        fun onSignIn(success: Boolean) {
            if (success) {
                state.value = State.ITEMS
                val folder = FolderItem(name = "", coverImageUrl = "", date = 0, id = "")
                reloadFolder(folder)
                saveFolder(folder)
                return
            }
            state.value = State.SIGN_IN_BUTTON
        }

        // Only shows progress; the login itself is run by the LoginButton.
        fun signIn() {
            state.value = State.SIGN_IN_PROCESSING
        }

        // After a failed download, retries the same photos; while the list is shown, reloads the
        // current folder and bypasses the cache. Other states are ignored.
        fun reload() {
            if (state.value == State.DOWNLOAD_ERROR) {
                pendingImages?.let {
                    setImages(it)
                }
            } else if (state.value == State.ITEMS) {
                currentFolder?.let {
                    loadItemsFor(it)
                }
            }
        }

        // Only persists the mode; the activity updates the span count itself.
        fun setShowAs(showAs: String) {
            prefs.edit {
                putString("facebook_picker_show_as", showAs)
            }
        }

        // Logs out and clears navigation, scroll states, persisted folder and stack and the shared
        // cache, then shows the sign-in button with no title and an empty list.
        fun signOut() {
            LoginManager.getInstance().logOut()
            loadingToken = null
            folderStack.clear()
            scrollStates.clear()
            saveStackFor(emptyList())
            currentFolder = null
            saveFolder(null)
            itemCache.clear()

            state.value = State.SIGN_IN_BUTTON
            folderTitle.value = null
            items.value = emptyList()
        }

        // State is set to ITEMS before fetching, and fetchItemsFor switches it to ITEMS_LOADING
        // when it has to load.
        private fun reloadFolder(folderItem: FolderItem?) {
            currentFolder = folderItem
            state.value = State.ITEMS
            folderTitle.value = folderItem?.name
            items.value = fetchItemsFor(folderItem)
        }

        // No folder is stored as the text "null", which restoreFolder reads back as no folder.
        private fun saveFolder(folderItem: FolderItem?) {
            prefs.edit {
                putString(
                    "facebook_folder",
                    (toJson(folderItem) ?: JSONObject.NULL).toString(),
                )
            }
        }

        // Null entries are kept as JSON null so the restored stack has the same length and order.
        private fun saveStackFor(array: List<FolderItem?>) {
            prefs.edit {
                val json = JSONArray().apply {
                    array.forEach { element ->
                        put(toJson(element) ?: JSONObject.NULL)
                    }
                }
                putString("facebook_stack", json.toString())
            }
        }

        // An empty or "null" value means no saved folder; malformed JSON is logged and also gives
        // null.
        private fun restoreFolder(): FolderItem? {
            return try {
                prefs.getString("facebook_folder", "")
                    ?.takeIf { it.isNotEmpty() && it != "null" }
                    ?.let(::JSONObject)
                    ?.let(::parseFolder)
            } catch (e: Exception) {
                AppLog.error(e)
                null
            }
        }

        // Each saved entry goes back through parseFolder, so JSON null entries come back as null;
        // malformed data is logged and gives an empty stack.
        private fun restoreStack(): List<FolderItem?> {
            return try {
                mutableListOf<FolderItem?>().apply {
                    prefs.getString("facebook_stack", "")
                        ?.takeIf { it.isNotEmpty() && it != "null" }
                        ?.let(::JSONArray)
                        ?.run {
                            repeat(length()) { index ->
                                add(parseFolder(opt(index)))
                            }
                        }
                }
            } catch (e: Exception) {
                AppLog.error(e)
                emptyList()
            }
        }
    }

    /**
     * Stores recent search queries for the picker's search view under an authority read from a
     * string resource.
     */
    class FacebookSearchSuggestionsProvider : BaseProvider() {
        companion object {

            fun authority(context: Context?): String {
                // Without a context the authority is an empty string.
                return context?.getString(R.string.search_suggestions_authority_facebook) ?: ""
            }

            fun saveRecentQuery(context: Context, query: String) {
                BaseProvider.saveQuery(
                    context,
                    authority(context),
                    query,
                )
            }
        }

        override fun onCreate(): Boolean {
            setupSuggestions(authority(context))
            return super.onCreate()
        }
    }

    /**
     * Starts the picker with no input and reads the downloaded file URIs from EXTRA_STREAM; the
     * result code is not checked, and a missing intent gives null.
     */
    class PickerContract : ActivityResultContract<Void?, ArrayList<Uri>?>() {

        override fun createIntent(context: Context, input: Void?): Intent {
            return Intent(context, FacebookPickerActivity::class.java)
        }

        override fun parseResult(resultCode: Int, intent: Intent?): ArrayList<Uri>? {
            // API 33 and later use the typed overload; older versions use the deprecated untyped
            // call.
            return if (Build.VERSION.SDK_INT >= 33) {
                intent?.getParcelableArrayListExtra(Intent.EXTRA_STREAM, Uri::class.java)
            } else {
                @Suppress("DEPRECATION")
                intent?.getParcelableArrayListExtra(Intent.EXTRA_STREAM)
            }
        }
    }

    /**
     * Plain class with identity equality, which matters for scrollStates keys; an empty id stands
     * for the album list root and during a search the id holds the query.
     */
    class FolderItem(
        val name: String,
        val coverImageUrl: String,
        val date: Long,
        val id: String,
    )

    /**
     * previewImageUrl is the smallest rendition for thumbnails; downloadImageUrl is the largest
     * one, fetched by setImages.
     */
    class ImageItem(
        val name: String,
        val previewImageUrl: String,
        val date: Long,
        val id: String,
        val downloadImageUrl: String,
    )

    /**
     * ITEMS_LOADING differs from ITEMS only by the progress bar; the two download states hide the
     * list until pop or a result moves on.
     */
    enum class State {
        SIGN_IN_BUTTON,
        SIGN_IN_PROCESSING,
        ITEMS,
        ITEMS_LOADING,
        DOWNLOAD_PROCESSING,
        DOWNLOAD_ERROR,
        ;
    }

    /**
     * The layout id comes from getItemViewType, so both item layouts must contain all six views
     * looked up here; item is set on bind and read by the click listeners.
     */
    private class ItemViewHolder(
        parent: ViewGroup,
        layout: Int
    ) :
        RecyclerView.ViewHolder(
            LayoutInflater.from(parent.context)
                .inflate(layout, parent, false)
        ) {
        val thumbnail: ImageView = itemView.findViewById(R.id.picture)
        val titleView: TextView = itemView.findViewById(R.id.name)
        val dateView: TextView = itemView.findViewById(R.id.date)
        val overlayView: View = itemView.findViewById(R.id.overlay)
        val checkView: View = itemView.findViewById(R.id.check)
        val badgeView: View = itemView.findViewById(R.id.badge)

        var item: Any? = null
    }
}
