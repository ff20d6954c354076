package packs

import android.app.Application
import android.os.Build
import android.text.TextUtils
import app.diagnostics.AppLog
import app.diagnostics.AppPreferences
import app.menu.DriverCatalog
import app.menu.ResourceIds
import com.torrofen.printhand.libs.WebDistributionSource
import java.io.File
import java.io.FilterInputStream
import java.io.IOException
import java.io.InputStream
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArraySet
import java.util.zip.ZipException
import java.util.zip.ZipInputStream
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Installs and deletes driver packs (ZIP archives) from the bundled assets, Google Play or the web.
 */
class PackManager(private val app: Application, private val scope: CoroutineScope) {
    private val listeners = CopyOnWriteArraySet<(String) -> Unit>()

    /** Keep track of event listeners. */
    fun addListener(l: (String) -> Unit) {
        listeners.add(l)
    }

    fun removeListener(l: (String) -> Unit) {
        listeners.remove(l)
    }

    // storage
    private val prefs = AppPreferences.get(app)

    private val assetSource = AssetSource(app) // Sources from assets folder in APK
    private val playSource = PlaySource(app) // Source from Play
    private val webSource = WebDistributionSource(app) // Source from our servers

    /**
     * Values 0..100 mean install progress, -2 means deleting and -3 means the last install failed.
     * A missing key means idle.
     */
    private val installStates = ConcurrentHashMap<String, Int>()

    private val failures = ConcurrentHashMap<String, BaseLayout>()

    // helpers
    private val abi = (if (!Build.SUPPORTED_ABIS[0].contains("x86")) "arm" else "x86") +
        (if (Build.SUPPORTED_ABIS[0].contains("64")) "_64" else "")
    private val libSpecs = mapOf(
        "lib_k2render" to LibSpec("lib_k2render", abi),
        "lib_extra_fonts" to LibSpec("lib_extra_fonts", "any"),
        "lib_modpdfium" to LibSpec("lib_modpdfium", abi),
        "drv_escpr" to LibSpec("drv_escpr", abi),
        "drv_gutenprint" to LibSpec("drv_gutenprint", abi),
        "drv_hplip" to LibSpec("drv_hplip", abi),
        "drv_splix" to LibSpec("drv_splix", abi),
        "lib_sane" to LibSpec("lib_sane", abi),
    )

    /**
     * Tells if the installed driver pack matches the current version.
     */
    fun isUpToDate(libId: String): Boolean {
        // Matches either the ABI-specific key written by install, or a bare libId key whose dots
        // and dashes are turned into underscores before comparing.
        return TextUtils.equals(getVersion(libId), prefs.getString("${libId}_$abi", "")) ||
            TextUtils.equals(getVersion(libId), prefs.getString(libId, "")?.replace(Regex("[.\\-]"), "_"))
    }

    // ==== operations ====

    /**
     * Installs a driver pack.
     * @param libId Driver pack name, e.g. "drv_hplip"
     * @param onResult Receives progress updates as (progress, null) and the final result as (null, success).
     */
    fun install(libId: String, onResult: ((Int?, Boolean?) -> Unit)? = null) {
        // where to download pack from
        val source = when {
            // libId must be a key of libSpecs, otherwise isBundled throws on the null entry name.
            isBundled(libId) -> assetSource
            playSource.isAvailable() -> playSource
            else -> webSource
        }

        AppLog.i("Packs", "install $libId ${getVersion(libId)} ($abi) from ${sourceName(source)}")
        installStates[libId] = 0
        prefs.edit().putBoolean("${libId}_requested", true).apply()
        // Drops the reason from an earlier attempt so it cannot describe this one.
        failures.remove(libId)
        notifyListeners(libId)

        scope.launch {
            var progress = 0
            // ignore too frequent progress updates
            var loadProgressJob: Job? = null
            // Only forwards values larger than the last one. Each new value cancels the
            // still-pending launch, so a burst of updates reaches listeners as its latest value.
            val progressCallback: (Int) -> Unit = { p ->
                if (p > progress) {
                    progress = p
                    loadProgressJob?.cancel()
                    loadProgressJob = launch {
                        installStates[libId] = progress
                        notifyListeners(libId)
                        onResult?.invoke(progress, null)
                    }
                }
            }
            val result = loadPack(source, libId, progressCallback)
            // A progress launch running after this point could overwrite the final state below, so
            // any pending one is cancelled here.
            loadProgressJob?.cancel() // ignore late ones

            AppLog.i("Packs", "install $libId: ${if (result) "done" else "FAILED"}")
            if (result) {
                installStates.remove(libId) // clear
                // Written under the ABI-specific key that isUpToDate and delete use.
                prefs.edit().putString("${libId}_$abi", getVersion(libId)).remove("${libId}_requested").apply()
            } else {
                lookupEntryName(libId)
                    ?.let { BaseLayout.fromCode(it) }
                    ?.let { failures[libId] = it }

                // This state stays until hasFailed or clearFailures consumes it.
                installStates[libId] = -3 // mark as failed
            }
            notifyListeners(libId)
            onResult?.invoke(null, result)
        }
    }

