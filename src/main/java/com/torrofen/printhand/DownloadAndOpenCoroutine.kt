package com.torrofen.printhand

import C6.B_2
import android.app.Application
import android.content.Intent
import android.net.Uri
import reporting.ErrorReporter
import java.io.File
import java.io.FileOutputStream

internal class DownloadAndOpenCoroutine(
    private val viewModel: BoxPickerViewModel,
    private val item: FileItem,
) {
    /**
     * Returns the Intent with the file URI and response MIME type, or null when any step throws.
     */
    suspend operator fun invoke() =
        try {
            viewModel.boxClient.a(
                B_2.a_2()
                    .b()
                    .i("https://api.box.com/2.0/files/${item.id}/content")
                    .c("Authorization", "Bearer ${viewModel.accessToken}")
                    .a()
            )
                .o()
                .use { response ->
                    if (!response.z()) {
                        throw Exception("Response http ${response.o()} :: ${response.D()}")
                    }

                    val responseBody = response.a() ?: throw Exception("Response body is null")

                    val newActivity = Intent()

                    val cacheDir = viewModel.getApplication<Application>().externalCacheDir

                    val newFile = File(cacheDir, item.name)

                    val basePath = (cacheDir ?: File("")).canonicalPath

                    // Rejects names that resolve outside the cache dir, such as "../x". The
                    // separator is appended so that a sibling such as "cacheX" does not pass the
                    // prefix test for "cache".
                    if (!newFile.canonicalPath.startsWith(basePath + File.separator)) {
                        throw Exception("Invalid file name :: ${item.name}")
                    }

                    FileOutputStream(newFile).use { stream ->
                        responseBody.a().copyTo(stream)
                    }

                    val newUri = Uri.fromFile(newFile)

                    val responseMimeType =
                        responseBody.n()?.run { "${g()}/${f()}" }
                            ?: throw Exception("Response content type is null ")

                    newActivity.setDataAndType(newUri, responseMimeType)

                    newActivity
                }
        } catch (e: Exception) {
            // Every failure is reported here and becomes a null result.
            ErrorReporter.report(e)

            null
        }
}
