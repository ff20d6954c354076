/*
 * Lets the user sign in to a remote storage service over OAuth, browse and search its folders in a
 * grid, and pick one file, which is downloaded and returned to the caller as an activity result.
 * The activity holds only views and menus. Every user action goes to BoxPickerViewModel, which
 * keeps the folder stack, tokens, sort order and search query and talks to the service through
 * OkHttp. The view model publishes four LiveData streams (state, title, items and result intent),
 * and the activity observes them to show or hide its panels and fill ItemAdapter. Sign-in leaves
 * the app for the browser and comes back through onNewIntent with an authorization code, and
 * search submits arrive the same way. Folder listings are cached in a map shared by all view-model
 * instances, while the folder path and tokens live in preferences so a later launch resumes where
 * the last pick was made.
 */
package com.torrofen.printhand

import android.app.Activity
import android.app.Application
import android.app.SearchManager
import android.content.Context
import android.content.Intent
import android.content.res.ColorStateList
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
import androidx.core.content.ContextCompat
import androidx.core.content.edit
import androidx.core.view.MenuCompat
import androidx.core.view.isVisible
import androidx.core.widget.ImageViewCompat
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import app.diagnostics.AppLog
import net.HttpClientConfigurer as HttpClientSetup
import okhttp3.FormBody
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONArray
import org.json.JSONObject
import app.menu.AlertDialogBuilder
import res.ResourceIds
import res.drawableIds
import res.layoutIds
import res.menuIds
import res.viewIds
import app.diagnostics.AppPreferences
import app.diagnostics.BrowserLauncherKt.openInBrowser

/**
 * Hosts the picker screen; state that must outlive recreation lives in BoxPickerViewModel, so the
 * views here are rebuilt from its LiveData each time.
 */
class BoxPickerActivity : BaseActivity() {
    /**
     * One file entry of a listing; instances compare by identity, which downloadFile relies on
     * when it checks whether a finished download still belongs to the current file.
     */
    class FileItem(
        val name: String,
        val modifiedAt: Long,
        val type: FileType,
        val id: String,
    ) {
        /**
         * Chosen from the file extension while a listing is parsed; it selects both the icon and
         * its tint in onBindViewHolder, and UNKNOWN also shows the overflow button.
         */
        enum class FileType {
            UNKNOWN,
            IMAGE,
            TEXT_PLAIN,
            TEXT_HTML,
            DOCUMENT_PDF,
            DOCUMENT_TEXT,
            DOCUMENT_SHEET,
            DOCUMENT_PRESENTATION,
        }
    }

    /**
     * One folder entry; the root is represented as null rather than as an instance, and a search
     * is represented as an instance whose id holds the query text. Being a plain class, it is
     * compared by identity when used as a map key.
     */
    class FolderItem(
        val name: String,
        val modifiedAt: Long,
        val id: String,
    )

    /**
     * Drives which panel is visible: the activity maps each value to one of login button, sign-in
     * spinner, list (plus a linear progress bar for ITEMS_LOADING), download progress or download
     * error.
     */
    enum class ViewState {
        SIGN_IN_BUTTON,
        SIGN_IN_PROCESSING,
        ITEMS,
        ITEMS_LOADING,
        DOWNLOAD_PROCESSING,
        DOWNLOAD_ERROR,
    }

    /**
     * Contract for callers that want a file from this picker; it needs no input.
     */
    class FilePickContract : ActivityResultContract<Void?, FilePickContract.PickedFile?>() {
        class PickedFile(val uri: Uri, val mimeType: String)

        override fun createIntent(context: Context, v: Void?): Intent = Intent(context, BoxPickerActivity::class.java)

        /**
         * Builds the result only from the returned intent's data Uri and MIME type, so a result
         * whose intent lacks either yields null; resultCode itself is not read.
         */
        override fun parseResult(resultCode: Int, intent: Intent?): PickedFile? {
            val data = intent?.data
            val type = intent?.type
            return if (data != null && type != null) {
                PickedFile(data, type)
            } else {
                null
            }
        }
    }

    class BoxSearchSuggestionsProvider : BaseProvider() {
        /**
         * Registers the suggestion authority before the base provider initialises.
         */
        override fun onCreate(): Boolean {
            setupSuggestions(getSearchHint(this.context))
            return super.onCreate()
        }

        companion object {
            /**
             * The search authority comes from a string resource; with no context the empty string
             * is returned.
             */
            fun getSearchHint(context: Context?): String = context?.getString(ResourceIds.boxSearchAuthority) ?: ""

            /**
             * Stores a submitted query so it can be offered as a suggestion later; onNewIntent
             * calls this for every ACTION_SEARCH.
             */
            fun saveRecentQuery(context: Context, query: String) {
                BaseProvider.saveQuery(context, getSearchHint(context), query)
            }
        }
    }

    /**
     * Holds the browsing state and all network work. Long calls run in viewModelScope on
     * Dispatchers.IO and hand results back on the main thread, because the LiveData fields are
     * written through value, which must happen on the main thread.
     */
    class BoxPickerViewModel(app: Application) : AndroidViewModel(app) {
        companion object {
            /**
             * Listings keyed by folder id, kept in the companion so they outlive a single view
             * model; search results are never stored here, and signOut empties it.
             */
            private val folderCache = mutableMapOf<String, List<Any?>>()
            /**
             * Pattern for the service's modified_at timestamps, with Locale.US so parsing does not
             * depend on the device language.
             */
            private val dateFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZZZZZ", Locale.US)

            /**
             * Returns epoch milliseconds, or 0 when the text cannot be parsed; 0 makes the adapter
             * hide the date line for that entry.
             */
            private fun parseDate(value: String): Long =
                try {
                    dateFormat.parse(value)?.time ?: 0L
                } catch (ex: Exception) {
                    AppLog.e(ex)
                    0L
                }

            /**
             * Reads a folder written by toJson; anything that is not a JSONObject, including
             * JSONObject.NULL for the root, comes back as null, so a stored stack like [NULL,
             * {folder}] restores as [null, folder].
             */
            fun fromJson(any: Any?): FolderItem? =
                (any as? JSONObject)?.let { obj ->
                    FolderItem(
                        obj.optString("name"),
                        obj.optLong("date"),
                        obj.optString("id"),
                    )
                }

            /**
             * Null in gives null out; callers substitute JSONObject.NULL so the root keeps its
             * place in the saved form.
             */
            fun toJson(item: FolderItem?): JSONObject? =
                item?.let {
                    JSONObject().apply {
                        put("name", it.name)
                        put("date", it.modifiedAt)
                        put("id", it.id)
                    }
                }
        }

