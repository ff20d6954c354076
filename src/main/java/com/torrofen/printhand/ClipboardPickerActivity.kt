/*
 * Reads the system clipboard, lists each clip entry by type, and returns the chosen entry's URI
 * and MIME type as the activity result. The first window focus starts
 * ClipboardViewModel.loadClipboard(). That call reads the primary clip on the IO dispatcher,
 * copies HTML and plain text into cache files, and then publishes a state followed by an item list
 * through LiveData. The activity observes both: the state decides which of the progress, empty and
 * list views is visible, and the items fill the grid. If exactly one supported item is found, it
 * is returned at once without showing the list. PickClipboardContract starts the activity and
 * turns its result intent back into a URI and MIME type pair.
 */
package com.torrofen.printhand

import android.app.Application
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.activity.result.contract.ActivityResultContract
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.core.widget.ImageViewCompat
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import coil3.SingletonImageLoader
import coil3.request.ImageRequest
import coil3.request.crossfade
import coil3.request.error
import coil3.request.placeholder
import coil3.request.target
import coil3.util.CoilUtils
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import app.diagnostics.AppLog
import res.ResourceIds
import res.drawableIds
import res.layoutIds
import res.viewIds

class ClipboardPickerActivity : BaseActivity() {

    /**
     * Converts 32 dp to pixels for the Coil request size; at a density of 2.75 this gives (32 *
     * 2.75).toInt() = 88 px.
     */
    private val iconSize by lazy { (32 * resources.displayMetrics.density).toInt() }

    private val progressView by lazy { findViewById<View>(viewIds.progress) }
    private val emptyView by lazy { findViewById<ViewGroup>(viewIds.bannerContainer) }
    private val listView by lazy { findViewById<RecyclerView>(viewIds.clipboardList) }

    /**
     * Backing list for the adapter and for item clicks. It is only replaced as a whole in
     * onClipboardItemsLoaded, so positions stay valid until the next notifyDataSetChanged.
     */
    private val items = mutableListOf<ClipboardItem>()

