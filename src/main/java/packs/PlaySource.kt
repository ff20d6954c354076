/*
 * A pack source with no stream to give: it reports itself unavailable, and its open result makes
 * load return false.
 */
package packs

import android.content.Context
import java.io.InputStream

/**
 * Driver packs delivered by Google Play as asset packs. Play Asset Delivery is not part of this
 * build, so this source is never available and the pack manager falls back to the web source.
 */
class PlaySource(@Suppress("unused") private val context: Context) : LicenceInfo() {

    fun isAvailable(): Boolean = false

    /**
     * Returning null rather than throwing means load gives false and records no failure for the
     * entry.
     */
    override suspend fun open(entryName: String, progress: (Int) -> Unit): InputStream? = null
}
