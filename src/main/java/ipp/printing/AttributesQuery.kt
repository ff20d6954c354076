/*
 * Sends one IPP attribute query over plain HTTP and returns the parsed attribute groups. run
 * builds an OkHttp client for the printer URL and asks the caller's builder for an IppRequest
 * addressed to the client's target URL. It then encodes that request in memory, posts it as
 * application/ipp and decodes the reply with IppClient.parseAttributesFrom. All network work runs
 * on Dispatchers.IO.
 */
package ipp.printing

import http.applyVersion
import http.configureDefaults
import http.forUrl
import http.targetUrl
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

internal object AttributesQuery {
    suspend fun run(
        host: String,
        port: Int,
        path: String,
        version: Int,
        buildRequest: (String) -> IppClient.IppRequest,
    ): List<IppClient.IppGroup> {
        return withContext(Dispatchers.IO) {
            val client = OkHttpClient.Builder()
                .configureDefaults()
                .forUrl("http://$host:$port/$path")
                .applyVersion(version)
                .build()
            val url = client.targetUrl()
            val out = ByteArrayOutputStream()
            // The whole request is encoded into memory before sending, so the body is a plain byte
            // array of known size.
            IppClient.writeRequestTo(out, buildRequest(url), ::ignoreStream)
            val body = out.toByteArray()
            val request = Request.Builder()
                .url(url)
                .header("Host", host)
                .post(body.toRequestBody("application/ipp".toMediaType()))
                .build()
            client.newCall(request).execute().use { response ->
                if (!response.isSuccessful) {
                    // Non-2xx HTTP statuses fail here, before any parsing. IPP-level error
                    // statuses are raised later by the parser.
                    throw IOException("Response http ${response.code} :: ${response.message}")
                }
                val stream = response.body?.byteStream() ?: throw IOException("Response body is null")
                parseResponse(stream)
            }
        }
    }

    private fun parseResponse(stream: InputStream): List<IppClient.IppGroup> {
        return IppClient.parseAttributesFrom(stream)
    }

    // Attribute queries carry no document data.
    private fun ignoreStream(output: OutputStream) {
    }
}