    /**
     * The view model is scoped to this activity and outlives configuration changes, so after a
     * rotation its state is no longer INIT and the focus check does not reload the clipboard.
     */
    private val viewModel: ClipboardViewModel by lazy {
        ViewModelProvider(this)[ClipboardViewModel::class.java]
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(layoutIds.activityClipboardPicker)

        val toolbar = findViewById<Toolbar>(viewIds.toolbar)
        setupToolbar(toolbar)

        val contentRoot = findViewById<View>(viewIds.contentRoot)
        applyInsetMargins(contentRoot)
        applyBottomInsetPadding(emptyView)

        // The banner's action calls reloadClipboard, which is the only way to fetch again once the
        // first load has left the INIT state.
        StatusBanner.showMessage(
            emptyView,
            BannerHelper.BannerKind.WARNING,
            ResourceIds.BANNER_TITLE,
            ResourceIds.BANNER_DESCRIPTION,
            ResourceIds.BANNER_MESSAGE
        ) { reloadClipboard() }

        applyBottomInsetPadding(listView)
        listView.layoutManager = GridLayoutManager(this, gridSpanCount)
        listView.adapter = object : RecyclerView.Adapter<ItemViewHolder>() {
            
            private val colorText = ColorStateList.valueOf(Color.CYAN)
            // Colour literals above 0x7FFFFFFF are Long in Kotlin, so toInt() is needed to pass
            // them as an ARGB Int.
            private val colorHtml = ColorStateList.valueOf(0xFF7F00FF.toInt())
            private val colorPdf = ColorStateList.valueOf(Color.RED)
            private val colorWord = ColorStateList.valueOf(Color.BLUE)
            private val colorExcel = ColorStateList.valueOf(Color.GREEN)
            private val colorPowerPoint = ColorStateList.valueOf(0xFFFF7F00.toInt())
            private val colorDefault = ColorStateList.valueOf(0x99000000.toInt())

            override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ItemViewHolder =
                ItemViewHolder(parent)

            override fun getItemCount(): Int = items.size

            override fun onBindViewHolder(holder: ItemViewHolder, position: Int) {
                val item = items[position]
                holder.titleView.text = item.text
                // Branch order decides the subtitle, because the first matching check wins: image,
                // then plain text, then HTML, then any other supported type as a document.
                holder.subtitleView.setText(
                    when {
                        PrintHandSettings.isImageMimeType(item.mimeType) -> ResourceIds.SUBTITLE_IMAGE
                        PrintHandSettings.isPlainTextMimeType(item.mimeType) -> ResourceIds.SUBTITLE_TEXT
                        PrintHandSettings.isHtmlMimeType(item.mimeType) -> ResourceIds.SUBTITLE_HTML
                        PrintHandSettings.isSupportedMimeType(item.mimeType) -> ResourceIds.SUBTITLE_DOCUMENT
                        else -> ResourceIds.SUBTITLE_OTHER
                    }
                )
                // Images are loaded asynchronously by Coil straight into the icon. The tint is
                // cleared so the bitmap is not coloured by a tint left over from a recycled
                // holder.
                if (PrintHandSettings.isImageMimeType(item.mimeType)) {
                    val imageLoader = SingletonImageLoader.get(holder.icon.context)
                    val request = ImageRequest.Builder(holder.icon.context)
                        .data(item.uri)
                        .target(holder.icon)
                        .placeholder(drawableIds.placeholder)
                        .error(drawableIds.error)
                        .size(iconSize)
                        .crossfade(true)
                        .build()
                    imageLoader.enqueue(request)
                    ImageViewCompat.setImageTintList(holder.icon, null)
                    holder.actionView.visibility = View.GONE
                } else {
                    // Each non-image type gets its own drawable and tint, and only the fallback
                    // case shows the action view.
                    val (iconDrawable, tint, showAction) = when {
                        PrintHandSettings.isPlainTextMimeType(item.mimeType) ->
                            Triple(drawableIds.text, colorText, false)
                        PrintHandSettings.isHtmlMimeType(item.mimeType) ->
                            Triple(drawableIds.html, colorHtml, false)
                        PrintHandSettings.companion.isPdfMimeType(item.mimeType) ->
                            Triple(drawableIds.pdf, colorPdf, false)
                        PrintHandSettings.companion.isWordMimeType(item.mimeType) ->
                            Triple(drawableIds.word, colorWord, false)
                        PrintHandSettings.companion.isExcelMimeType(item.mimeType) ->
                            Triple(drawableIds.excel, colorExcel, false)
                        PrintHandSettings.companion.isPowerPointMimeType(item.mimeType) ->
                            Triple(drawableIds.powerPoint, colorPowerPoint, false)
                        else ->
                            Triple(drawableIds.file, colorDefault, true)
                    }
                    holder.icon.setImageResource(iconDrawable)
                    // Cancels any Coil request still pending from an earlier image binding of this
                    // recycled holder, so a late image cannot replace the drawable set just above.
                    CoilUtils.dispose(holder.icon)
                    ImageViewCompat.setImageTintList(holder.icon, tint)
                    holder.actionView.visibility = if (showAction) View.VISIBLE else View.GONE
                }
            }
        }

        // Observers receive the current values at once. The first items callback therefore runs
        // with the initial empty list and only clears the grid.
        viewModel.stateLiveData.observe(this) { updateVisibility(it) }
        viewModel.itemsLiveData.observe(this) { onClipboardItemsLoaded(it) }
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        // Loads only from the INIT state, so regaining focus later does not fetch again. Reading
        // waits for focus because recent Android versions return clipboard data only to the
        // focused app.
        if (hasFocus && viewModel.stateLiveData.value == ViewState.INIT) {
            viewModel.loadClipboard()
        }
    }

    private fun isSupportedMimeType(mimeType: String) =
        PrintHandSettings.isImageMimeType(mimeType) ||
        PrintHandSettings.isPlainTextMimeType(mimeType) ||
        PrintHandSettings.isHtmlMimeType(mimeType) ||
        PrintHandSettings.isSupportedMimeType(mimeType)

