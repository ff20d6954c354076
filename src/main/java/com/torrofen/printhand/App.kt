package com.torrofen.printhand

import analytics.Analytics
import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.util.Log
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContract
import androidx.activity.result.contract.ActivityResultContracts
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ProcessLifecycleOwner
import printer.cloud.PrintApi.ClientInfo
import com.torrofen.printhand.purchasing.PremiumManager
import document.DocumentRenderer
import app.driver.DriverInfo
import helpers.HelperRegistry
import init.AppInitializer
import init.InitResult
import java.io.ByteArrayOutputStream
import java.io.PrintStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine
import packs.PackManager
import app.printing.PrinterManager
import render.FallbackRenderDelegate
import render.K2RenderDelegate
import render.PdfiumRenderDelegate
import render.SystemRenderDelegate
import app.diagnostics.AppLog
import app.diagnostics.AppLanguageKt.appLanguageCode
import app.diagnostics.AppPreferences.get as defaultSharedPreferences
import app.diagnostics.CountryCodeKt.getCountryCode
import app.smb.PrinterGroups.Credentials
import app.smb.PrinterGroups.PrinterService

class App : Application() {

    companion object {

        // Forwards every written line to logcat with the given priority and tag.
        private class LogPrintStream(priority: Int, tag: String) : PrintStream(object : ByteArrayOutputStream() {
            /**
             * Sends the bytes buffered so far as one logcat entry and empties the buffer, so each
             * entry holds exactly one line, without its newline.
             */
            private fun flushLine() {
                Log.println(priority, tag, toString())
                reset()
            }

            /**
             * A newline is never stored. It only ends the current line. Other bytes wait in the
             * buffer until a newline arrives.
             */
            override fun write(b: Int) {
                if (b == '\n'.code) {
                    flushLine()
                    return
                }
                super.write(b)
            }

            /**
             * Splits a block at each newline. Writing "ab\ncd" logs "ab" and keeps "cd" buffered
             * until a later newline.
             */
            override fun write(b: ByteArray, off: Int, len: Int) {
                var start = off
                val end = off + len
                for (i in off until end) {
                    if (b[i] == '\n'.code.toByte()) {
                        super.write(b, start, i - start)
                        flushLine()
                        start = i + 1
                    }
                }
                if (start < end) {
                    super.write(b, start, end - start)
                }
            }
        })

    }

    val appSettings: PrintHandSettings by lazy { createSettings() }

    /** What this edition of the app offers on the older printer screens. */
    val edition = Edition()

    /** The kinds of printer the setup wizard offers. */
    val capabilities: PrinterCapabilities get() = PrinterCapabilities(this, appSettings.restrictions)

    /**
     * The flag defaults to true, so this returns true whenever confirmation is required and
     * acceptTerms has not yet stored false.
     */
    fun needsTermsAcceptance(): Boolean =
        appSettings.isTermsConfirmationRequired() && defaultSharedPreferences(this).getBoolean("terms_not_confirmed", true)

    fun acceptTerms() {
        defaultSharedPreferences(this).edit().apply {
            putBoolean("terms_not_confirmed", false)
            apply()
        }
        // Analytics stays disabled until the terms are accepted, so it is switched on here rather
        // than only in onCreate.
        initAnalytics()
        PremiumManager.refreshLicense(false)
        appScope.launch { purchaseManager.checkLicense() }
    }

    /**
     * The observer is attached to ProcessLifecycleOwner, so ON_START means the whole app came to
     * the foreground, not a single activity.
     */
    private fun onAppLifecycleChanged(owner: LifecycleOwner, event: Lifecycle.Event) {
        if (event == Lifecycle.Event.ON_START) {
            PremiumManager.refreshLicense(true)
        }
    }

    val purchaseManager: PremiumManager by lazy { createPurchaseManager() }

    /** Brings the licence state up to date, for a web purchase's result that may be what started the app. */
    fun initialize() = purchaseManager.init()
    val helperRegistry: HelperRegistry by lazy { createHelperRegistry() }
    val documentEngine: PrinterManager by lazy { createDocumentEngine() }
    val eventDispatcher: app.printing.EventDispatcher get() = documentEngine.eventDispatcher
    val renderEngineSelector: AppPreferences by lazy { createRenderEngineSelector() }
    val libraryLoader: PackManager by lazy { createFileStorage() }

    /** What the settings screens offer, and the settings they edit. */
    val featureConfig by lazy { config.FeatureConfig(appSettings) }
    val settingsManager by lazy { com.torrofen.printhand.services.SettingsManager(this) }
    val renderingSettings by lazy { rendering.RenderingSettings(renderEngineSelector) }
    val printerRegistry by lazy { printing.PrinterRegistry(documentEngine) }

