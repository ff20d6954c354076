/*
 * The base class for a place packs come from. Subclasses supply only open, and load wraps it by
 * passing the stream to the extractor, closing the stream, and turning any exception into a logged
 * and recorded failure with a false result.
 */
package packs

import app.diagnostics.AppLog
import java.io.InputStream

/**
 * A place driver packs are loaded from (the APK's assets, Google Play or the web).
 */
abstract class LicenceInfo {

    /**
     * Opens the archive of [entryName] and hands it to [extract] with the progress already reached.
     * @return whether the pack was loaded and extracted from this source.
     */
    suspend fun load(entryName: String, progress: (Int) -> Unit, extract: (InputStream, Int) -> Unit): Boolean =
        try {
            // use closes the stream once extract returns or throws. A null stream skips extraction
            // and yields false without any failure being recorded, and extract is always told
            // progress 0.
            open(entryName, progress)?.use { extract(it, 0) } != null
        } catch (e: Exception) {
            AppLog.t("Packs", "$entryName could not be loaded", e)
            // The reason is recorded before false is returned, so the pack manager can read it
            // through BaseLayout.fromCode.
            BaseLayout.record(entryName, e)
            false
        }

    /** The archive stream of [entryName], or null when this source does not have it. */
    protected abstract suspend fun open(entryName: String, progress: (Int) -> Unit): InputStream?
}
