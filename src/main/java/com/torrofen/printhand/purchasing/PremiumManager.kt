/*
 * Tracks whether the app's premium licence is active, stores that state in SharedPreferences under
 * keys suffixed with the package name, and tells registered listeners of each change. checkLicense
 * runs under a mutex and reuses a stored premium state for up to 12 hours. Otherwise it asks
 * WebPurchaser (embedded code mode) or PurchaseManager, and discards its result if stateVersion
 * moved while it ran. Successful purchases, code activations and restores all go through
 * handleCheckResult, which bumps the version, stores channel and flag, then notifies listeners.
 * Cached activation results taken after a check are published through two LiveData fields.
 */
package com.torrofen.printhand.purchasing

import android.app.Activity
import android.app.Application
import android.content.SharedPreferences
import androidx.core.content.edit
import androidx.lifecycle.MutableLiveData
import app.analytics.PurchaseAnalytics
import app.billing.ProductIdentifiable
import app.billing.ProductInfo
import app.billing.LicenseType
import app.billing.PurchaseManager
import app.billing.PurchaseState
import app.billing.PurchaseStatus
import app.billing.Store
import app.billing.UpgradePlan
import app.diagnostics.AppLog
import app.diagnostics.AppPreferences
import com.torrofen.printhand.App
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import java.util.concurrent.CopyOnWriteArrayList

/**
 * The features object supplies the product id that enables embedded code mode and also serves as
 * WebPurchaser's fallback code.
 */
