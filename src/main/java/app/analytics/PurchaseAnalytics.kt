/*
 * Builds purchase log lines from ProductPrice values and sends each through AppLog.logEvent under
 * a fixed event name.
 */
package app.analytics

import android.content.Context
import app.diagnostics.AppLog

/**
 * Purchase events of the premium screen: which products were offered for which purpose, and the
 * start and success of a purchase. Each event goes to the app log with the product's price.
 */
object PurchaseAnalytics {

    /**
     * Fields are joined by spaces, e.g. source store, id p1, type inapp, 2.99 and EUR give "store
     * p1 inapp 2.99 EUR".
     */
    private fun describe(price: AppLog.ProductPrice): String =
        "${price.source} ${price.productId} ${price.type} ${price.amount} ${price.currency}"

    fun logProductsLoaded(context: Context, purpose: String, products: List<AppLog.ProductPrice>) {
        // Products are joined with "; " after the purpose; an empty list leaves just the purpose
        // and ": ".
        AppLog.logEvent("products_loaded", purpose + ": " + products.joinToString("; ") { describe(it) })
    }

    fun logPurchaseStart(context: Context, sku: String, price: AppLog.ProductPrice) {
        AppLog.logEvent("purchase_start", sku + ": " + describe(price))
    }

    fun logPurchaseSuccess(context: Context, sku: String, price: AppLog.ProductPrice) {
        AppLog.logEvent("purchase_success", sku + ": " + describe(price))
    }
}
