package com.torrofen.printhand

import android.app.Application
import android.content.Intent
import android.net.Uri
import androidx.appcompat.widget.SearchView
import androidx.lifecycle.Observer
import kotlin.jvm.internal.FunctionAdapter
import kotlin.jvm.internal.Ref
import okhttp3.Request

class GoogleDrivePickerActivity {

    class LoadItemsState(
        private val viewModel: DrivePickerViewModel,
        private val refreshToken: String,
        private val accessToken: String
    ) {

        fun load() {
            // Both tokens are stored before the view switches to the item list.
            viewModel.saveRefreshToken(refreshToken)
            viewModel.saveAccessToken(accessToken)

            viewModel.stateLiveData.value = ViewState.ITEMS
            viewModel.itemsLiveData.value = viewModel.getRootFolders()
        }
    }

    class ShowSignInState(private val viewModel: DrivePickerViewModel) {

        fun show() {
            viewModel.stateLiveData.value = ViewState.SIGN_IN_BUTTON
        }
    }

    class AscendingDriveFolderComparator : Comparator<DriveFolder> {

        override fun compare(first: DriveFolder, second: DriveFolder): Int {
            // compareValues orders a null modified value before any non-null one.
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
            // The arguments are swapped, which reverses the order, so null modified values sort
            // last.
            return compareValues(second.modified, first.modified)
        }
    }

    class DescendingDriveFileComparator : Comparator<DriveFile> {

        override fun compare(first: DriveFile, second: DriveFile): Int {
            return compareValues(second.modified, first.modified)
        }
    }

    class DownloadDriveFileIntent(
        private val viewModel: DrivePickerViewModel,
        private val driveFile: DriveFile
    ) {

        /**
         * Any failure is printed and yields null. On success the intent carries the cached file's
         * Uri and a "type/subtype" MIME string.
         */
        suspend fun download(): Intent? {
            return try {
                httpClientOf(viewModel).newCall(
                    Request.Builder()
                        .get()
                        .url(driveFile.url)
                        .header("Authorization", "Bearer ${accessTokenOf(viewModel)}")
                        .build()
                ).execute().use { response ->
                    if (!response.isSuccessful) throw Exception("Response http ${response.code} :: ${response.message}")
                    val body = response.body ?: throw Exception("Response body is null")

                    val intent = Intent()

                    val cacheDir = viewModel.getApplication<Application>().externalCacheDir
                    val cacheFile = java.io.File(cacheDir, driveFile.name)
                    // The name comes from the remote file, so the target path is checked before
                    // anything is written.
                    if (!isInsideDirectory(cacheDir, cacheFile)) throw Exception("Invalid file name ${driveFile.name}")
                    val cacheUri = Uri.fromFile(cacheFile)

                    // The body is written before the content type is read, so a missing type still
                    // leaves the downloaded file in the cache.
                    cacheFile.outputStream().use { outputStream ->
                        body.byteStream().copyTo(outputStream)
                    }

                    intent.setDataAndType(
                        cacheUri, body.contentType()?.run { "$type/$subtype" }
                            ?: throw Exception("Response content type is null ")
                    )
                }
            } catch (e: Exception) {
                e.printStackTrace()
                null
            }
        }

        /**
         * Canonical paths resolve ".." and symbolic links, so a name such as "../x" that leaves
         * the directory is rejected. The directory itself is rejected too, as for an empty name. A
         * null directory falls back to the canonical working directory.
         */
        private fun isInsideDirectory(directory: java.io.File?, file: java.io.File): Boolean {
            val basePath = (directory ?: java.io.File("")).canonicalFile.toPath()
            val filePath = file.canonicalFile.toPath()
            return filePath != basePath && filePath.startsWith(basePath)
        }
    }

    class QueryTextListener(
        private val flag: Ref.BooleanRef,
        private val searchView: SearchView
    ) : SearchView.OnQueryTextListener {

        override fun onQueryTextSubmit(query: String?) = false

        override fun onQueryTextChange(newText: String?): Boolean {
            // Queries shorter than three characters are consumed without searching
            if (newText == null || newText.length < 3) return true
            // Returning false leaves the change to the SearchView's default handling after focus
            // is dropped.
            flag.element = false
            searchView.clearFocus()
            return false
        }
    }

    class SuggestionClickListener(
        private val searchView: SearchView, private val flag: Ref.BooleanRef
    ) : SearchView.OnSuggestionListener {

        override fun onSuggestionSelect(position: Int) = false

        override fun onSuggestionClick(position: Int): Boolean {
            searchView.suggestionsAdapter.cursor?.run {
                if (moveToPosition(position)) {
                    searchView.suggestionsAdapter.convertToString(this)?.let {
                        // submit is false, so selecting a suggestion only fills the text.
                        searchView.setQuery(it, false)
                        flag.element = false
                        searchView.clearFocus()
                    }
                }
            }
            return false
        }
    }

    // Wraps a function as an Observer; equal to any other adapter around the same function
    class FunctionObserverAdapter(private val function: (Any?) -> Unit) : Observer<Any?>,
        FunctionAdapter {

        override val functionDelegate = function

        override fun onChanged(value: Any?) = function(value)

        override fun equals(other: Any?) = when {
            other is Observer<*> && other is FunctionAdapter ->
                functionDelegate == other.functionDelegate

            else -> false
        }

        /**
         * Hashes the delegate, so adapters that are equal also have equal hash codes.
         */
        override fun hashCode() = functionDelegate.hashCode()
    }
}
