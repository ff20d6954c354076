/*
 * Tries a request on a list of URLs in order through OkHttp and returns the first response; pinned
 * turns one URL into that list, which here has a single element.
 */
package app.diagnostics

import java.io.IOException
import okhttp3.HttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

/** Sends a request to the first of several addresses that answers. */
object ConnectionHelper {
    /**
     * The addresses to try, in order, for an https URL of a pinned host. No other address is
     * configured for a host here, so the list holds the URL itself.
     */
    @JvmStatic
    fun pinned(url: HttpUrl): List<HttpUrl> = listOf(url)

    /**
     * Builds the request for each address in turn and returns the first response. An address that
     * fails with an IOException is skipped; when all fail, the last exception is thrown.
     */
    @JvmStatic
    fun send(client: OkHttpClient, builder: Request.Builder, urls: List<HttpUrl>): Response {
        var last: IOException? = null
        for (url in urls) {
            try {
                // Any response, whatever its HTTP status, ends the loop; only an IOException moves
                // on. The same builder is reused with its URL replaced.
                return client.newCall(builder.url(url).build()).execute()
            } catch (e: IOException) {
                AppLog.i("ConnectionHelper", "$url: ${e.message}")
                last = e
            }
        }
        // An empty list throws the fixed message, as there is no last exception.
        throw last ?: IOException("No address to connect to")
    }
}
