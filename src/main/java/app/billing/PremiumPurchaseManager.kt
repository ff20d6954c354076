/*
 * Sells and checks a premium one-time product and a set of subscriptions through the Play Billing
 * client, with a web checkout as a fallback. Each public suspend function opens a
 * BillingConnection task and suspends until that task's callbacks resume the coroutine. The three
 * helpers that resume it share an AtomicBoolean that starts true, so only the first result gets
 * through. Product queries return BillingProduct wrappers. verifyPurchase relies on those
 * wrappers, because it casts its argument back to BillingProduct.
 */
package app.billing

import android.app.Activity
import android.content.Context
import android.os.Build
import app.diagnostics.AppLog
import app.diagnostics.CountryCodeKt.getCountryCode
import app.menu.DriverCatalog
import com.android.billingclient.api.BillingConfig
import com.android.billingclient.api.BillingConfigResponseListener
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ConsumeResponseListener
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.ProductDetailsResponseListener
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.QueryProductDetailsResult
import com.torrofen.printhand.purchasing.PurchaseStore
import com.torrofen.printhand.purchasing.WebPurchaser
import java.util.LinkedHashMap
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

object PremiumPurchaseManager {

    private val premiumProductId: String = "printhand.premium"
    /**
     * Each of these SKUs gets its own subscription details query in ProductQueryTask, so the size
     * of this array sets how many callbacks must arrive.
     */
    private val subscriptionProducts: Array<String> = DriverCatalog.SUBSCRIPTION_SKUS
    private val billingVariants = listOf(Store.GOOGLE_PLAY_ALT_BILLING,
    Store.GOOGLE_PLAY)
    val billingVariantsList: List<Store> get() = billingVariants
    val store: PurchaseStore get() = PurchaseStore.GOOGLE_PLAY

    // Each helper resumes its continuation at most once, whichever callback arrives first.
    private fun deliverProductsOnce(
        cont: Continuation<Pair<List<ProductInfo?>, List<ProductInfo>>>,
        done: AtomicBoolean,
        result: Pair<List<ProductInfo?>, List<ProductInfo>>
    ) {
        // getAndSet(false) returns true only for the first caller, so a late failure callback
        // after a result cannot resume the continuation a second time, which would throw
        // IllegalStateException.
        if (done.getAndSet(false)) cont.resume(result)
    }

    private fun deliverStatusOnce(
        cont: Continuation<Triple<Boolean, Boolean, String?>>,
        done: AtomicBoolean,
        status: Triple<Boolean, Boolean, String?>
    ) {
        if (done.getAndSet(false)) cont.resume(status)
    }

