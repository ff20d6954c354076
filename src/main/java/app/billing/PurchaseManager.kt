/*
 * Decides whether the user has premium and which upgrade offers to show. resolveEntitlement tries,
 * in order, a stored legacy upgrade flag, a store purchase query through PremiumPurchaseManager,
 * and then code activation through WebPurchaser, returning at the first grant it finds.
 * loadPurchaseOptions picks a store from the country status and any testing override, and falls
 * back to browser pricing when a store listing comes back empty. purchaseItem sends web variants
 * to WebPurchaser and all others to store verification.
 */
package app.billing

import android.app.Activity
import android.content.Context
import com.torrofen.printhand.purchasing.PurchaseStore
import com.torrofen.printhand.purchasing.WebPurchaser
import app.diagnostics.AppPreferences
import app.diagnostics.AppLog
import app.menu.DriverCatalog

/**
 * Resolves the premium entitlement and loads the upgrade options offered by the available stores.
 */
object PurchaseManager {

    /**
     * Billing variants plus GATEWAY; loadPurchaseOptions honours a testing override only if it is
     * one of these.
     */
    val gatewayStores: List<Store>
        get() = PremiumPurchaseManager.billingVariantsList + Store.GATEWAY

    suspend fun resolveEntitlement(
        context: Context,
        refresh: Boolean,
        overridePlan: PurchaseStore?
    ): PurchaseStatus {
        // A legacy upgrade flag stored under this key grants premium outright.
        val legacyKey = DriverCatalog.LEGACY_UPGRADE_KEY
        if (legacyKey != null && legacyKey.isNotEmpty() && AppPreferences.get(context).getBoolean(legacyKey, false)) {
            return PurchaseStatus(true, true, PurchaseStore.LEGACY_UPGRADE)
        }

        // With a PRINTHAND override the store query is skipped and purchaseCheck stays null;
        // otherwise first means the check succeeded and second means a purchase was found.
        val purchaseCheck = if (overridePlan != PurchaseStore.PRINTHAND) {
            PremiumPurchaseManager.queryPurchases(context, refresh)
        } else null

        if (purchaseCheck != null) {
            AppLog.logEvent(
                context,
                "store_check_" + if (!purchaseCheck.first) "failed" else if (purchaseCheck.second) "purchased" else "not_purchased"
            )
        }

        if (purchaseCheck != null && purchaseCheck.first && purchaseCheck.second) {
            return PurchaseStatus(true, true, PremiumPurchaseManager.store)
        }

        // The migration result is passed on as fromExternalCode, so activation knows an older
        // per-package premium flag exists.
        val hasLegacy = isLegacyMigrationNeeded(context, overridePlan)
        val code = WebPurchaser.activateWithCodes(context, fromExternalCode = hasLegacy)

        // Active only if code.first holds and either code.second holds or the store check did not
        // fail. A skipped check (null) counts as not failed. So a failed store check with
        // code.second false yields an inactive status.
        val codeActive = code.first && (code.second || (purchaseCheck?.first ?: true))

        // Example: code (true, false) with purchaseCheck (false, _) gives an inactive status with
        // no store; code (true, true) gives active with PRINTHAND.
        return PurchaseStatus(codeActive, code.second, if (code.second) PurchaseStore.PRINTHAND else null)
    }

    /**
     * True only with no override, the "premium" plus package name preference set, and no active
     * web license.
     */
    fun isLegacyMigrationNeeded(context: Context, overridePlan: PurchaseStore?): Boolean =
        overridePlan == null && AppPreferences.get(context).getBoolean("premium${context.packageName}", false) && !WebPurchaser.hasActiveLicense(context)

    fun getDefaultTier(): LicenseType = LicenseType.FREEMIUM
    /**
     * Evaluated once when the object is initialized, while resolveEntitlement reads
     * PremiumPurchaseManager.store on each call.
     */
    val purchaseStoreEnum: PurchaseStore? = PremiumPurchaseManager.store

    suspend fun loadPurchaseOptions(activity: Activity): UpgradePlan {
        val (isMainIndia, isFragmented, countryCode) = PremiumPurchaseManager.queryCountryStatus(activity)

        // Deferred so web prices are fetched only on fallback paths; when not fragmented it yields
        // a NONE plan with no products.
        val browserPay = suspend {
            if (!isFragmented) UpgradePlan(Store.NONE, emptyList())
            else UpgradePlan(Store.GATEWAY, WebPurchaser.fetchPrices(activity))
        }

        // An override outside gatewayStores becomes null, so it takes the default path.
        val userChoice = TestingSettings.INSTANCE.getUpgradePathOverride(activity)?.takeIf { it in gatewayStores }

        if (userChoice == Store.GATEWAY) return browserPay()
        if (userChoice == null) {
            // The in-app store is tried first only for the main India case; an empty product list
            // drops through to browser pay.
            if (isMainIndia) {
                val (plan, _) = PremiumPurchaseManager.queryInAppProducts(activity, countryCode)
                if (plan.isNotEmpty()) return UpgradePlan(PremiumPurchaseManager.storeForCountry(countryCode), plan)
            }
            return browserPay()
        }

        val listing = PremiumPurchaseManager.queryInAppProducts(activity,
            when (userChoice) {
                Store.GOOGLE_PLAY -> "IN"
                // Alternative billing never queries "IN": null or "IN" becomes "US", while e.g.
                // "DE" stays "DE".
                Store.GOOGLE_PLAY_ALT_BILLING -> if (countryCode == null || countryCode == "IN") "US" else countryCode
                else -> countryCode
            })
        return if (listing.first.isNotEmpty()) UpgradePlan(userChoice, listing.first) else browserPay()
    }

    suspend fun purchaseItem(activity: Activity, variant: ProductInfo, onComplete: () -> Unit): PurchaseState {
        if (WebPurchaser.isWebVariant(variant)) {
            return WebPurchaser.purchaseVariant(activity, variant, onComplete)
        }
        val status = PremiumPurchaseManager.verifyPurchase(activity, variant, onComplete)
        return when {
            // A false result from verifyPurchase maps to CANCELLED; there is no separate failure
            // state.
            status -> PurchaseState.PURCHASED
            else -> PurchaseState.CANCELLED
        }
    }
}
