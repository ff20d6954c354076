/*
 * Serves packs bundled in the APK's assets. It checks the asset root listing for "<entry>.zip"
 * and, when the file is present, opens it on the IO dispatcher as the stream that load hands on to
 * extraction.
 */
package packs

import android.content.Context
import java.io.IOException
import java.io.InputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Driver packs bundled in the APK's assets folder, one "entry name.zip" each. */
class AssetSource(private val context: Context) : LicenceInfo() {

    /** Whether the APK bundles the pack with this entry name. */
    fun has(entryName: String): Boolean =
        try {
            // The asset root is listed on every call. A failed or null listing counts as "not
            // bundled" rather than raising an error.
            context.assets.list("")?.contains(fileName(entryName)) == true
        } catch (e: IOException) {
            false
        }

    override suspend fun open(entryName: String, progress: (Int) -> Unit): InputStream? = withContext(Dispatchers.IO) {
        // The progress callback is never called here, because an asset opens at once. A missing
        // pack returns null, which load treats as not loaded.
        if (has(entryName)) context.assets.open(fileName(entryName)) else null
    }

    private fun fileName(entryName: String) = "$entryName.zip"
}