    /** The start-up work ActivitySplash waits for (see [installRequiredPacks]). */
    val initializer: AppInitializer by lazy { AppInitializer(appScope) { progress -> installRequiredPacks(progress) } }
    val deviceInfo = object : ClientInfo {
        override val appName = "10"
        override val version = "14.9.7"

        // Reading productId forces the lazy purchaseManager, and with it appSettings, to be
        // created.
        override val deviceId: String get() = purchaseManager.productId
        override val locale: String get() = appLanguageCode(this@App)
        override val country: String get() = getCountryCode(this@App)
        override val isPremium: Boolean get() = purchaseManager.isPremium
    }
    val winAuthCredentials = object : PrinterService {
        private val prefs by lazy { defaultSharedPreferences(this@App) }

        // Hosts are lowercased, so "Server" and "server" share one set of keys. Values never saved
        // come back as empty strings.
        override fun getCredentials(host: String): Credentials {
            val h = host.lowercase()
            return Credentials(
                prefs.getString("win_auth_${h}_domain", "") ?: "",
                prefs.getString("win_auth_${h}_username", "") ?: "",
                prefs.getString("win_auth_${h}_password", "") ?: ""
            )
        }

        override fun saveCredentials(host: String, domain: String, username: String, password: String) {
            val h = host.lowercase()
            prefs.edit()
                .putString("win_auth_${h}_domain", domain)
                .putString("win_auth_${h}_username", username)
                .putString("win_auth_${h}_password", password)
                .apply()
        }
    }
    /**
     * This scope belongs to the application object and runs on the main dispatcher. Nothing shown
     * cancels it.
     */
    val appScope: CoroutineScope = MainScope()

    private fun createDocumentEngine(): PrinterManager = PrinterManager(
        this,
        appSettings,
        deviceInfo,
        winAuthCredentials,
        libraryLoader::handleLoadError
    )

    private fun createPurchaseManager(): PremiumManager = PremiumManager(this, appSettings)

    private fun createRenderEngineSelector(): AppPreferences = AppPreferences(this)

    private fun initAnalytics() {
        Analytics.setEnabled(this, true)
        Analytics.setUserProperties(this, mapOf(
            "flavor" to "printhandFreemiumGoogleRetail",
            "flavor_product" to "printhand",
            "flavor_type" to "freemium",
            "flavor_store" to "google",
            "flavor_customer" to "retail",
            "device_id" to purchaseManager.productId
        ))
    }

    private fun createHelperRegistry(): HelperRegistry {
        return HelperRegistry()
    }

    private fun createK2RenderDelegate(): K2RenderDelegate {
        // externalCacheDir is asserted non-null, so this throws when external storage has no cache
        // directory.
        return K2RenderDelegate(
            libraryLoader.internalDir("lib_k2render"),
            libraryLoader.externalDir("lib_k2render"),
            libraryLoader.externalDir("lib_extra_fonts"),
            externalCacheDir!!
        ) { reportK2RenderError(it) }
    }

    private fun reportK2RenderError(e: UnsatisfiedLinkError) {
        libraryLoader.handleLoadError("lib_k2render", e)
    }

    private fun reportPdfiumError(e: UnsatisfiedLinkError) {
        libraryLoader.handleLoadError("lib_modpdfium", e)
    }

    private fun createSettings(): PrintHandSettings = PrintHandSettings(this)

    private fun createFileStorage(): PackManager = PackManager(this, appScope)

    override fun onCreate() {
        super.onCreate()

        AppLog.initialize(this)
        registerActivityLifecycleCallbacks(ActivityScreenTracker())

        PrintHand.initialize(this)

        // Before the terms are accepted, analytics is explicitly disabled rather than left in its
        // previous state.
        if (needsTermsAcceptance()) {
            Analytics.setEnabled(this, false)
        } else {
            initAnalytics()
        }

        // Output written to System.out or System.err before these calls goes to the default
        // streams, not through LogPrintStream.
        System.setErr(LogPrintStream(Log.ERROR, "stderr"))
        System.setOut(LogPrintStream(Log.INFO, "stdout"))

        ProcessLifecycleOwner.get().lifecycle.addObserver(
            LifecycleEventObserver { owner, event -> onAppLifecycleChanged(owner, event) }
        )
    }

    fun getDocumentRenderDelegate(mimeType: String): DocumentRenderer.Delegate {
        // Wrapped in a lambda so the fallback delegate creates a K2 delegate only when it asks for
        // one.
        val k2RenderDelegate: () -> K2RenderDelegate = {
            createK2RenderDelegate()
        }

        // Types outside the supported list always use K2, whatever renderer the user selected.
        if (!PrintHandSettings.isSupportedMimeType(mimeType)) {
            return createK2RenderDelegate()
        }

        // Any value other than the three known names gets the system renderer, backed by K2.
        return when (renderEngineSelector.getPdfRenderer()) {
            "Default" -> createK2RenderDelegate()
            "System" -> SystemRenderDelegate()
            "Pdfium" -> PdfiumRenderDelegate(libraryLoader.internalDir("lib_modpdfium")) { reportPdfiumError(it) }
            else -> FallbackRenderDelegate(SystemRenderDelegate(), k2RenderDelegate)
        }
    }

