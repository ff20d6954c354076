/*
 * Downloads a Dropbox file into the external cache and returns an Intent holding the saved file's
 * Uri and a MIME type chosen by its extension; any exception, including a non-success HTTP status
 * or a missing body, is printed and yields null.
 */
package com.torrofen.printhand

import android.app.Application
import android.content.Intent
import android.net.Uri
import com.torrofen.printhand.DropboxPickerActivity.DropboxViewModel
import com.torrofen.printhand.DropboxPickerActivity.ItemFile
import java.io.File
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import com.torrofen.printhand.PrintHandSettings.companion as MimeTypes

suspend fun DropboxViewModel.downloadFile(file: ItemFile) = try {
	val arg = JSONObject()
	arg.put("path", file.id)
	
	val request = Request.Builder()
		.url("$server/2/files/download")
		.addHeader("Authorization", "Bearer ${getAccessToken()}")
		.addHeader("Dropbox-API-Arg", arg.toString())
		.post(ByteArray(0).toRequestBody())
		.build()
	
	httpClient.newCall(request).execute().use { response ->
		if (!response.isSuccessful) throw Exception("Response http ${response.code} :: ${response.message}")
		
		val body = response.body ?: throw Exception("Response body is null")
		
		val intent = Intent()
		// A cached file with the same name is overwritten.
		val outFile = File(getApplication<Application>().externalCacheDir, file.name)
		outFile.outputStream().use { output -> body.byteStream().copyTo(output) }
		// Takes the text after the last dot: "scan.pdf" gives "pdf", and a name with no dot gives
		// an empty extension.
		intent.setDataAndType(Uri.fromFile(outFile), MimeTypes.getMimeTypeForExtension(file.name.substringAfterLast(".", "")))
	}
} catch (e: Exception) {
	e.printStackTrace()
	null
}
