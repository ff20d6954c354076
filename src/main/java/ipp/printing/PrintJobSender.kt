/*
 * Sends one IPP request to a network printer and checks its reply; it serves both printing and
 * endpoint probing. The full request, including any document bytes from writer, is first written
 * to a temp file in cacheDir so OkHttp can post it with a known length. The finally block deletes
 * the file whether the call succeeds or fails. A non-2xx HTTP status raises IOException, and
 * IppClient.drainResponse then raises one for an IPP error status.
 */
package ipp.printing

import http.applyVersion
import http.configureDefaults
import http.forUrl
import http.targetUrl
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.OutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.asRequestBody

internal object PrintJobSender {
    suspend fun send(
        protocol: String,
        address: String,
        communicateInfo: IppClient.PrinterTarget,
        version: Int,
        cacheDir: File,
        buildRequest: (String) -> IppClient.IppRequest,
        writer: (OutputStream) -> Unit,
    ) {
        withContext(Dispatchers.IO) {
            val client = OkHttpClient.Builder()
                .configureDefaults()
                .forUrl("$protocol://$address:${communicateInfo.port}/${communicateInfo.path}")
                .applyVersion(version)
                .build()
            val url = client.targetUrl()
            // createTempFile throws before any network use if the file cannot be created in
            // cacheDir.
            val file = File.createTempFile("ipp_printing", ".tmp", cacheDir)
            try {
                FileOutputStream(file).use { output ->
                    IppClient.writeRequestTo(output, buildRequest(url), writer)
                }
                // The Host header carries the bare address without the port.
                val request = Request.Builder()
                    .url(url)
                    .header("Host", address)
                    .post(file.asRequestBody("application/ipp".toMediaType()))
                    .build()
                client.newCall(request).execute().use { response ->
                    if (!response.isSuccessful) {
                        throw IOException("Response http ${response.code} :: ${response.message}")
                    }
                    if (response.body == null) {
                        throw IOException("Response body is null")
                    }
                    IppClient.drainResponse(response.body!!.byteStream())
                }
            } finally {
                file.delete()
            }
        }
    }
}