        private val application = app
        /**
         * One client for every request, configured by HttpClientSetup; internal visibility lets
         * other code in the module issue requests with the same settings.
         */
        internal val boxClient: OkHttpClient = HttpClientSetup.configure(OkHttpClient.Builder()).build()
        /**
         * OAuth client credentials from resources, sent with every token request.
         */
        private val clientId = app.getString(ResourceIds.boxClientId)
        private val clientSecret = app.getString(ResourceIds.boxClientSecret)

        /**
         * Id of the listing request whose result may still be applied; any newer fetch replaces
         * it, and clearing it makes an in-flight result be dropped.
         */
        private var currentRequestId: String? = null
        private val prefs = AppPreferences.get(app)

        // The service's address: the setting of that name, else the resource
        internal val server = prefs.getString("box_server", null) ?: app.getString(ResourceIds.boxServer)

        /**
         * Folders above the current one, oldest first, with null standing for the root; seeded
         * from preferences so the path saved at the last successful pick is restored.
         */
        private val folderStack = ArrayDeque<FolderItem?>(loadFolderStack())
        private var currentFile: FileItem? = null
        /**
         * The folder being shown, or null for the root; like the stack it starts from the value
         * saved at the last successful download.
         */
        private var currentFolder: FolderItem? = loadCurrentFolder()
        /**
         * Saved RecyclerView hierarchy state for each folder that was left by opening a child, so
         * returning to it restores its scroll position.
         */
        private val folderScrollStates = mutableMapOf<FolderItem?, SparseArray<Parcelable>>()

        /**
         * Starts in the list only when both tokens are stored; otherwise the user must sign in
         * first.
         */
        internal val stateLiveData: MutableLiveData<ViewState> =
            MutableLiveData(
                if (getRefreshToken() != null && getAccessToken() != null) {
                    ViewState.ITEMS
                } else {
                    ViewState.SIGN_IN_BUTTON
                }
            )
        /**
         * Shown as the activity title; null also disables pull-to-refresh.
         */
        private val folderNameLiveData: MutableLiveData<String> = MutableLiveData(currentFolder?.name)
        /**
         * Mixed list of null (up row), FolderItem and FileItem entries, always passed through
         * sortByOrder before being posted.
         */
        private val itemsLiveData: MutableLiveData<List<Any?>> = MutableLiveData(emptyList())
        /**
         * Receives the result intent from a finished download; the activity finishes as soon as it
         * sees a non-null value.
         */
        private val intentLiveData: MutableLiveData<Intent?> = MutableLiveData()

        /**
         * Non-null while search results are shown; it switches fetchFolderItems to the search
         * endpoint and keeps results out of the cache and out of the saved path.
         */
        private var searchQuery: String? = null

        /**
         * A signed-in start immediately lists the restored folder, either from the cache or by
         * starting a fetch.
         */
        init {
            when (stateLiveData.value) {
                ViewState.ITEMS -> {
                    itemsLiveData.value = loadFolderItems(currentFolder)
                }
                else -> Unit
            }
        }

        /**
         * Leaves search mode if it is active: forgets the query, abandons any pending search
         * request and pops back to the folder that was open before the search. Outside a search it
         * does nothing, so callers can run it unconditionally before opening a new search or
         * signing out.
         */
        fun restoreFolderState(listView: RecyclerView) {
            if (searchQuery != null) {
                searchQuery = null
                currentRequestId = null
                // navigateBack only pops in ITEMS, so a search that is still loading must be
                // switched back first.
                if (stateLiveData.value == ViewState.ITEMS_LOADING) stateLiveData.value = ViewState.ITEMS
                navigateBack(listView)
            }
        }

        /**
         * Persists the new order and re-sorts the shown list at once; an empty list needs no
         * re-sort, since later loads read the order afresh.
         */
        fun setSortOrder(by: String) {
            prefs.edit {
                putString("box_picker_sort_by", by)
            }
            val items = itemsLiveData.value
            if (!items.isNullOrEmpty()) {
                itemsLiveData.value = sortByOrder(items)
            }
        }

        /**
         * Drops tokens, the saved path and every cached listing, and clears the pending request id
         * so a listing still loading cannot repopulate the screen.
         */
        fun signOut() {
            currentRequestId = null
            saveRefreshToken(null)
            saveAccessToken(null)
            folderStack.clear()
            folderScrollStates.clear()
            saveFolderStack(emptyList())
            currentFolder = null
            saveCurrentFolder(null)
            folderCache.clear()
            stateLiveData.value = ViewState.SIGN_IN_BUTTON
            folderNameLiveData.value = null
            itemsLiveData.value = emptyList()
        }

        /**
         * Treats a search as a pseudo-folder whose id carries the query, so it is pushed on the
         * stack like any folder and back leaves it. Example: searching invoice from folder A
         * pushes A and shows the default title, since the pseudo-folder's name is empty.
         */
        fun openSearch(query: String, listView: RecyclerView) {
            searchQuery = query
            val folderItem = FolderItem("", 0L, query)
            openFolder(folderItem, listView)
        }