    /** Removes a driver pack from files area. */
    fun delete(libId: String) {
        AppLog.i("Packs", "delete $libId")
        installStates[libId] = -2 // mark as deleting
        notifyListeners(libId)

        scope.launch {
            clearDirectory(externalDir(libId))
            clearDirectory(internalDir(libId))
            // Removes both key forms that isUpToDate accepts.
            prefs.edit().remove("${libId}_$abi").remove(libId).apply()

            installStates.remove(libId)
            notifyListeners(libId)
        }
    }

    /**
     * Logs a native library load failure.
     * A pack built for the wrong ABI is deleted and the error reported; any other error is rethrown.
     */
    fun handleLoadError(libId: String, e: UnsatisfiedLinkError) {
        // The wrong-ABI case is detected only by the message mentioning both "32" and "64".
        val isWrongAbi = "32" in e.message.orEmpty() && "64" in e.message.orEmpty()
        AppLog.t("Packs", "$libId failed to load" + if (isWrongAbi) ", wrong ABI: deleting it" else "", e)
        if (isWrongAbi) {
            delete(libId)
            AppLog.report(e)
        } else {
            throw e
        }
    }

    // ==== queries ====

    /** Driver pack data location in the external files. */
    fun externalDir(libId: String): File = app.getExternalFilesDir(null).ensureDir(libId)

    /** Driver pack data location in the application files. */
    fun internalDir(libId: String): File = app.filesDir.ensureDir(libId)

    /** Returns whether the last install of a driver pack failed, clearing that failed state. */
    fun hasFailed(libId: String): Boolean =
        installStates.entries.removeAll { it.key == libId && it.value == -3 }

    /** Clears all failed install states. */
    fun clearFailures() {
        installStates.entries.removeAll { it.value == -3 }
    }

    /** Whether an install of the driver pack was asked for and has not succeeded (kept across restarts). */
    fun isInstallRequested(libId: String): Boolean = prefs.getBoolean("${libId}_requested", false)

    fun isDeleting(libId: String): Boolean =
        installStates[libId] == -2

    /** Text describing why the last install failed. */
    fun getStatusText(libId: String) =
        app.getString(
            when (failures[libId]) {
                null -> ResourceIds.pack_error_generic
                BaseLayout.NETWORK -> ResourceIds.pack_error_network
                BaseLayout.CORRUPT -> ResourceIds.pack_error_corrupt
                BaseLayout.STORAGE -> ResourceIds.pack_error_storage
            },
        )

    /** Install progress of the driver pack, or -1 when none. */
    fun getInstalledVersion(libId: String): Int = installStates[libId]?.takeIf { it >= 0 } ?: -1

    /** Expected size of the specified driver pack, used to compute progress. */
    fun getEntryCode(libId: String): Int = libSpecs[libId]?.entryCode ?: 0

    /** Version of specified driver pack. */
    fun getVersion(libId: String): String? = libSpecs[libId]?.version

    /** Entry name of the driver pack for the current architecture. */
    private fun lookupEntryName(libId: String): String? = libSpecs[libId]?.entryName

    /** Whether a driver pack is bundled in the APK. */
    fun isBundled(libId: String): Boolean = assetSource.has(lookupEntryName(libId)!!)

    // ==== helpers ====

    private class LibSpec(libId: String, abi: String) {
        val entryName: String
        val entryCode: Int
        val version: String

        init {
            var name = ""
            var code = 0
            // The last catalog name that matches wins. startsWith also matches longer ids that
            // share the prefix. With no match, entryName stays "" and entryCode stays 0.
            DriverCatalog.DRIVER_NAMES.indices.forEach { i ->
                val n = DriverCatalog.DRIVER_NAMES[i]
                if (n.startsWith(libId) && n.endsWith(abi)) {
                    name = n
                    code = DriverCatalog.DRIVER_SIZES[i]
                }
            }
            entryName = name
            entryCode = code
            // For example, libId "drv_hplip", abi "arm_64" and name "drv_hplip_3_22_arm_64" give
            // the version "3_22".
            version = name.replace("${libId}_", "").replace("_$abi", "")
        }
    }

    /**
     * When getExternalFilesDir returns null, File(null, n) becomes the relative path n.
     */
    private fun File?.ensureDir(n: String) = File(this, n).apply { if (!exists()) mkdirs() }

    /**
     * Human-readable source name.
     */
    private fun sourceName(source: LicenceInfo) = when (source) {
        assetSource -> "the bundled assets"
        playSource -> "Google Play"
        else -> "our servers"
    }

    /**
     * Notifies listeners.
     */
    private fun notifyListeners(libId: String) {
        // CopyOnWriteArraySet iterates a snapshot, so listeners may add or remove themselves
        // during the callback.
        listeners.forEach { func ->
            func(libId)
        }
    }

