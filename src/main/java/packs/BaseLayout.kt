/*
 * Classifies why a pack load failed and keeps the latest reason per entry name in a shared map.
 * LicenceInfo.load records a reason when it catches an exception, and fromCode removes and returns
 * it, so each failure is read at most once.
 */
package packs

import java.io.IOException
import java.util.concurrent.ConcurrentHashMap
import java.util.zip.ZipException

/**
 * Why the last load of a driver pack failed. The pack sources record the reason under the pack's
 * entry name; [fromCode] hands it to the pack manager once.
 */
enum class BaseLayout {
    NETWORK,
    CORRUPT,
    STORAGE;

    companion object {
        /**
         * A concurrent map, so record and fromCode can run on different threads. A newer failure
         * overwrites an older one that was never read.
         */
        private val lastFailures = ConcurrentHashMap<String, BaseLayout>()

        /** Records why loading [entryName] failed, from the exception that ended it. */
        fun record(entryName: String, e: Throwable) {
            // The order matters. ZipException is itself an IOException, so it must be tested
            // before the storage case or a corrupt archive would be filed under STORAGE; any other
            // failure falls back to NETWORK.
            lastFailures[entryName] = when {
                e is ZipException || e is SecurityException -> CORRUPT
                e is IOException && isStorageFailure(e) -> STORAGE
                else -> NETWORK
            }
        }

        /** The recorded reason of the last failed load of [entryName], or null; it is consumed. */
        fun fromCode(entryName: String): BaseLayout? = lastFailures.remove(entryName)

        private fun isStorageFailure(e: IOException): Boolean {
            val message = e.message.orEmpty()
            // Example: a message containing "ENOSPC" or "No space left" gives STORAGE, while a
            // plain timeout message gives NETWORK.
            return "ENOSPC" in message || "No space left" in message || message.startsWith("cannot make directory")
        }
    }
}
