/*
 * Downloads a named pack archive over HTTP on the IO dispatcher and returns the open response
 * stream. A missing file gives null, and any other non-OK status throws. The server base comes
 * from the saved preference, with the bundled resource used when no preference is set.
 */
package com.torrofen.printhand.libs

import android.content.Context
import app.diagnostics.AppPreferences
import com.torrofen.printhand.R
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import packs.LicenceInfo

/**
 * Driver packs downloaded from the app's distribution server (its address is the pack_server_url
 * setting, else the pack_server_url resource), one "entry name.zip" each.
 */
class WebDistributionSource(private val context: Context) : LicenceInfo() {

    override suspend fun open(entryName: String, progress: (Int) -> Unit): InputStream? = withContext(Dispatchers.IO) {
        val server = AppPreferences.get(context).getString("pack_server_url", null) ?: context.getString(R.string.pack_server_url)
        // Trailing slashes are trimmed so exactly one "/" separates base and entry, and entry
        // "abc" is fetched as "abc.zip".
        val url = URL(server.trimEnd('/') + "/" + entryName + ".zip")
        val connection = url.openConnection() as HttpURLConnection
        connection.connectTimeout = 30000
        connection.readTimeout = 30000
        // Reading responseCode sends the request. A 404 means no such pack and yields null rather
        // than an exception.
        if (connection.responseCode == HttpURLConnection.HTTP_NOT_FOUND) {
            connection.disconnect()
            return@withContext null
        }
        if (connection.responseCode != HttpURLConnection.HTTP_OK) {
            connection.disconnect()
            throw java.io.IOException("HTTP ${connection.responseCode} for $url")
        }
        connection.inputStream
    }
}