    // ---- State management ----

    private fun updateVisibility(state: ViewState) {
        // Exactly one view is shown for FETCHING, VIEW_EMPTY and VIEW_DATA, while INIT hides all
        // three.
        progressView.visibility = if (state == ViewState.FETCHING) View.VISIBLE else View.GONE
        emptyView.visibility = if (state == ViewState.VIEW_EMPTY) View.VISIBLE else View.GONE
        listView.visibility = if (state == ViewState.VIEW_DATA) View.VISIBLE else View.GONE
    }

    private fun onClipboardItemsLoaded(loaded: List<ClipboardItem>) {
        // The supported count only chooses between returning at once and showing the list; the
        // list itself still gets every loaded item. For example, copied text with an HTML form
        // gives two supported items and shows the list, while plain text alone gives one item and
        // finishes.
        val supported = loaded.filter { isSupportedMimeType(it.mimeType) }
        // A single supported item is returned right away without showing the list
        if (supported.size == 1 && viewModel.stateLiveData.value == ViewState.VIEW_DATA) {
            // Requiring VIEW_DATA keeps the initial empty-list callback and empty loads away from
            // this branch, and works because the view model sets the state before the items.
            val item = supported[0]
            // The URI and MIME type are carried in the intent's data and type, which
            // PickClipboardContract.parseResult reads back.
            setResult(RESULT_OK, Intent().setDataAndType(item.uri, item.mimeType))
            finish()
        } else {
            items.clear()
            items.addAll(loaded)
            // Rebinds every row, since the whole list has just been replaced.
            listView.adapter?.notifyDataSetChanged()
        }
    }

    private fun reloadClipboard() {
        viewModel.loadClipboard()
    }

    // ---- Inner view holder ----

    private inner class ItemViewHolder(parent: ViewGroup) : RecyclerView.ViewHolder(
        LayoutInflater.from(parent.context).inflate(layoutIds.itemClipboard, parent, false)
    ) {
        val icon: ImageView = itemView.findViewById(viewIds.itemIcon)
        val subtitleView: TextView = itemView.findViewById(viewIds.itemSubtitle)
        val titleView: TextView = itemView.findViewById(viewIds.itemTitle)
        val actionView: View = itemView.findViewById(viewIds.itemAction)

        init {
            itemView.setOnClickListener {
                // Returns the tapped item the same way as the single-item shortcut, taking it from
                // items at the holder's current adapter position.
                val item = items[adapterPosition]
                setResult(RESULT_OK, Intent().setDataAndType(item.uri, item.mimeType))
                finish()
            }
            actionView.setOnClickListener {
            }
        }
    }

    /**
     * INIT exists only before the first load. Each load moves through FETCHING to VIEW_DATA or
     * VIEW_EMPTY.
     */
    enum class ViewState { INIT, FETCHING, VIEW_EMPTY, VIEW_DATA }

    // ---- Data model ----

    class ClipboardItem(val uri: Uri, val mimeType: String, val text: CharSequence)

    // ---- ViewModel ----

    class ClipboardViewModel(app: Application) : AndroidViewModel(app) {

        /**
         * The application context is used for the clipboard service, the content resolver and the
         * cache directory, so this long-lived view model holds no activity.
         */
        val appContext = app

        val stateLiveData = MutableLiveData(ViewState.INIT)

        val itemsLiveData = MutableLiveData<List<ClipboardItem>>(emptyList())