        /**
         * Backs both pull-to-refresh and the error banner's retry button. After a failed download
         * it repeats that download; in the list it refetches the current folder, bypassing the
         * cache. While loading, or at the root, nothing happens.
         */
        fun retryLoad() {
            when {
                stateLiveData.value == ViewState.DOWNLOAD_ERROR -> currentFile?.let { downloadFile(it) }
                stateLiveData.value == ViewState.ITEMS -> currentFolder?.let { fetchFolder(it) }
                else -> Unit
            }
        }

        /**
         * Pushes the folder being left (null at the root) and records the list's scroll state
         * under that same instance before switching, so navigateBack can pop it and find the state
         * again by identity.
         */
        fun openFolder(folder: FolderItem, listView: RecyclerView) {
            folderStack.addLast(currentFolder)
            val scrollState = currentFolder
            val savedState = SparseArray<Parcelable>()
            @Suppress("DEPRECATION")
            listView.saveHierarchyState(savedState)
            folderScrollStates[scrollState] = savedState
            setCurrentFolder(folder)
        }

        /**
         * Returns true when it handled back. During a download or its error it just returns to the
         * current folder's listing; in a settled listing it pops one folder and restores its
         * scroll. Otherwise, including the root and ITEMS_LOADING, it returns false and the
         * activity's default back handling runs.
         */
        fun navigateBack(listView: RecyclerView): Boolean =
            when {
                stateLiveData.value in arrayOf(ViewState.DOWNLOAD_PROCESSING, ViewState.DOWNLOAD_ERROR) -> {
                    stateLiveData.value = ViewState.ITEMS
                    folderNameLiveData.value = currentFolder?.name
                    true
                }

                stateLiveData.value == ViewState.ITEMS && !folderStack.isEmpty() -> {
                    // setCurrentFolder rebuilds the list first, so the saved hierarchy state is
                    // applied to the new contents.
                    setCurrentFolder(folderStack.removeLast())
                    val savedState = folderScrollStates.remove(currentFolder)
                    savedState?.let {
                        @Suppress("DEPRECATION")
                        listView.restoreHierarchyState(it)
                    }
                    true
                }

                else -> false
            }

        /**
         * Second step of sign-in: trades the code from the redirect for a refresh and access token
         * pair. The network call runs on IO, and the follow-up steps switch back to the main
         * thread because they touch LiveData.
         */
        fun exchangeAuthCode(code: String) {
            stateLiveData.value = ViewState.SIGN_IN_PROCESSING
            viewModelScope.launch(Dispatchers.IO) {
                try {
                    val request =
                        Request
                            .Builder()
                            .url("$server/api/oauth2/token")
                            .post(
                                FormBody
                                    .Builder()
                                    .add("grant_type", "authorization_code")
                                    .add("client_id", clientId)
                                    .add("client_secret", clientSecret)
                                    .add("code", code)
                                    .build(),
                            ).build()
                    // use closes the response on every path, including the thrown errors.
                    boxClient.newCall(request).execute().use { response ->
                        if (!response.isSuccessful) throw Exception("Response http ${response.code} :: ${response.message}")
                        val obj = JSONObject(response.body?.string() ?: throw Exception("Response body is null"))
                        val refreshToken = obj.optString("refresh_token")
                        val accessToken = obj.optString("access_token")
                        // optString gives an empty string for a missing key, so an empty value is
                        // how an absent token shows up.
                        if (refreshToken.isEmpty() || accessToken.isEmpty()) throw Exception("Response json is missing tokens")
                        withContext(Dispatchers.Main) {
                            LoadFolderItemsCoroutine(this@BoxPickerViewModel, refreshToken, accessToken)()
                        }
                    }
                } catch (ex: Exception) {
                    // Any failure, whether HTTP, parsing or a missing token, returns the screen to
                    // the sign-in flow through ShowSignInCoroutine.
                    AppLog.e(ex)
                    withContext(Dispatchers.Main) {
                        ShowSignInCoroutine(this@BoxPickerViewModel)()
                    }
                }
            }
        }

        /**
         * First step of sign-in: opens the authorize page in the browser; the redirect that brings
         * the code back is handled in onNewIntent, which forwards it to exchangeAuthCode.
         */
        fun startSignIn(activity: Activity) {
            val url =
                Uri
                    .parse("$server/api/oauth2/authorize?response_type=code")
                    .buildUpon()
                    .appendQueryParameter("client_id", clientId)
                    .build()
            openInBrowser(activity, url)
        }

        /**
         * Records the file and shows its name as the title, then runs DownloadAndOpenCoroutine off
         * the main thread; it yields the result intent, or null on failure.
         */
        fun downloadFile(file: FileItem) {
            currentFile = file
            stateLiveData.value = ViewState.DOWNLOAD_PROCESSING
            folderNameLiveData.value = currentFile?.name
            viewModelScope.launch {
                val intent =
                    withContext(Dispatchers.IO) {
                        DownloadAndOpenCoroutine(this@BoxPickerViewModel, file)()
                    }
                // Applies the outcome only if the user is still waiting on this very file; backing
                // out changes the state and picking another file replaces currentFile, so a late
                // result is discarded.
                if (stateLiveData.value == ViewState.DOWNLOAD_PROCESSING && file == currentFile) {
                    if (intent != null) {
                        // The path is persisted only for real folders, never for a search, so the
                        // next launch reopens where this file was found.
                        if (searchQuery == null) {
                            saveFolderStack(folderStack.toList())
                            saveCurrentFolder(currentFolder)
                        }
                        intentLiveData.value = intent
                    } else {
                        stateLiveData.value = ViewState.DOWNLOAD_ERROR
                    }
                }
            }
        }