    /**
     * Returns the family id only for these four driver families. Other families and a null driver
     * give null.
     */
    fun getDriverKey(driver: DriverInfo?): String? {
        val key = driver?.family()?.id()
        if (key in PrinterManager.DRIVER_PACKS) return key
        return null
    }

    /**
     * Installs the packs the PDF renderer in use needs, when the APK bundles them and the installed
     * ones are missing or older. Only the main pack failing makes start-up fail; its message says
     * why.
     */
    private suspend fun installRequiredPacks(progress: (Int) -> Unit): InitResult {
        val (main, extra) = getRequiredLibraries(getDocumentRenderDelegate("application/pdf"))
        for (libId in listOfNotNull(main, extra)) {
            if (libraryLoader.isUpToDate(libId) || !libraryLoader.isBundled(libId)) continue
            val installed = suspendCoroutine { continuation ->
                libraryLoader.install(libId) { percent, done ->
                    percent?.let(progress)
                    done?.let(continuation::resume)
                }
            }
            if (!installed && libId == main) {
                return InitResult.error(AppInitializer.ERROR_PACK, 0, libraryLoader.getStatusText(libId))
            }
        }
        return InitResult.ok()
    }

    /**
     * First is the main native pack and second is an optional extra pack. Null means no pack is
     * needed.
     */
    fun getRequiredLibraries(renderDelegate: DocumentRenderer.Delegate): Pair<String?, String?> = when (renderDelegate) {
        is K2RenderDelegate -> Pair("lib_k2render", "lib_extra_fonts")
        is PdfiumRenderDelegate -> Pair("lib_modpdfium", null)
        else -> Pair(null, null)
    }

    class OpenDocumentContract : ActivityResultContract<Void?, Uri?>() {
        override fun createIntent(context: Context, input: Void?): Intent {
            val intent = Intent(Intent.ACTION_OPEN_DOCUMENT)
                .setType("*/*")
                .putExtra(Intent.EXTRA_MIME_TYPES, PrintHandSettings.getSupportedMimeTypes())
                .putExtra("android.content.extra.SHOW_ADVANCED", true)

            // If nothing handles ACTION_OPEN_DOCUMENT, this falls back to a GET_CONTENT chooser,
            // which sends no MIME type list.
            if (intent.resolveActivity(context.packageManager) == null) {
                return Intent.createChooser(
                    Intent(Intent.ACTION_GET_CONTENT)
                        .addCategory(Intent.CATEGORY_OPENABLE)
                        .setType("*/*"),
                    null
                )
            }

            return intent
        }

        override fun parseResult(resultCode: Int, intent: Intent?): Uri? {
            return if (resultCode == Activity.RESULT_OK) intent?.data else null
        }
    }

    class OpenMultipleDocumentsContract : ActivityResultContract<Void?, List<Uri>?>() {
        private val delegate = ActivityResultContracts.PickMultipleVisualMedia()

        override fun createIntent(context: Context, input: Void?): Intent {
            return delegate.createIntent(context, PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly))
        }

        override fun parseResult(resultCode: Int, intent: Intent?): List<Uri>? {
            // An empty selection is turned into null, so callers see it the same way as a cancel.
            val list = delegate.parseResult(resultCode, intent)
            if (list.isNotEmpty()) {
                return list
            }
            return null
        }
    }

    class CreateDocumentContract : ActivityResultContract<CreateDocumentContract.ExportInput, Uri?>() {

        companion object {
            /**
             * Locale.US keeps the digits ASCII in file names. For name "scan" and PDF the title is
             * "scan-yyMMdd_HHmm.pdf".
             */
            private val TIMESTAMP_FORMAT = SimpleDateFormat("yyMMdd_HHmm", Locale.US)
        }

        class ExportInput(val name: String?, val format: ExportFormat)

        enum class ExportFormat(val mimeType: String, val extension: String) {
            PDF("application/pdf", ".pdf"),
            ZIP("application/zip", ".zip"),
            JPG("image/jpeg", ".jpg")
        }

        override fun createIntent(context: Context, input: ExportInput): Intent {
            return Intent(Intent.ACTION_CREATE_DOCUMENT)
                .setType(input.format.mimeType)
                .putExtra(
                    Intent.EXTRA_TITLE,
                    listOf(input.name, TIMESTAMP_FORMAT.format(Date()))
                        .joinToString("-") + input.format.extension
                )
        }

        override fun parseResult(resultCode: Int, intent: Intent?): Uri? {
            return if (resultCode == Activity.RESULT_OK) intent?.data else null
        }
    }

    class ActivityScreenTracker : Application.ActivityLifecycleCallbacks {
        override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) { }

        override fun onActivityStarted(activity: Activity) { }

        /**
         * Logs the activity's simple class name each time it resumes, so returning to a screen is
         * logged again.
         */
        override fun onActivityResumed(activity: Activity) {
            AppLog.logEvent("Screen", activity::class.java.simpleName)
        }

        override fun onActivityPaused(activity: Activity) { }

        override fun onActivityStopped(activity: Activity) { }

        override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) { }

        override fun onActivityDestroyed(activity: Activity) { }
    }

}