        fun loadClipboard() {
            // viewModelScope runs on the main thread, so the LiveData values can be set directly.
            // The coroutine is cancelled when the view model is cleared.
            viewModelScope.launch {
                stateLiveData.value = ViewState.FETCHING
                val loaded = ArrayList<ClipboardItem>()

                // With no clipboard service, loaded stays empty and the state ends as VIEW_EMPTY.
                val clipboardManager = ContextCompat.getSystemService(appContext, ClipboardManager::class.java)

                if (clipboardManager != null) {
                    // The loaded list is filled on an IO thread and read on the main thread only
                    // after withContext returns.
                    withContext(Dispatchers.IO) {
                        if (clipboardManager.hasPrimaryClip()) {
                            clipboardManager.primaryClip?.let { clipData ->
                                for (i in 0 until clipData.itemCount) {
                                    // One clip item can yield up to four entries, in the order
                                    // HTML, plain text, URI and intent. A browser copy with both
                                    // HTML and text therefore produces two entries, HTML first.
                                    val clipItem = clipData.getItemAt(i) ?: continue

                                    // HTML
                                    clipItem.htmlText?.takeIf { it.isNotBlank() }?.let { html ->
                                        try {
                                            // A write failure is logged and only this entry is
                                            // skipped; the plain text, URI and intent checks below
                                            // still run.
                                            val file = writeCacheFile(html, "htm")
                                            // The file keeps the full HTML, while the list shows
                                            // the styled text cut to 300 characters.
                                            loaded.add(ClipboardItem(Uri.fromFile(file),
                                                "text/html",
                                                clipItem.coerceToStyledText(appContext).take(300)))
                                        } catch (e: Exception) {
                                            AppLog.e(e)
                                        }
                                    }

                                    // Plain text
                                    clipItem.text?.takeIf { it.isNotBlank() }?.let { text ->
                                        try {
                                            // The whole text is written to the file, and only the
                                            // first 300 characters are kept for display.
                                            val file = writeCacheFile(text.toString(), "txt")
                                            loaded.add(ClipboardItem(Uri.fromFile(file),
                                                "text/plain", text.take(300)))
                                        } catch (e: Exception) {
                                            AppLog.e(e)
                                        }
                                    }

                                    // Content URI
                                    clipItem.uri?.takeIf { it != Uri.EMPTY }?.let { uri ->
                                        val mimeType = appContext.contentResolver.getType(uri) ?: "android/unknown"
                                        // The content URI is passed on unchanged, without a copy.
                                        // If the resolver reports no type, the entry gets
                                        // "android/unknown".
                                        loaded.add(ClipboardItem(uri, mimeType, uri.toString()))
                                    }

                                    // Intent
                                    clipItem.intent?.let { intent ->
                                        loaded.add(ClipboardItem(Uri.EMPTY, "android/intent", intent.toString()))
                                    }
                                }
                            }
                        }
                    }
                }

                // The state is set before the items so that onClipboardItemsLoaded sees VIEW_DATA
                // when it checks for a single item.
                stateLiveData.value = if (loaded.isNotEmpty()) ViewState.VIEW_DATA else ViewState.VIEW_EMPTY
                itemsLiveData.value = loaded
            }
        }

        // Writes the content to a new file in the external cache directory
        private fun writeCacheFile(content: String, extension: String): java.io.File {
            // The name comes from the current millisecond plus a random UUID, so each call gets its own file.
            val file = java.io.File(appContext.externalCacheDir, "clipboard_${System.currentTimeMillis()}_${java.util.UUID.randomUUID()}.$extension")
            // use closes the writer even when writing throws; the exception then reaches the
            // caller's catch block.
            java.io.OutputStreamWriter(java.io.FileOutputStream(file), Charsets.UTF_8).use { it.write(content) }
            return file
        }
    }

    // ---- Activity Result Contract ----

    class PickClipboardContract : ActivityResultContract<Void?, PickClipboardContract.ClipboardResult?>() {

        /**
         * Plain result pair handed back to the caller of the contract.
         */
        class ClipboardResult(val uri: Uri, val mimeType: String)

        /**
         * The input is Void? and is ignored; the contract always starts this activity.
         */
        override fun createIntent(context: Context, input: Void?): Intent =
            Intent(context, ClipboardPickerActivity::class.java)

        /**
         * The result code is not read. A null intent, missing data or missing type all produce
         * null, so a cancelled pick with no intent returns null.
         */
        override fun parseResult(resultCode: Int, intent: Intent?): ClipboardResult? =
            intent?.data?.let { uri ->
                intent.type?.let { mimeType -> ClipboardResult(uri, mimeType) }
            }
    }
}