        /**
         * Every folder change goes through here, so the title and list always match currentFolder;
         * loadFolderItems may immediately move the state on to ITEMS_LOADING.
         */
        internal fun setCurrentFolder(folder: FolderItem?) {
            currentFolder = folder
            stateLiveData.value = ViewState.ITEMS
            folderNameLiveData.value = folder?.name
            itemsLiveData.value = loadFolderItems(folder)
        }

        private fun sortItems(items: List<Any?> = emptyList()): List<Any?> = sortByOrder(items)

        /**
         * Null (the root) lists nothing and makes no request. A cache hit is shown at once, while
         * a miss starts fetchFolder and returns an empty list in the meantime.
         */
        private fun loadFolderItems(folder: FolderItem?): List<Any?> {
            if (folder == null) return emptyList()
            val cachedItems = folderCache[folder.id]
            return if (cachedItems != null) {
                sortItems(cachedItems)
            } else {
                fetchFolder(folder)
                sortItems()
            }
        }

        /**
         * Always goes to the network, because the cached listing is dropped first and a refresh
         * cannot fall back to stale data. A fresh random id marks this request. When the call
         * ends, its result is applied only if no other fetch, search exit or sign-out has changed
         * currentRequestId since. Failures show as an empty list in ITEMS state.
         */
        private fun fetchFolder(folder: FolderItem) {
            val requestId = UUID.randomUUID().toString()
            currentRequestId = requestId
            stateLiveData.value = ViewState.ITEMS_LOADING
            folderCache.remove(folder.id)
            itemsLiveData.value = sortItems(emptyList())
            viewModelScope.launch {
                val items =
                    try {
                        fetchFolderItems(folder.id)
                    } catch (ex: Exception) {
                        null
                    }
                if (currentRequestId == requestId) {
                    // Search listings share this code path but are not cached, since their id is
                    // the query text.
                    if (searchQuery == null && items != null) folderCache[folder.id] = items
                    itemsLiveData.value = sortItems(items ?: emptyList())
                    stateLiveData.value = ViewState.ITEMS
                    currentRequestId = null
                }
            }
        }

        /**
         * Collects every page of a folder listing, or of a search when searchQuery is set, in
         * which case folderId is the query text. A 401 or a token-expired message refreshes the
         * token and repeats the same page, because offset is left unchanged. Any other error is
         * logged and rethrown to fetchFolder.
         */
        private suspend fun fetchFolderItems(folderId: String): List<Any?> =
            withContext(Dispatchers.IO) {
                val items = mutableListOf<Any?>()
                // Null ends the loop; the next value comes from the offset and limit the server
                // reports, not the ones requested.
                var offset: Int? = 0
                try {
                    while (offset != null) {
                        val url =
                            "$server/2.0" +
                                if (searchQuery != null) {
                                    "/search?type=file&content_types=name"
                                } else {
                                    "/folders/$folderId/items"
                                }
                        val httpUrlBuilder = url.toHttpUrl().newBuilder()
                        if (searchQuery != null) {
                            // In search mode the pseudo-folder id is the query text.
                            httpUrlBuilder.addQueryParameter("query", folderId)
                        }
                        // Requests only the fields parsed below and up to 1000 entries a page; the
                        // access token is read again for each request, so a refresh inside the
                        // loop takes effect on the retry.
                        val request =
                            Request
                                .Builder()
                                .url(
                                    httpUrlBuilder
                                        .addQueryParameter("fields", "id,type,name,modified_at,extension")
                                        .addQueryParameter("limit", "1000")
                                        .addQueryParameter("offset", offset.toString())
                                        .build(),
                                ).header("Authorization", "Bearer ${getAccessToken()}")
                                .get()
                                .build()
                        boxClient.newCall(request).execute().use { response ->
                            when {
                                response.code == 401 ||
                                    response.message.contains("token expired", true) -> {
                                    // expired access_token
                                    if (!refreshAccessToken()) throw Exception("Token refresh failed")
                                }

                                response.isSuccessful -> {
                                    val responseObj =
                                        JSONObject(
                                            response.body?.string()
                                                ?: throw Exception("Response body is null"),
                                        )
                                    val entries = responseObj.optJSONArray("entries")
                                    if (entries != null) {
                                        for (i in 0 until entries.length()) {
                                            // Entries that are not objects are skipped.
                                            val entryObj = entries.optJSONObject(i) ?: continue
                                            val id = entryObj.optString("id")
                                            val type = entryObj.optString("type")
                                            val name = entryObj.optString("name")
                                            val modifiedAt =
                                                parseDate(entryObj.optString("modified_at"))
                                            when (type) {
                                                "folder" -> items.add(FolderItem(name, modifiedAt, id))
                                                "file" -> {
                                                    val extension = entryObj.optString("extension")
                                                    // The first matching test wins, so an extension
                                                    // claimed by two categories gets the type listed
                                                    // earlier here.
                                                    val fileType =
                                                        PrintHandSettings.companion.let { settings ->
                                                            when {
                                                                settings.isImageExtension(extension) -> FileItem.FileType.IMAGE
                                                                settings.isTextExtension(extension) -> FileItem.FileType.TEXT_PLAIN
                                                                settings.isHtmlExtension(extension) -> FileItem.FileType.TEXT_HTML
                                                                settings.isPdfExtension(extension) -> FileItem.FileType.DOCUMENT_PDF
                                                                settings.isWordExtension(extension) -> FileItem.FileType.DOCUMENT_TEXT
                                                                settings.isExcelExtension(extension) -> FileItem.FileType.DOCUMENT_SHEET
                                                                settings.isPowerPointExtension(extension) -> FileItem.FileType.DOCUMENT_PRESENTATION
                                                                else -> FileItem.FileType.UNKNOWN
                                                            }
                                                        }
                                                    items.add(
                                                        FileItem(
                                                            name,
                                                            modifiedAt,
                                                            fileType,
                                                            id,
                                                        ),
                                                    )
                                                }
                                                else -> items.add(FileItem(name, modifiedAt, FileItem.FileType.UNKNOWN, ""))
                                            }
                                        }
                                    }
                                    // Paging example: with offset 0, limit 1000 and total_count
                                    // 2500, the next offsets are 1000 and then 2000; after that,
                                    // 3000 exceeds 2500, so the loop stops after three pages.
                                    val responseOffset = responseObj.optInt("offset")
                                    val responseLimit = responseObj.optInt("limit")
                                    val responseOffsetNext = responseOffset + responseLimit
                                    val responseTotalCount = responseObj.optInt("total_count")
                                    if (responseOffsetNext <= responseTotalCount) {
                                        offset = responseOffsetNext
                                    } else {
                                        offset = null
                                    }
                                }

                                else -> throw Exception("Response http ${response.code} :: ${response.message}")
                            }
                        }
                    }
                } catch (ex: Exception) {
                    AppLog.e(ex)
                    throw ex
                }
                return@withContext items
            }