    /**
     * Clears directory.
     * @param dir Directory to clear.
     */
    private suspend fun clearDirectory(dir: File): Unit = withContext(Dispatchers.IO) {
        if (!dir.exists()) return@withContext
        if (dir.isDirectory) {
            val children = dir.listFiles()
            // listFiles returns null on an I/O error. The delete is still attempted but its result
            // is ignored.
            if (children == null) {
                dir.delete()
                return@withContext
            }
            for (child in children) {
                clearDirectory(child)
            }
        }
        // Children are removed first, because a non-empty directory cannot be deleted.
        dir.delete()
    }

    /**
     * Loads a pack from specified source.
     * @param source Driver pack source.
     * @param libId Driver pack name, e.g. "drv_hplip".
     * @param progressCallback Receives the load progress.
     * @return Whether the driver pack was loaded from this source successfully.
     */
    private suspend fun loadPack(source: LicenceInfo, libId: String, progressCallback: (Int) -> Unit): Boolean {
        val entryName = lookupEntryName(libId) ?: return false
        val result = loadFromSource(source, entryName, libId, progressCallback)
        AppLog.i("Packs", "$entryName from ${sourceName(source)}: ${if (result) "ok" else "not available"}")
        return result
    }

    /** Loads driver pack from specified source. See also [loadPack]. */
    private suspend fun loadFromSource(source: LicenceInfo, entryName: String, libId: String, progress: (Int) -> Unit) =
        source.load(entryName, progress) { inputStream, baseProgress ->
            extractArchive(libId, progress, inputStream, baseProgress)
        }

    /**
     * Extracts a pack archive from an input stream.
     * @param libId Driver pack name, e.g. "drv_hplip".
     * @param progress Callback function to update progress.
     * @param inputStream Input stream to extract files from.
     * @param baseProgress Progress already reached before extraction starts.
     */
    private fun extractArchive(libId: String, progress: (Int) -> Unit, inputStream: InputStream, baseProgress: Int) {
        var zipInputStream = ZipInputStream(ProgressInputStream(inputStream, libId, progress, baseProgress))

        val parentFi = internalDir(libId)
        val sdcardPathFi = externalDir(libId)

        var entryCount = 0
        while (true) {
            // Entries outside phone/ and sdcard/ are still counted, so an archive of only such
            // entries is not treated as empty.
            val entry = zipInputStream.nextEntry ?: break
            entryCount++

            val entryDst = when {
                entry.name.startsWith("phone/") -> File(parentFi, entry.name.substringAfter("phone/"))
                entry.name.startsWith("sdcard/") -> File(sdcardPathFi, entry.name.substringAfter("sdcard/"))
                else -> null
            } ?: continue // skip entries outside phone/ and sdcard/

            // Canonical paths resolve "..", so an entry like "phone/../x" lands outside both roots
            // and aborts the whole extraction. A target under either root is accepted.
            if (entryDst.canonicalFile.startsWith(parentFi.canonicalFile) ||
                entryDst.canonicalFile.startsWith(sdcardPathFi.canonicalFile)
            ) {
                // A directory entry creates itself, while a file entry creates only its parent.
                val parent = if (entry.isDirectory) entryDst else entryDst.parentFile
                if (parent != null && !parent.isDirectory) {
                    if (!parent.mkdirs()) throw IOException("cannot make directory ${parent.path}")
                }
                if (!entry.isDirectory) entryDst.outputStream().use(zipInputStream::copyTo)
            } else {
                throw SecurityException("path traversal attack :: ${entry.name}")
            }
        }
        // A stream that is not a ZIP yields no entries instead of throwing, so an empty result
        // must count as a failure.
        if (entryCount == 0) throw ZipException("empty or corrupt archive")
    }

    /**
     * Input stream that reports read progress.
     */
    private inner class ProgressInputStream(
        stream: InputStream,
        private val libId: String,
        private val progress: (Int) -> Unit,
        private val baseProgress: Int,
    ) : FilterInputStream(stream) {
        private var b = 0

        private fun publishProgress() {
            val downTotal = getEntryCode(libId).toLong()
            if (downTotal > 0) {
                // Scales bytes read into the span left after baseProgress and caps it so the total
                // never passes 100. For example, with baseProgress 20, entryCode 1000 and 500
                // bytes read, this reports 20 + 500 * 80 / 1000 = 60. The multiplication is done
                // in Long so it cannot overflow Int. Nothing is reported while entryCode is 0.
                progress(baseProgress + (b.toLong() * (100 - baseProgress) / downTotal).toInt().coerceAtMost(100 - baseProgress))
            }
        }

        override fun read(): Int {
            return super.read().also { n ->
                if (n != -1) {
                    b++
                    publishProgress()
                }
            }
        }

        /**
         * Routes through the three-argument override so every bulk read is counted in one place.
         */
        override fun read(buffer: ByteArray) = read(buffer, 0, buffer.size)

        override fun read(buffer: ByteArray, off: Int, len: Int): Int {
            return super.read(buffer, off, len).also { n ->
                if (n != -1) {
                    b += n
                    publishProgress()
                }
            }
        }
    }

}
