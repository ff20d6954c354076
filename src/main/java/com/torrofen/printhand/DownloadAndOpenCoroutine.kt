/*
 * Downloads one Box file with the view model's client and bearer token, writes it into the app's
 * external cache under the item's name, and returns an Intent with the file's Uri and the response
 * MIME type. Any exception is reported and yields null, so callers only check for null.
 */
package com.torrofen.printhand

import android.app.Application
import android.content.Intent
import android.net.Uri
import app.diagnostics.AppLog as ErrorReporter
import com.torrofen.printhand.BoxPickerActivity.BoxPickerViewModel
import com.torrofen.printhand.BoxPickerActivity.FileItem
import okhttp3.Request
import java.io.File
import java.io.FileOutputStream

internal class DownloadAndOpenCoroutine(
    private val viewModel: BoxPickerViewModel,
    private val item: FileItem,
) {
    suspend operator fun invoke() =
        try {
            viewModel.boxClient.newCall(
                Request.Builder()
                    .get()
                    .url("${viewModel.server}/2.0/files/${item.id}/content")
                    .header("Authorization", "Bearer ${viewModel.getAccessToken()}")
                    .build()
            )
                .execute()
                .use { response ->
                    if (!response.isSuccessful) {
                        // Non-success codes become exceptions, so the catch below reports them and
                        // returns null.
                        throw Exception("Response http ${response.code} :: ${response.message}")
                    }

                    val responseBody = response.body ?: throw Exception("Response body is null")

                    val newActivity = Intent()

                    val cacheDir = viewModel.getApplication<Application>().externalCacheDir

                    val newFile = File(cacheDir, item.name)

                    val basePath = (cacheDir ?: File("")).canonicalPath

                    // Canonical paths resolve '..', so a name like '../x' falls outside the cache
                    // directory and is rejected before writing; the separator keeps a sibling such
                    // as 'cache2' from matching.
                    if (!newFile.canonicalPath.startsWith(basePath + File.separator)) {
                        throw Exception("Invalid file name :: ${item.name}")
                    }

                    FileOutputStream(newFile).use { stream ->
                        responseBody.byteStream().copyTo(stream)
                    }

                    val newUri = Uri.fromFile(newFile)

                    // This runs after the file is written, so a missing content type returns null
                    // but leaves the file in the cache.
                    val responseMimeType =
                        responseBody.contentType()?.run { "$type/$subtype" }
                            ?: throw Exception("Response content type is null ")

                    newActivity.setDataAndType(newUri, responseMimeType)

                    newActivity
                }
        } catch (e: Exception) {
            ErrorReporter.report(e)

            null
        }
}