        /**
         * Runs synchronously on the calling thread, here the IO context of fetchFolderItems. Both
         * new tokens are saved only when the response carries both; any failure leaves the stored
         * tokens untouched and returns false.
         */
        private fun refreshAccessToken(): Boolean {
            var refreshToken: String
            var accessToken: String
            try {
                val request =
                    Request
                        .Builder()
                        .url("$server/api/oauth2/token")
                        .post(
                            FormBody
                                .Builder()
                                .add("grant_type", "refresh_token")
                                .add("client_id", clientId)
                                .add("client_secret", clientSecret)
                                .add("refresh_token", getRefreshToken() ?: "")
                                .build(),
                        ).build()
                boxClient.newCall(request).execute().use { response ->
                    if (!response.isSuccessful) throw Exception("Response http ${response.code} :: ${response.message}")
                    val obj = JSONObject(response.body?.string() ?: throw Exception("Response body is null"))
                    refreshToken = obj.optString("refresh_token")
                    accessToken = obj.optString("access_token")
                    if (refreshToken.isEmpty() || accessToken.isEmpty()) throw Exception("Response json is missing tokens")
                }
            } catch (ex: Exception) {
                AppLog.e(ex)
                return false
            }
            saveRefreshToken(refreshToken)
            saveAccessToken(accessToken)
            return true
        }

        /**
         * Null when signed out, since signOut writes null for both tokens.
         */
        private fun getRefreshToken(): String? = prefs.getString("box_refresh_token", null)

        internal fun saveRefreshToken(value: String?) {
            prefs.edit {
                putString("box_refresh_token", value)
            }
        }

        /**
         * An empty entry, or the literal text null that saveCurrentFolder writes for the root,
         * means no folder; unreadable JSON is logged and treated the same way.
         */
        private fun loadCurrentFolder(): FolderItem? =
            try {
                prefs.getString("box_folder", "")
                    ?.takeIf { it.isNotEmpty() && it != "null" }
                    ?.let { fromJson(JSONObject(it)) }
            } catch (ex: Exception) {
                AppLog.e(ex)
                null
            }

        internal fun saveCurrentFolder(folder: FolderItem?) {
            prefs.edit {
                // JSONObject.NULL renders as the text null, which is the value loadCurrentFolder
                // checks for.
                putString("box_folder", toJson(folder)?.toString() ?: JSONObject.NULL.toString())
            }
        }

        internal fun getAccessToken(): String? = prefs.getString("box_access_token", null)

        internal fun saveAccessToken(value: String?) {
            prefs.edit {
                putString("box_access_token", value)
            }
        }

        /**
         * Rebuilds the stack from its saved JSON array, keeping null slots for the root; any parse
         * error discards the whole saved path.
         */
        private fun loadFolderStack(): List<FolderItem?> =
            try {
                buildList {
                    prefs.getString("box_stack", "")
                        ?.takeIf { it.isNotEmpty() && it != "null" }
                        ?.let { JSONArray(it) }
                        ?.let { obj ->
                            for (j in 0 until obj.length()) {
                                add(fromJson(obj.opt(j)))
                            }
                        }
                }
            } catch (ex: Exception) {
                AppLog.e(ex)
                emptyList()
            }

        private fun saveFolderStack(stack: List<FolderItem?>) {
            prefs.edit {
                putString(
                    "box_stack",
                    JSONArray()
                        .apply {
                            stack.forEach {
                                // Root entries are written as JSONObject.NULL so their position in
                                // the stack is kept.
                                put(toJson(it) ?: JSONObject.NULL)
                            }
                        }.toString(),
                )
            }
        }

        /**
         * Keeps any null up row at the top, then folders, then files, and sorts each group by the
         * stored order: by name case-insensitively, or by modification time through the folder and
         * file comparators. An unrecognised order returns the list as given.
         */
        private fun sortByOrder(items: List<Any?>): List<Any?> =
            when (getSortOrder()) {
                "title_asc" -> {
                    items.filter { it == null } +
                        items.filterIsInstance<FolderItem>().sortedWith(compareBy(String.CASE_INSENSITIVE_ORDER) { it.name }) +
                        items.filterIsInstance<FileItem>().sortedWith(compareBy(String.CASE_INSENSITIVE_ORDER) { it.name })
                }

                "title_desc" -> {
                    items.filter { it == null } +
                        items.filterIsInstance<FolderItem>().sortedWith(compareByDescending(String.CASE_INSENSITIVE_ORDER) { it.name }) +
                        items.filterIsInstance<FileItem>().sortedWith(compareByDescending(String.CASE_INSENSITIVE_ORDER) { it.name })
                }

                "modify_newer_first" -> {
                    items.filter { it == null } +
                        items.filterIsInstance<FolderItem>().sortedWith(FolderDescComparator()) +
                        items.filterIsInstance<FileItem>().sortedWith(FileDescComparator())
                }

                "modify_older_first" -> {
                    items.filter { it == null } +
                        items.filterIsInstance<FolderItem>().sortedWith(FolderAscComparator()) +
                        items.filterIsInstance<FileItem>().sortedWith(FileAscComparator())
                }

                else -> {
                    items
                }
            }

