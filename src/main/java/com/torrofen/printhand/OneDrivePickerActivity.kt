package com.torrofen.printhand

import android.app.Application
import android.content.Intent
import android.net.Uri
import androidx.appcompat.widget.SearchView
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.Observer
import kotlin.jvm.internal.FunctionAdapter
import kotlin.jvm.internal.Ref
import app.diagnostics.AppLog
import okhttp3.Request
import java.io.File
import java.util.Comparator

class OneDrivePickerActivity {

    internal class OneDriveViewModel(application: Application) : AndroidViewModel(application) {
        fun oneDriveLoadRootTask(name: String, id: String): ItemFolder {
            accountName = name
            accountId = id
            viewStateLive.value = ViewState.ITEMS
            // The root is addressed by the id "root" with an empty name and zero time, and becomes
            // both the current and the saved folder.
            return ItemFolder("", 0, "root").apply {
                setCurrentFolderOf(this)
                saveFolderOf(this)
            }
        }

        fun oneDriveShowSignInTask() {
            viewStateLive.value = ViewState.SIGN_IN_BUTTON
        }

        /**
         * Returns an intent with the local file URI and the response MIME type, or null after
         * logging any failure.
         */
        fun oneDriveDownloadFileTask(item: ItemFile): Intent? {
            try {
                val request = Request.Builder()
                    .get()
                    .url("https://api.onedrive.com/v1.0/drive/" + item.id + "/content")
                    .header("Authorization", "Bearer " + this.accessToken)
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
                    // The body is streamed straight to disk, and both streams close even if
                    // copying fails.
                    file.outputStream().use { output ->
                        body.byteStream().copyTo(output)
                    }

                    val uri = Uri.fromFile(file)
                    // A missing content type fails the whole download, so no intent is returned.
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
         * Rejects names that resolve outside base. For example, base /cache with name "../x" gives
         * /x, which lacks the /cache/ prefix. A null base resolves against the working directory.
         */
        private fun fileInside(base: File?, name: String): File {
            val file = File(base, name)
            val rootPath = (base ?: File("")).canonicalPath
            val targetPath = file.canonicalPath
            // The separator suffix stops a sibling such as /cache2 from matching /cache.
            if (!targetPath.startsWith(rootPath + File.separator)) {
                throw Exception("File name is outside the target folder: $name")
            }
            return file
        }
    }

    internal enum class ViewState {
        ITEMS,
        SIGN_IN_BUTTON
    }

    class MessageSuggestionClickListener(
        private val view: SearchView,
        private val selected: Ref.BooleanRef
    ) : SearchView.OnSuggestionListener {
        override fun onSuggestionSelect(position: Int): Boolean {
            return false
        }

        override fun onSuggestionClick(position: Int): Boolean {
            val cursor = view.suggestionsAdapter.cursor
            // Positions past the end of the cursor make moveToPosition fail, so such clicks change
            // nothing.
            if (cursor != null && cursor.moveToPosition(position)) {
                val suggestion = view.suggestionsAdapter.convertToString(cursor)
                if (suggestion != null) {
                    view.setQuery(suggestion, false)
                    selected.element = false
                    view.clearFocus()
                }
            }
            // Returning false lets SearchView also run its default suggestion handling.
            return false
        }
    }

    internal data class ItemFile(
        val name: String,
        val modifiedTime: String,
        val id: String
    )

    internal data class ItemFolder(
        val name: String,
        val modifiedTime: Long,
        val id: String
    )

    class SearchQueryListener(
        private val selected: Ref.BooleanRef,
        private val view: SearchView
    ) : SearchView.OnQueryTextListener {
        override fun onQueryTextChange(s: String?): Boolean {
            return false
        }

        // Queries shorter than three characters are consumed and not submitted
        override fun onQueryTextSubmit(s: String?): Boolean {
            // A null query counts as short.
            val c = s?.length?.let { it < 3 } ?: true
            if (!c) {
                selected.element = false
                view.clearFocus()
            }
            // True marks short queries as handled, and false lets SearchView run its default
            // submit.
            return c
        }
    }

    internal class OneDriveFunctionObserver(private val function: (Any?) -> Unit) : Observer<Any?>, FunctionAdapter {
        override fun onChanged(value: Any?) {
            function(value)
        }

        override val functionDelegate: Function<*>
            get() = function

        /**
         * Same equality rule as the function wrapper, matching hashCode below.
         */
        override fun equals(other: Any?): Boolean {
            return other is Observer<*> && other is FunctionAdapter && this.functionDelegate == other.functionDelegate
        }

        override fun hashCode(): Int {
            return function.hashCode()
        }
    }

    /**
     * Casts without checks, so any element that is not an ItemFolder throws ClassCastException.
     */
    class ItemWrapperComparator(private val comparator: Comparator<Any?>) : Comparator<Any?> {
        override fun compare(o1: Any?, o2: Any?): Int {
            return comparator.compare((o1 as ItemFolder).name, (o2 as ItemFolder).name)
        }
    }

    class FolderWrapperComparator(private val comparator: Comparator<Any?>) : Comparator<Any?> {
        override fun compare(o1: Any?, o2: Any?): Int {
            return comparator.compare((o1 as ItemFile).name, (o2 as ItemFile).name)
        }
    }

    /**
     * Swapping the arguments inverts the wrapped comparator's order.
     */
    class ItemWrapperReversedComparator(private val comparator: Comparator<Any?>) : Comparator<Any?> {
        override fun compare(o1: Any?, o2: Any?): Int {
            return comparator.compare((o2 as ItemFolder).name, (o1 as ItemFolder).name)
        }
    }

    class FolderWrapperReversedComparator(private val comparator: Comparator<Any?>) : Comparator<Any?> {
        override fun compare(o1: Any?, o2: Any?): Int {
            return comparator.compare((o2 as ItemFile).name, (o1 as ItemFile).name)
        }
    }

    /**
     * Compares modifiedTime, not names. Equal times give 0, so a stable sort keeps their input
     * order.
     */
    class ItemNameComparator : Comparator<Any?> {
        override fun compare(o1: Any?, o2: Any?): Int {
            return compareValues((o1 as ItemFolder).modifiedTime, (o2 as ItemFolder).modifiedTime)
        }
    }

    class FolderNameComparator : Comparator<Any?> {
        override fun compare(o1: Any?, o2: Any?): Int {
            // ItemFile.modifiedTime is a String, so the order is lexicographic: "9" sorts after
            // "10".
            return compareValues((o1 as ItemFile).modifiedTime, (o2 as ItemFile).modifiedTime)
        }
    }

    class ItemNameReversedComparator : Comparator<Any?> {
        override fun compare(o1: Any?, o2: Any?): Int {
            return compareValues((o2 as ItemFolder).modifiedTime, (o1 as ItemFolder).modifiedTime)
        }
    }

    class FolderNameReversedComparator : Comparator<Any?> {
        override fun compare(o1: Any?, o2: Any?): Int {
            return compareValues((o2 as ItemFile).modifiedTime, (o1 as ItemFile).modifiedTime)
        }
    }
}