class PremiumManager(
    private val app: Application,
    private val features: ProductIdentifiable
) {

    companion object {
        /**
         * Volatile so a write on one thread is seen by readers on other threads.
         */
        @Volatile
        var isPremiumForced = false

        // Cleared when a web checkout comes back to the app.
        @Volatile
        var billingFlowActive = false

        /**
         * Marks whether the next resumed screen must run a licence check (BaseActivity reads
         * isPremiumForced). The app asks for one whenever it comes to the foreground, and clears the
         * request when it runs a check itself.
         */
        fun refreshLicense(force: Boolean) {
            isPremiumForced = force
        }
    }

    private val prefs: SharedPreferences = AppPreferences.get(app)
    /**
     * A copy-on-write list lets handlers be added or removed while handleCheckResult is iterating.
     */
    private val listeners: MutableList<(Boolean) -> Unit> = CopyOnWriteArrayList()
    /**
     * Serialises checkLicense and restorePurchases; purchase and verifyCode do not take it, which
     * is why stateVersion exists.
     */
    private val mutex = Mutex()

    // Bumped on every licence state change so that a running check can tell it is outdated.
    @Volatile
    private var stateVersion = 0

    /**
     * Milliseconds of the last completed check; 0 when never stored, so the 12-hour window has
     * then long passed.
     */
    private var premiumCheckedTime: Long
        get() = prefs.getLong("premium_checked_time" + app.packageName, 0L)
        set(value) {
            prefs.edit { putLong("premium_checked_time" + app.packageName, value) }
        }

    /**
     * With no stored or unknown channel name, this falls back to PRINTHAND only when the premium
     * flag is stored and WebPurchaser reports an active licence. Storing null removes the name, so
     * reads fall back again.
     */
    var premiumChannel: PurchaseStore?
        get() = PurchaseStore.FINDER.findByName(prefs.getString("premium_channel" + app.packageName, null))
            ?: if (isPremiumStored && WebPurchaser.hasActiveLicense(app)) PurchaseStore.PRINTHAND else null
        private set(value) {
            prefs.edit { putString("premium_channel" + app.packageName, value?.name) }
        }

    private val isPremiumStored: Boolean
        get() = prefs.getBoolean("premium" + app.packageName, false)

    /**
     * Fixed at construction: needs a non-empty product id and a default tier other than FREEMIUM.
     */
    private val embeddedCodeEnabled: Boolean =
        !features.productId.isNullOrEmpty() && PurchaseManager.getDefaultTier() != LicenseType.FREEMIUM

    val licenseMode: LicenseType =
        if (embeddedCodeEnabled) LicenseType.EMBEDDED_CODE else PurchaseManager.getDefaultTier()

    init {
        // The lambda reads features.productId on each call, not once here.
        WebPurchaser.setFallbackCodeProvider {
            features.productId
        }
    }

    private fun handleCheckResult(isPremium: Boolean, type: PurchaseStore?) {
        // Bumped first, so a checkLicense already running sees the change and drops its own
        // result; a non-premium result also clears the channel.
        stateVersion++
        premiumChannel = if (isPremium) type else null
        prefs.edit { putBoolean("premium" + app.packageName, isPremium) }
        listeners.forEach { it(isPremium) }
    }

    /** Starts a licence check, so that the state read later is current. */
    fun init() {
        (app as App).appScope.launch { checkLicense() }
    }

    fun addListener(handler: (Boolean) -> Unit) {
        listeners.add(handler)
    }

    fun removeListener(handler: (Boolean) -> Unit) {
        listeners.remove(handler)
    }

    suspend fun verifyCode(code: String): WebPurchaser.ActivationResult {
        val result = WebPurchaser.activateWithCode(app, code)
        // An unanswered result leaves the stored state untouched; an answered rejection revokes
        // premium only when it came from the PRINTHAND channel.
        if (result.answered) {
            when {
                result.purchased -> handleCheckResult(
                    isPremium = true,
                    type = PurchaseStore.PRINTHAND
                )
                premiumChannel == PurchaseStore.PRINTHAND -> handleCheckResult(false, null)
            }
        }
        return result
    }

    /**
     * runBlocking holds the calling thread until the activation request completes.
     */
    fun isCodeValid(code: String): Boolean = runBlocking {
        verifyCode(code).purchased
    }

    /**
     * force skips the 12-hour cache and is passed on to resolveEntitlement; a pending legacy
     * migration also forces a fresh check.
     */
    suspend fun checkLicense(force: Boolean = false): Boolean {
        mutex.withLock {
            // A stored premium state is trusted for 12 hours unless a check is forced.
            if (!force && isPremiumStored
                && !PurchaseManager.isLegacyMigrationNeeded(app, premiumChannel)
                && System.currentTimeMillis() - premiumCheckedTime < 43200000L
            ) return isPremium

            val versionAtStart = stateVersion
            // In embedded mode the pair's first element becomes isActive, and the second becomes
            // isTrial and selects ACTIVATION_CODE as provider.
            val status = if (embeddedCodeEnabled) {
                val result = WebPurchaser.activateWithCodes(app, features.productId)
                PurchaseStatus(
                    result.first,
                    result.second,
                    if (result.second) PurchaseStore.ACTIVATION_CODE else null
                )
            } else {
                PurchaseManager.resolveEntitlement(app, force, premiumChannel)
            }
            val checkSuccessful = status.isActive
            val isPremium = status.isTrial

            // Taken before the version test, so the cached result is consumed even when this
            // check's result is discarded.
            val served = WebPurchaser.takeCachedResult()

            // Someone else changed the state mid-check, so the newer stored state wins and
            // premiumCheckedTime keeps its old value.
            if (stateVersion != versionAtStart) {
                AppLog.info(
                    "PrintHand.Licensing",
                    "check: purchased=$isPremium by ${status.provider} discarded, " +
                            "the licence state changed meanwhile (now ${this@PremiumManager.isPremium} by ${premiumChannel})"
                )
                return this@PremiumManager.isPremium  // skip premiumCheckedTime
            }

            AppLog.info(
                "PrintHand.Licensing",
                "check: force=$force conclusive=$checkSuccessful purchased=$isPremium by " +
                        "${status.provider} (was ${this@PremiumManager.isPremium} by ${premiumChannel})"
            )
            // An inconclusive result leaves the stored state as it was, yet the time is still
            // stamped, so a stored premium state then holds for another 12 hours.
            if (checkSuccessful) handleCheckResult(isPremium, status.provider)
            premiumCheckedTime = System.currentTimeMillis()

            // Only answered results that are legacy or acknowledged are published.
            if (served != null && served.answered && (served.legacy || served.isAcknowledged)) {
                channelLiveData.value = served
            }
            if (served != null && served.isAcknowledged && served.purchased) {
                activatedLiveData.value = true
            }

            // Returns the fresh result even when inconclusive, which can differ from the stored
            // isPremium.
            return isPremium
        }
    }

    val expiryTime: Long? get() = WebPurchaser.getLicenseExpiration(app)

    val licenseId: String? get() = WebPurchaser.getMaskedActiveCode(app)

    /**
     * Always the persisted flag, never a live query.
     */
    val isPremium: Boolean get() = isPremiumStored

    /** Whether premium is active: what the listeners are told on each change. */
    fun isAvailable(): Boolean = isPremium

    fun getLicenseType(): LicenseType = licenseMode

    val productId: String get() = WebPurchaser.getDeviceId(app)

    val availableProducts: List<Store> get() = PurchaseManager.gatewayStores

    suspend fun loadProducts(
        activity: Activity,
        purpose: String
    ): UpgradePlan {
        val plan = PurchaseManager.loadPurchaseOptions(activity)
        // At most one product per type, ordered by this list, and no more than two of them.
        val subscriptionKinds = listOf("onetime", "annual", "monthly")
        val cards = plan.variants
            .filter { it.type in subscriptionKinds }
            .sortedWith(compareBy { subscriptionKinds.indexOf(it.type) })
            .distinctBy { it.type }
            .take(2)
        // Analytics are logged only when at least one card survives the filtering.
        if (cards.isNotEmpty()) {
            PurchaseAnalytics.logProductsLoaded(app, purpose, cards.map { it.priceInfo })
        }
        return UpgradePlan(plan.path, cards)
    }

    /**
     * Only PURCHASED changes state, recorded on the PRINTHAND channel; other outcomes are returned
     * untouched.
     */
    suspend fun purchase(activity: Activity, sku: String, type: () -> Unit): PurchaseState =
        WebPurchaser.purchaseSku(activity, sku, type).also {
            if (it == PurchaseState.PURCHASED) handleCheckResult(true, PurchaseStore.PRINTHAND)
        }

    suspend fun purchaseProduct(
        activity: Activity,
        sku: String,
        pi: ProductInfo,
        purpose: () -> Unit
    ): PurchaseState {
        PurchaseAnalytics.logPurchaseStart(app, sku, pi.priceInfo)
        val state = PurchaseManager.purchaseItem(activity, pi, purpose)
        if (state == PurchaseState.PURCHASED) {
            PurchaseAnalytics.logPurchaseSuccess(app, sku, pi.priceInfo)
            // Web variants are recorded as PRINTHAND, and everything else under the store
            // PurchaseManager reports.
            val store = if (WebPurchaser.isWebVariant(pi)) {
                PurchaseStore.PRINTHAND
            } else {
                PurchaseManager.purchaseStoreEnum
            }
            handleCheckResult(true, store)
        }
        return state
    }

    suspend fun restorePurchases(): Boolean = mutex.withLock {
        val info = WebPurchaser.restorePurchase(app)
        WebPurchaser.takeCachedResult()  // drop the pending cached result
        // A failed restore leaves the stored state unchanged.
        if (info.purchased) handleCheckResult(true, PurchaseStore.PRINTHAND)
        info.purchased
    }

    /**
     * One line about the licence for support e-mails: type, state, channel, masked code and
     * expiry date (UTC) when there is one.
     */
    fun summary(): String {
        // Absent parts are omitted, so a free licence with no channel, code or expiry gives just
        // the mode name and "free".
        val parts = mutableListOf(licenseMode.name, if (isPremium) "premium" else "free")
        premiumChannel?.let { parts.add(it.name) }
        licenseId?.let { parts.add(it) }
        expiryTime?.let {
            val format = java.text.SimpleDateFormat("yyyy-MM-dd", java.util.Locale.US)
            // UTC makes the same expiry instant print the same date on every device.
            format.timeZone = java.util.TimeZone.getTimeZone("UTC")
            parts.add("until " + format.format(java.util.Date(it)))
        }
        return parts.joinToString(", ")
    }

    /**
     * Starts null and is set only by checkLicense when a served result was answered and is legacy
     * or acknowledged.
     */
    val channelLiveData: MutableLiveData<WebPurchaser.ActivationResult?> = MutableLiveData(null)

    /**
     * Starts null and is only ever set to true here, when a served result is both acknowledged and
     * purchased.
     */
    val activatedLiveData: MutableLiveData<Boolean?> = MutableLiveData(null)

}