        /**
         * Defaults to ascending title when nothing was chosen.
         */
        fun getSortOrder(): String? = prefs.getString("box_picker_sort_by", "title_asc")

        fun getSearchQuery(): String? = searchQuery

        fun getIntentLiveData(): MutableLiveData<Intent?> = intentLiveData

        fun getStateLiveData(): MutableLiveData<ViewState> = stateLiveData

        fun getFolderNameLiveData(): MutableLiveData<String> = folderNameLiveData

        fun getItemsLiveData(): MutableLiveData<List<Any?>> = itemsLiveData
    }

    /**
     * Binds the view model's mixed item list to grid cells; it is an inner class because it reads
     * viewModel and listView from the enclosing activity.
     */
    inner class ItemAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        inner class ItemViewHolder(
            parent: ViewGroup,
        ) : RecyclerView.ViewHolder(
                LayoutInflater
                    .from(parent.context)
                    .inflate(layoutIds.boxPickerItem, parent, false),
            ) {
            val iconView = itemView.findViewById<ImageView>(viewIds.icon)!!
            val nameView = itemView.findViewById<TextView>(viewIds.name)!!
            val dateView = itemView.findViewById<TextView>(viewIds.date)!!
            val moreButton = itemView.findViewById<View>(viewIds.more)!!
            /**
             * The entry bound last, read by the click handler.
             */
            var item: Any? = null
            /**
             * The layout's own tint, kept so recycled holders can be reset to it for folders, the
             * up row and unknown files.
             */
            val iconTint = ImageViewCompat.getImageTintList(iconView)
        }

        /**
         * Filled wholesale by the items observer in onCreate, which then calls
         * notifyDataSetChanged; the span lookup reads it too.
         */
        private val items: MutableList<Any?> = mutableListOf()
        /**
         * Fixed tints, one per recognised file type.
         */
        private val magentaTint = ColorStateList.valueOf(0xFFFF00FF.toInt())
        private val cyanTint = ColorStateList.valueOf(0xFF00FFFF.toInt())
        private val violetTint = ColorStateList.valueOf(0xFF7F00FF.toInt())
        private val redTint = ColorStateList.valueOf(0xFFFF0000.toInt())
        private val blueTint = ColorStateList.valueOf(0xFF0000FF.toInt())
        private val greenTint = ColorStateList.valueOf(0xFF00FF00.toInt())
        private val orangeTint = ColorStateList.valueOf(0xFFFF7F00.toInt())

        fun getItems(): MutableList<Any?> = items

        override fun getItemCount(): Int = items.size

        override fun onCreateViewHolder(
            parent: ViewGroup,
            viewType: Int,
        ): RecyclerView.ViewHolder =
            ItemViewHolder(parent).apply {
                // The listeners read holder.item at click time, so they stay correct after the
                // holder is rebound to another position.
                itemView.setOnClickListener { onItemClick(this) }
                moreButton.setOnClickListener { onOverflowClick(it) }
            }

        /**
         * Every branch sets icon, tint, text and visibilities, because recycled holders would
         * otherwise keep values from the previous entry.
         */
        override fun onBindViewHolder(
            holder: RecyclerView.ViewHolder,
            position: Int,
        ) = (holder as ItemViewHolder).run {
            item = items[position]
            when (val it = item) {
                // A null entry is the up row, with no date and no overflow button.
                null -> {
                    iconView.setImageResource(drawableIds.folderUp)
                    ImageViewCompat.setImageTintList(iconView, iconTint)
                    nameView.setText(ResourceIds.folderUp)
                    dateView.visibility = View.GONE
                    moreButton.visibility = View.GONE
                }

                is FolderItem -> {
                    iconView.setImageResource(drawableIds.folder)
                    ImageViewCompat.setImageTintList(iconView, iconTint)
                    nameView.text = it.name
                    // A date of 0 means unknown or unparsable, so the line is hidden.
                    dateView.visibility = if (it.modifiedAt > 0L) View.VISIBLE else View.GONE
                    dateView.text = DateUtils.formatDateTime(this@BoxPickerActivity, it.modifiedAt, 0)
                    moreButton.visibility = View.GONE
                }

                is FileItem -> {
                    iconView.setImageResource(
                        when (it.type) {
                            FileItem.FileType.IMAGE -> drawableIds.fileImage
                            FileItem.FileType.TEXT_PLAIN -> drawableIds.fileText
                            FileItem.FileType.TEXT_HTML -> drawableIds.fileHtml
                            FileItem.FileType.DOCUMENT_PDF -> drawableIds.filePdf
                            FileItem.FileType.DOCUMENT_TEXT -> drawableIds.fileDocument
                            FileItem.FileType.DOCUMENT_SHEET -> drawableIds.fileSheet
                            FileItem.FileType.DOCUMENT_PRESENTATION -> drawableIds.filePresentation
                            else -> drawableIds.fileUnknown
                        },
                    )
                    ImageViewCompat.setImageTintList(
                        iconView,
                        when (it.type) {
                            FileItem.FileType.IMAGE -> magentaTint
                            FileItem.FileType.TEXT_PLAIN -> cyanTint
                            FileItem.FileType.TEXT_HTML -> violetTint
                            FileItem.FileType.DOCUMENT_PDF -> redTint
                            FileItem.FileType.DOCUMENT_TEXT -> blueTint
                            FileItem.FileType.DOCUMENT_SHEET -> greenTint
                            FileItem.FileType.DOCUMENT_PRESENTATION -> orangeTint
                            else -> iconTint
                        },
                    )
                    nameView.text = it.name
                    dateView.visibility = if (it.modifiedAt > 0L) View.VISIBLE else View.GONE
                    dateView.text = DateUtils.formatDateTime(this@BoxPickerActivity, it.modifiedAt, 0)
                    // Only unknown file types get the overflow button.
                    moreButton.visibility = if (it.type == FileItem.FileType.UNKNOWN) View.VISIBLE else View.GONE
                }

                else -> {}
            }
        }