    @Suppress("DEPRECATION")
    private fun isInstalledFromPlayStore(context: Context): Boolean {
        // On API 30 and later the installer comes from getInstallSourceInfo; older releases use
        // the deprecated call. Any lookup error counts as not installed from the Play Store.
        return try {
            val installer = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                context.packageManager.getInstallSourceInfo(context.packageName).installingPackageName
            } else {
                context.packageManager.getInstallerPackageName(context.packageName)
            }
            installer == "com.android.vending"
        } catch (_: Exception) {
            false
        }
    }

    private fun deliverPurchaseResult(
        cont: Continuation<CheckResult>,
        done: AtomicBoolean,
        purchased: Boolean,
        token: String?,
        retry: Boolean
    ) {
        if (done.getAndSet(false)) cont.resume(CheckResult(purchased, token, retry))
    }

    suspend fun queryInAppProducts(activity: Activity, tag: String?): Pair<List<ProductInfo?>, List<ProductInfo>> {
        return suspendCoroutine { cont ->
            val done = AtomicBoolean(true)
            // The flag is created per call and handed to the task, so each query has its own
            // once-only guard.
            ProductQueryTask(activity, tag, cont, done).startConnection()
        }
    }

    /**
     * The checkSubscriptions flag is not passed on; the premium id and every subscription SKU are
     * always forwarded.
     */
    suspend fun queryPurchases(context: Context, checkSubscriptions: Boolean): Pair<Boolean, Boolean> =
        PurchaseQuery.INSTANCE.queryPurchases(context, premiumProductId, subscriptionProducts)

    suspend fun queryCountryStatus(context: Context): Triple<Boolean, Boolean, String?> {
        // If the app was not installed by the Play Store package, the billing config query is
        // skipped. The result is then unavailable with no country code, and its second element is
        // true on every path.
        if (!isInstalledFromPlayStore(context))
            return Triple(false, true, null)

        return suspendCoroutine { cont ->
            val done = AtomicBoolean(true)
            CountryCheckTask(context, cont, done).startConnection()
        }
    }

    suspend fun verifyPurchase(
        activity: Activity,
        product: ProductInfo,
        handles: () -> Unit
    ): Boolean {
        val details = product as BillingProduct
        // The country code comes from the testing override first, then the tag saved on the
        // product at query time, then the device lookup.
        val cc: String = TestingSettings.INSTANCE.getCountryOverride(activity) ?: details.sourceTag ?: getCountryCode(activity)
        val checkResult = suspendCoroutine<CheckResult> { cont ->
            val done = AtomicBoolean(true)
            // Only "IN" turns alternate billing off, which matches storeForCountry below.
            val altBilling = cc != "IN"
            PurchaseTask(activity, cont, done, product, altBilling).startConnection()
        }
        val v = checkResult.token
        // No token means Play Billing handled the flow itself. Retry sends the user to the web
        // checkout; otherwise the Play result is returned as is.
        if (v == null) {
            if (checkResult.retry) {
                val result = WebPurchaser.purchaseProduct(activity, details.type, handles)
                val purchased = result == PurchaseState.PURCHASED
                details.purchased = purchased
                return purchased
            } else {
                return checkResult.purchased
            }
        } else {
            // An external token from alternate billing is passed with the country and product id
            // to the web upgrade flow, and its outcome becomes the purchase flag.
            val address = details.productDetails.productId
            val result = WebPurchaser.launchUpgradeFlow(activity, cc, v, address, handles)
            val purchased = result == PurchaseState.PURCHASED
            details.purchased = purchased
            return purchased
        }
    }

    fun storeForCountry(countryCode: String?): Store {
        return if (countryCode == "IN") Store.GOOGLE_PLAY else Store.GOOGLE_PLAY_ALT_BILLING
    }

    /**
     * Wraps a ProductDetails so the rest of the app can read type, display price and price logging
     * data through ProductInfo.
     */
    internal class BillingProduct(
        val productDetails: ProductDetails,
        val sourceTag: String?
    ) : ProductInfo {
        var purchased = false
        private val productId: String = productDetails.productId
        /**
         * The type comes from the product id suffix. For example, "x.1" is monthly and "x.12" is
         * annual, while any other id, including the premium id, is onetime.
         */
        private val productType: String = when {
            productId.endsWith("1") -> "monthly"
            productId.endsWith("12") -> "annual"
            else -> "onetime"
        }
        /**
         * For in-app products this holds the one-time formatted price. For subscriptions it holds
         * the first pricing phase of the first offer. getId returns this string, and it is empty
         * when no offer details exist.
         */
        private val offerToken: String = when {
            productDetails.productType == "inapp" && productDetails.oneTimePurchaseOfferDetails != null ->
                productDetails.oneTimePurchaseOfferDetails!!.formattedPrice
            productDetails.productType == "subs" && productDetails.subscriptionOfferDetails != null ->
                productDetails.subscriptionOfferDetails!![0].pricingPhases.pricingPhaseList[0].formattedPrice
            else -> ""
        }
        override fun getType(): String = productType
        override fun getId(): String = offerToken
        private val source: String = if (purchased) "google_web" else "google"
        /**
         * Micros are divided by one million, so 4990000 micros gives 4.99. With no offer details
         * the amount is 0.0 and the currency below falls back to "USD".
         */
        private val amount: Double = when {
            productDetails.productType == "inapp" && productDetails.oneTimePurchaseOfferDetails != null ->
                productDetails.oneTimePurchaseOfferDetails!!.priceAmountMicros / 1e6
            productDetails.productType == "subs" && productDetails.subscriptionOfferDetails != null ->
                productDetails.subscriptionOfferDetails!![0].pricingPhases.pricingPhaseList[0].priceAmountMicros / 1e6
            else -> 0.0
        }
        private val currency: String = when {
            productDetails.productType == "inapp" && productDetails.oneTimePurchaseOfferDetails != null ->
                productDetails.oneTimePurchaseOfferDetails!!.priceCurrencyCode
            productDetails.productType == "subs" && productDetails.subscriptionOfferDetails != null ->
                productDetails.subscriptionOfferDetails!![0].pricingPhases.pricingPhaseList[0].priceCurrencyCode
            else -> "USD"
        }
        private val priceInfo = AppLog.ProductPrice(source, productId, productType, amount, currency)
        override fun getPriceInfo(): AppLog.ProductPrice = priceInfo
    }

    private class CheckResult(
        val purchased: Boolean,
        val token: String?,
        val retry: Boolean
    )

    internal class ProductQueryTask(
        activity: Activity,
        private val sourceTag: String?,
        private val cont: Continuation<Pair<List<ProductInfo?>, List<ProductInfo>>>,
        private val done: AtomicBoolean
    ) : BillingConnection(activity, true) {

        /**
         * Counts answered queries. Callbacks are assumed to arrive without racing on this counter,
         * since it is a plain Int.
         */
        private var completed = 0

        // Delivers once the in-app query and every subscription query have answered.
        private fun finishIfAllDone(result: LinkedHashMap<String, BillingProduct?>) {
            // With three subscription SKUs this delivers only on the fourth callback, the extra
            // one being the in-app query. A query that never answers leaves the coroutine
            // suspended.
            if (completed == subscriptionProducts.size + 1) {
                endConnection()
                val value = result.values.filterNotNull()
                deliverProductsOnce(cont, done, Pair(value, emptyList()))
            }
        }

        override fun onConnectionFailed() {
            deliverProductsOnce(cont, done, Pair(emptyList(), emptyList()))
        }

        override fun onConnected() {
            // Every id is pre-seeded with null so the LinkedHashMap keeps a fixed order, premium
            // first and then SKU order. Ids with no details are dropped later by filterNotNull.
            val map = LinkedHashMap<String, BillingProduct?>()
            map[premiumProductId] = null
            for (sku in subscriptionProducts) {
                map[sku] = null
            }

            queryProductDetails(premiumProductId, "inapp", object : ProductDetailsResponseListener {
                override fun onProductDetailsResponse(resp: BillingResult, productList: QueryProductDetailsResult) {
                    for (product in productList.productDetailsList) {
                        map[product.productId] = BillingProduct(product, sourceTag)
                    }
                    completed++
                    finishIfAllDone(map)
                }
            })

            for (sku in subscriptionProducts) {
                queryProductDetails(sku, "subs", object : ProductDetailsResponseListener {
                    override fun onProductDetailsResponse(resp: BillingResult, productList: QueryProductDetailsResult) {
                        for (product in productList.productDetailsList) {
                            val productName = product.title
                            // Subscriptions whose title contains the "[deprecated]" marker are
                            // left as null and so are not offered.
                            if (!productName.contains("[deprecated]")) {
                                map[product.productId] = BillingProduct(product, sourceTag)
                            }
                        }
                        completed++
                        finishIfAllDone(map)
                    }
                })
            }
        }
    }

    internal class CountryCheckTask(
        context: Context,
        private val cont: Continuation<Triple<Boolean, Boolean, String?>>,
        private val done: AtomicBoolean
    ) : BillingConnection(context, true) {

        override fun onConnectionFailed() {
            deliverStatusOnce(cont, done, Triple(false, true, null))
        }

        override fun onConnected() {
            getBillingConfig(object : BillingConfigResponseListener {
                override fun onBillingConfigResponse(resp: BillingResult, cr: BillingConfig?) {
                    val code: String? = cr?.countryCode
                    // A missing country code, or one on this list, marks the store as unavailable.
                    val blocked = listOf("CN", "RU", "BY", "IR", "CU", "SD")
                    val available: Boolean = code != null && code !in blocked
                    deliverStatusOnce(cont, done, Triple(
                        available,
                        true,
                        code
                    ))
                }
            })
        }
    }

    private class PurchaseTask(
        private val purchaseActivity: Activity,
        private val cont: Continuation<CheckResult>,
        private val done: AtomicBoolean,
        private val product: ProductInfo,
        alternateBilling: Boolean
    ) : BillingConnection(purchaseActivity, alternateBilling) {
        override fun onConnectionFailed() {
            deliverPurchaseResult(cont, done, purchased = false, token = null, retry = true)
        }

        override fun onConnected() {
            // The result is delivered from onPurchasesUpdated or onExternalTokenReceived. Only a
            // non-OK launch code delivers at once, with retry set so the caller can fall back to
            // the web checkout.
            val result = launchPurchaseFlow(purchaseActivity, (product as BillingProduct).productDetails)
            if (result.responseCode != 0) {
                endConnection()
                deliverPurchaseResult(cont, done, purchased = false, token = null, retry = true)
            }
        }

        override fun onPurchasesUpdated(code: BillingResult, purchases: List<Purchase>?) {
            var success = false
            var retry = true
            val responseCode = code.responseCode
            // Code 7 (item already owned) counts as success without consuming. Code 0 counts only
            // when the first purchase is in state 1 (purchased).
            if (responseCode == 7) {
                success = true
            } else if (responseCode == 0 && purchases != null && purchases.getOrNull(0)?.purchaseState == 1) {
                success = true
            }
            // A fresh purchase is consumed before the connection is closed.
            if (success && responseCode != 7) {
                val token = purchases?.getOrNull(0)?.purchaseToken ?: ""
                consumePurchase(token, object : ConsumeResponseListener {
                    override fun onConsumeResponse(resp: BillingResult, purchaseToken: String) {
                        endConnection()
                    }
                })
            } else {
                endConnection()
            }
            // Retry stays true only for failures other than cancel (1) or OK (0). For example,
            // code 6 asks the caller to try the web checkout, while a user cancel does not.
            if (success || responseCode == 1 || responseCode == 0) {
                retry = false
            }
            // This is delivered right away and does not wait for the consume callback, so the
            // connection may still be open when the caller resumes.
            deliverPurchaseResult(cont, done, purchased = success, token = null, retry = retry)
        }

        /**
         * An external token means alternate billing was chosen, and verifyPurchase completes the
         * sale through the web upgrade flow with this token.
         */
        override fun onExternalTokenReceived(token: String) {
            endConnection()
            deliverPurchaseResult(cont, done, purchased = false, token = token, retry = false)
        }
    }
}