        /**
         * Routes a tap by entry kind: the up row goes back one folder, a folder opens, and any
         * file starts a download.
         */
        private fun onItemClick(holder: ItemViewHolder) {
            when (val item = holder.item) {
                null -> {
                    viewModel.navigateBack(listView)
                }

                is FolderItem -> {
                    viewModel.openFolder(item, listView)
                }

                is FileItem -> {
                    viewModel.downloadFile(item)
                }
            }
        }

        // Consumes the click without any action
        private fun onOverflowClick(v: View) {
        }
    }

    /**
     * These lazy lookups are valid only after setContentView in onCreate.
     */
    private val refreshView by lazy { findViewById<SwipeRefreshLayout>(viewIds.refresh) }
    private val listView by lazy { findViewById<RecyclerView>(viewIds.list) }
    private val loginButtonView by lazy { findViewById<View>(viewIds.loginButton) }
    private val progressView by lazy { findViewById<View>(viewIds.progress) }
    private val progressLinearView by lazy { findViewById<View>(viewIds.progressLinear) }
    private val downloadProgressView by lazy { findViewById<ViewGroup>(viewIds.downloadProgress) }
    private val downloadFailedView by lazy { findViewById<ViewGroup>(viewIds.downloadFailed) }
    /**
     * Overlay shown while the search field has focus.
     */
    private val contentLocker by lazy {
        findViewById<View>(viewIds.contentLocker).apply {
            // Swallows clicks so the content below stays untouched
            setOnClickListener { }
        }
    }

    private val itemAdapter = ItemAdapter()

    /**
     * ViewModelProvider returns the same instance across recreation, so browsing state survives
     * rotation.
     */
    private val viewModel by lazy { ViewModelProvider(this).get(BoxPickerViewModel::class.java) }

    override fun shouldCenterContent() = false

    override fun shouldPopBackStack() = true

    /**
     * Wires views, back handling and observers; the observers immediately receive the view model's
     * current values, so the screen comes up in the right panel.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(layoutIds.activityBoxPicker)

        setupToolbar(findViewById(viewIds.toolbar))
        findViewById<View>(viewIds.content).applyInsetMargins()

        loginButtonView.setOnClickListener { viewModel.startSignIn(this) }

        refreshView.apply {
            setOnRefreshListener {
                // The swipe spinner is hidden at once; loading progress is shown instead by the
                // linear bar tied to ITEMS_LOADING.
                isRefreshing = false
                viewModel.retryLoad()
            }
        }

        listView.apply {
            applyBottomInsetPadding()
            val layoutManager = GridLayoutManager(this@BoxPickerActivity, gridSpanCount)
            // The up row spans the full grid width and every other entry takes one column.
            // Example: with 3 columns, an up row followed by four files puts the up row alone on
            // row one, then three files, then one.
            layoutManager.setSpanSizeLookup(
                object : GridLayoutManager.SpanSizeLookup() {
                    override fun getSpanSize(position: Int): Int =
                        if (itemAdapter.getItems()[position] == null) {
                            layoutManager.spanCount
                        } else {
                            1
                        }
                },
            )
            this.layoutManager = layoutManager
            applyListPadding(this)
            adapter = itemAdapter
        }

        downloadProgressView.applyBottomInsetPadding()

        downloadFailedView.apply {
            applyBottomInsetPadding()
            StatusBanner.showMessage(
                this,
                BannerHelper.BannerKind.ERROR,
                ResourceIds.downloadErrorTitle,
                ResourceIds.downloadErrorMessage,
                ResourceIds.retry,
            ) { viewModel.retryLoad() }
        }

        // Back first tries the view model's own navigation and falls back to the activity's
        // default handling only when that reports nothing handled.
        onBackPressedDispatcher.addCallback(
            object : OnBackPressedCallback(true) {
                override fun handleOnBackPressed() {
                    if (!viewModel.navigateBack(listView)) {
                        handleBackPressedCallback()
                    }
                }
            },
        )

        // After recreation, any search that was open is left and the folder before it is shown
        // again.
        if (savedInstanceState != null) viewModel.restoreFolderState(listView)

        // One panel is visible for each state; the list area stays visible while loading,
        // alongside the linear bar.
        viewModel.getStateLiveData().observe(this) { state ->
            loginButtonView.isVisible = state == ViewState.SIGN_IN_BUTTON
            progressView.isVisible = state == ViewState.SIGN_IN_PROCESSING
            refreshView.isVisible = state in arrayOf(ViewState.ITEMS, ViewState.ITEMS_LOADING)
            progressLinearView.isVisible = state == ViewState.ITEMS_LOADING
            downloadProgressView.isVisible = state == ViewState.DOWNLOAD_PROCESSING
            downloadFailedView.isVisible = state == ViewState.DOWNLOAD_ERROR
        }
        // A null or empty name, as at the root or in a search, shows the default title; refresh is
        // disabled only when the name is null.
        viewModel.getFolderNameLiveData().observe(this) { folderName ->
            title = folderName?.takeIf { it.isNotEmpty() } ?: getString(ResourceIds.box)
            refreshView.isEnabled = folderName != null
        }
        viewModel.getItemsLiveData().observe(this) { items ->
            itemAdapter.getItems().clear()
            itemAdapter.getItems().addAll(items)
            itemAdapter.notifyDataSetChanged()
        }
        // A non-null intent is the picked file; it becomes this activity's result and the picker
        // closes.
        viewModel.getIntentLiveData().observe(this) { intent ->
            if (intent != null) {
                setResult(RESULT_OK, intent)
                finish()
            }
        }
    }

    /**
     * Sets up search, the sort checkmark and menu visibility, which follows the state so the menu
     * appears only in the listing.
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        MenuCompat.setGroupDividerEnabled(menu, true)
        menuInflater.inflate(menuIds.boxPicker, menu)
        // Submits are left to the SearchView's default handling with the searchable info set here,
        // and they arrive back in onNewIntent as ACTION_SEARCH.
        menu.findItem(viewIds.search)?.let { menuItem ->
            val searchview = menuItem.actionView as SearchView
            // When set, losing focus restores the shown query or collapses the search
            var skipText = true
            searchview.setQueryRefinementEnabled(true)
            val searchManager = ContextCompat.getSystemService(this, SearchManager::class.java)
            searchview.setSearchableInfo(searchManager?.getSearchableInfo(componentName))
            searchview.setOnSuggestionListener(
                object : SearchView.OnSuggestionListener {
                    override fun onSuggestionSelect(position: Int): Boolean = false

                    // Marks the coming focus loss as intentional so the chosen text is not
                    // reverted; returning false keeps the default suggestion handling.
                    override fun onSuggestionClick(position: Int): Boolean {
                        skipText = false
                        return false
                    }
                },
            )
            searchview.setOnQueryTextListener(
                object : SearchView.OnQueryTextListener {
                    // Same as a suggestion click: the focus loss that follows a submit keeps the
                    // text.
                    override fun onQueryTextSubmit(query: String): Boolean {
                        skipText = false
                        return false
                    }

                    override fun onQueryTextChange(newText: String): Boolean = false
                },
            )
            // Any focus loss not caused by a submit or a suggestion discards the typed text: with
            // no active search the field collapses, otherwise the active query is shown again.
            searchview.setOnQueryTextFocusChangeListener { _, hasFocus ->
                contentLocker.isVisible = hasFocus
                if (skipText) {
                    if (viewModel.getSearchQuery() == null) {
                        menuItem.collapseActionView()
                    } else {
                        searchview.setQuery(viewModel.getSearchQuery(), false)
                    }
                }
                // Re-arms the flag for the next focus change.
                skipText = true
            }
            menuItem.setOnActionExpandListener(
                object : MenuItem.OnActionExpandListener {
                    override fun onMenuItemActionExpand(item: MenuItem): Boolean = true

                    // Closing the search field also leaves search results and returns to the
                    // previous folder.
                    override fun onMenuItemActionCollapse(item: MenuItem): Boolean {
                        viewModel.restoreFolderState(listView)
                        return true
                    }
                },
            )
        }
        // Checks the menu entry that matches the stored order; an unrecognised order maps to -1,
        // which matches no entry, so nothing is checked.
        val sortActionItemId =
            when (viewModel.getSortOrder()) {
                "title_asc" -> viewIds.sortTitleAsc
                "title_desc" -> viewIds.sortTitleDesc
                "modify_newer_first" -> viewIds.sortModifyNewerFirst
                "modify_older_first" -> viewIds.sortModifyOlderFirst
                else -> -1
            }
        menu.findItem(sortActionItemId)?.isChecked = true
        // Hides every menu entry outside the listing states, so sort, search and sign-out are
        // unavailable during sign-in and downloads.
        viewModel.getStateLiveData().observe(this) { state ->
            for (i in 0 until menu.size()) {
                menu.getItem(i).isVisible = state in arrayOf(ViewState.ITEMS, ViewState.ITEMS_LOADING)
            }
        }
        return super.onCreateOptionsMenu(menu)
    }

    /**
     * Handles the two kinds of intent this activity is relaunched with: the OAuth redirect and a
     * search submit.
     */
    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        when (intent?.action) {
            Intent.ACTION_VIEW -> {
                // Only redirects with the app's own scheme are taken; their code query parameter,
                // if present, completes sign-in.
                if (intent?.data?.scheme == getString(ResourceIds.boxRedirectScheme)) {
                    intent?.data?.getQueryParameter("code")?.let(viewModel::exchangeAuthCode)
                }
            }

            Intent.ACTION_SEARCH -> {
                val query = intent?.getStringExtra(SearchManager.QUERY).orEmpty()
                // The query is remembered for suggestions, and any earlier search is left first so
                // successive searches do not stack; the new search is then pushed above the real
                // folder.
                BoxSearchSuggestionsProvider.saveRecentQuery(application, query)
                viewModel.restoreFolderState(listView)
                viewModel.openSearch(query, listView)
            }
        }
    }

    /**
     * Sort choices persist and re-sort at once; sign-out asks for confirmation first.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean =
        when (item.itemId) {
            viewIds.signOut -> {
                AlertDialogBuilder(this)
                    .setTitle(ResourceIds.signOutTitle)
                    .setMessage(ResourceIds.signOutMessage)
                    .setNeutralButton(ResourceIds.signOut) { _, _ ->
                        viewModel.restoreFolderState(listView)
                        // Search is left before signing out, so its pending request and query do
                        // not carry over into the signed-out screen.
                        viewModel.signOut()
                    }.setPositiveButton(ResourceIds.cancel, null)
                    .show()
                true
            }

            viewIds.sortTitleAsc -> {
                viewModel.setSortOrder("title_asc")
                item.isChecked = true
                true
            }

            viewIds.sortTitleDesc -> {
                viewModel.setSortOrder("title_desc")
                item.isChecked = true
                true
            }

            viewIds.sortModifyNewerFirst -> {
                viewModel.setSortOrder("modify_newer_first")
                item.isChecked = true
                true
            }

            viewIds.sortModifyOlderFirst -> {
                viewModel.setSortOrder("modify_older_first")
                item.isChecked = true
                true
            }

            else -> {
                super.onOptionsItemSelected(item)
            }
        }
}
