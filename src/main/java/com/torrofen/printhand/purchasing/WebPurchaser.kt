/*
 * Runs the app's web-store licensing: opening browser purchase and upgrade flows, activating
 * licenses against the store's "activate" endpoint, and loading prices from "pricing". A purchase
 * first saves a purchase token with a timestamp, then opens LaunchWebBillingFlowProxyActivity,
 * runs the callback, and calls activate with that token and any code the flow returned. activate
 * chooses between explicit and stored credentials and calls activateRemote on the IO dispatcher.
 * The results are kept in AppPreferences: active code, active token, expiration, last rejected
 * code, and the purchase token with its timestamp. The volatile cachedResult is written only by
 * stored-credential activations and is read once through takeCachedResult.
 */
package com.torrofen.printhand.purchasing

import android.app.Activity
import android.content.Context
import android.os.Build
import android.provider.Settings
import app.diagnostics.AppLog
import app.diagnostics.ConnectionHelper
import java.security.SecureRandom
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import org.json.JSONArray
import org.json.JSONObject

object WebPurchaser {
    private val client = OkHttpClient()
    private val JSON_MEDIA_TYPE = "application/json; charset=utf-8".toMediaType()

    /**
     * Until setFallbackCodeProvider replaces it, this returns null, so a stored-credential
     * activation with no active code sends no configured code.
     */
    private var fallbackCodeProvider: () -> String? = { null }

    /**
     * answered is true when the server's JSON reply was parsed, or when legacyFallback forces it
     * after a failure. purchased is true only for status "success". legacy records whether a
     * license code was sent.
     */
    class ActivationResult(
        val answered: Boolean,
        val purchased: Boolean,
        val status: String?,
        val message: String?,
        val actionText: String?,
        val actionLink: String?,
        val legacy: Boolean = false
    ) {
        /**
         * Status "not_found" with no purchase counts as rejected. A 429 reply (answered false)
         * never does, and neither does DEFAULT_RESULT, because its status is null.
         */
        val isRejected: Boolean get() = answered && !purchased && status != null
        /**
         * activate sets this to true only for requests that sent the device id alone.
         */
        var isAcknowledged: Boolean = false
    }

    /**
     * activate returns this shared instance when it has no code or token to send.
     */
    private val DEFAULT_RESULT = ActivationResult(
        answered = true, purchased = false, status = null, message = null,
        actionText = null, actionLink = null
    )

    /**
     * Volatile so that a result written on the IO thread is seen by the thread that calls
     * takeCachedResult.
     */
    @Volatile
    private var cachedResult: ActivationResult? = null

    /**
     * A stored token is reused only if it is exactly 16 characters long, the length
     * generateHexToken produces. A new token is returned without being saved here; the purchase
     * flows save it through storePurchaseToken.
     */
    private fun getOrCreatePurchaseToken(context: Context): String {
        val prefs = app.diagnostics.AppPreferences.get(context)
        val existing = prefs.getString(KEY_PURCHASE_TOKEN, null)
        if (existing != null && existing.length == 16) return existing
        val token = generateHexToken()
        return token
    }

    /**
     * The default of 0 for a missing timestamp makes the age huge, so after clearPurchaseTokenTime
     * this returns null even if the token itself is still stored.
     */
    private fun getRecentPurchaseToken(context: Context): String? {
        val prefs = app.diagnostics.AppPreferences.get(context)
        val savedAt = prefs.getLong(KEY_PURCHASE_TOKEN_LAST_USED, 0)
        if (System.currentTimeMillis() - savedAt < PURCHASE_TOKEN_MAX_AGE_MS) {
            return prefs.getString(KEY_PURCHASE_TOKEN, null)
        }
        return null
    }

    private val KEY_PURCHASE_TOKEN = "web_purchase_token"
    private val KEY_REJECTED_CODE = "web_rejected_code"
    private val KEY_ACTIVE_CODE = "web_active_code"
    private val KEY_ACTIVE_TOKEN = "web_active_token"
    private val KEY_LICENSE_EXPIRATION = "web_license_expiration"
    private val KEY_PURCHASE_TOKEN_LAST_USED = "web_purchase_token_time"
    /**
     * 30 × 60 × 1000 = 1,800,000 ms, so a purchase token counts as recent for half an hour after
     * it was last stored.
     */
    private const val PURCHASE_TOKEN_MAX_AGE_MS = 30 * 60 * 1000L

    private fun getRejectedCode(context: Context): String? =
        app.diagnostics.AppPreferences.get(context).getString(KEY_REJECTED_CODE, null)

    private fun storeActiveCode(context: Context, code: String?) {
        app.diagnostics.AppPreferences.get(context).edit().putString(KEY_ACTIVE_CODE, code).apply()
    }

    private fun storeActiveToken(context: Context, token: String?) {
        app.diagnostics.AppPreferences.get(context).edit().putString(KEY_ACTIVE_TOKEN, token).apply()
    }

    private fun storeLicenseExpiration(context: Context, expiration: String?) {
        app.diagnostics.AppPreferences.get(context).edit().putString(KEY_LICENSE_EXPIRATION, expiration).apply()
    }

    private fun storeRejectedCode(context: Context, code: String?) {
        app.diagnostics.AppPreferences.get(context).edit().putString(KEY_REJECTED_CODE, code).apply()
    }

    /**
     * The token and the current time are written in one edit, so getRecentPurchaseToken measures
     * age from the last store call.
     */
    private fun storePurchaseToken(context: Context, token: String?) {
        val prefs = app.diagnostics.AppPreferences.get(context).edit()
        prefs.putString(KEY_PURCHASE_TOKEN, token)
        prefs.putLong(KEY_PURCHASE_TOKEN_LAST_USED, System.currentTimeMillis())
        prefs.apply()
    }

    /**
     * Only the timestamp is removed. getOrCreatePurchaseToken still reuses the token, but activate
     * stops sending it as a recent token.
     */
    private fun clearPurchaseTokenTime(context: Context) {
        app.diagnostics.AppPreferences.get(context).edit().remove(KEY_PURCHASE_TOKEN_LAST_USED).apply()
    }

    /**
     * Removes both the token and its timestamp, so the next purchase generates a fresh token.
     */
    private fun clearPurchaseToken(context: Context) {
        val prefs = app.diagnostics.AppPreferences.get(context).edit()
        prefs.remove(KEY_PURCHASE_TOKEN)
        prefs.remove(KEY_PURCHASE_TOKEN_LAST_USED)
        prefs.apply()
    }

    // Every API request goes to the store's address (storeUrl), with that address's scheme.
    private fun newCall(request: Request.Builder, url: HttpUrl.Builder): Response =
        ConnectionHelper.send(client, request, ConnectionHelper.pinned(url.build()))

    /** The store's address: the store_server setting, else the store_server string. */
    fun storeUrl(context: Context): HttpUrl.Builder =
        (app.diagnostics.AppPreferences.get(context).getString("store_server", null)
            ?: context.getString(com.torrofen.printhand.R.string.store_server)).toHttpUrl().newBuilder()

    /**
     * Picks 16 characters, each chosen by SecureRandom from the 16 lowercase hex digits, which
     * gives 64 random bits.
     */
    private fun generateHexToken(): String {
        val hex = "0123456789abcdef"
        val random = SecureRandom()
        return buildString(16) {
            repeat(16) {
                append(hex[random.nextInt(16)])
            }
        }
    }

    private fun languageTag(): String = java.util.Locale.getDefault().toLanguageTag()

    private fun getActiveCode(context: Context): String? =
        app.diagnostics.AppPreferences.get(context).getString(KEY_ACTIVE_CODE, null)

    private fun getActiveToken(context: Context): String? =
        app.diagnostics.AppPreferences.get(context).getString(KEY_ACTIVE_TOKEN, null)

    /**
     * The prefix is kept only when a dash sits at index 1 to 4, and the body keeps only letters
     * and digits. For example, "AB-1234-5678-9012" has its dash at 2, so the prefix is "AB-" and
     * the body is "123456789012" (12 characters), giving "AB-1234***9012". A body of 8 or fewer
     * characters returns the trimmed code unmasked.
     */
    fun getMaskedActiveCode(context: Context): String? {
        val code = getActiveCode(context)?.trim()
        if (code.isNullOrEmpty()) return null
        val dash = code.indexOf('-')
        val prefixLength = if (dash in 1..4) dash + 1 else 0
        val prefix = code.substring(0, prefixLength)
        val body = code.substring(prefixLength).filter { it.isLetterOrDigit() }
        if (body.length <= 8) return code
        return prefix + body.take(4) + "***" + body.takeLast(4)
    }

    fun buildRestoreUrl(context: Context): String {
        val builder = storeUrl(context)
            .addPathSegment("restore")
            .addQueryParameter("product", "printhand")
        return builder.build().toString()
    }

    /**
     * When ANDROID_ID is null or blank, a hex id is generated once and kept under "gen_device_id",
     * so later calls return the same value.
     */
    fun getDeviceId(context: Context): String {
        val androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID)
        return if (!androidId.isNullOrBlank()) {
            androidId
        } else {
            val prefs = app.diagnostics.AppPreferences.get(context)
            var fallback = prefs.getString("gen_device_id", null)
            if (fallback == null) {
                fallback = generateHexToken()
                prefs.edit().putString("gen_device_id", fallback).apply()
            }
            fallback
        }
    }

    /**
     * True if a license code or purchase token is stored on this device.
     */
    fun hasActiveLicense(context: Context): Boolean =
        getActiveCode(context) != null || getActiveToken(context) != null

    /**
     * Only objects built by fetchPrices, which are BillingVariantImpl, count as web variants.
     */
    fun isWebVariant(variant: app.billing.ProductInfo): Boolean = variant is BillingVariantImpl

    /**
     * The type is derived from the sku: "sub1" gives monthly, "sub12" gives annual, and anything
     * else gives onetime. getId returns the price string, not the sku. The price info always
     * carries an amount of 0.0 and "USD".
     */
    class BillingVariantImpl(val sku: String, private val price: String) : app.billing.ProductInfo {
        private val type = when (sku) {
            "sub1" -> "monthly"
            "sub12" -> "annual"
            else -> "onetime"
        }
        private val info = AppLog.ProductPrice("web", sku, type, 0.0, "USD")
        override fun getType(): String = type
        override fun getId(): String = price
        override fun getPriceInfo(): AppLog.ProductPrice = info
    }

    /**
     * The token comes from a non-empty purchase_token in the URL, otherwise from
     * getOrCreatePurchaseToken, and is added to the URL only when the URL lacks it. An unparseable
     * URL fails at once without opening the flow.
     */
    suspend fun purchaseSku(activity: Activity, priceUrl: String, callback: () -> Unit): app.billing.PurchaseState {
        val parsedUrl = priceUrl.toHttpUrlOrNull()
            ?: return app.billing.PurchaseState.FAILED
        val tokenFromUrl = parsedUrl.queryParameter("purchase_token")?.takeIf { it.isNotEmpty() }
        val purchaseToken = tokenFromUrl ?: getOrCreatePurchaseToken(activity)
        val urlWithToken = if (parsedUrl.queryParameter("purchase_token").isNullOrEmpty()) {
            parsedUrl.newBuilder()
                .addQueryParameter("purchase_token", purchaseToken)
                .build()
                .toString()
        } else {
            priceUrl
        }
        // Saving the token with a fresh timestamp lets a stored-credential activation within 30
        // minutes send it again if this activation does not succeed.
        storePurchaseToken(activity, purchaseToken)
        // The flow yields a license code, or null when none came back; null is later read as a
        // cancellation.
        val code = LaunchWebBillingFlowProxyActivity.COMPANION.launch(activity, urlWithToken) as String?
        callback()

        // PURCHASED whenever activation succeeds, even if no code was returned. Otherwise a null
        // code gives CANCELLED and a code that did not activate gives FAILED.
        val result = activateSummary(activity, purchaseToken, code)
        if (result.second) return app.billing.PurchaseState.PURCHASED
        if (code == null) return app.billing.PurchaseState.CANCELLED
        return app.billing.PurchaseState.FAILED
    }

    /**
     * Builds the "upgrade" URL with the token, product, optional sku, country and device details.
     * After the flow returns it runs the callback and activates with the same token, mapping the
     * outcome as purchaseSku does.
     */
    suspend fun launchUpgradeFlow(
        activity: Activity,
        country: String,
        purchaseToken: String,
        sku: String?,
        callback: () -> Unit
    ): app.billing.PurchaseState {
        // Saved before the flow so the token stays available as a recent token for 30 minutes if
        // activation after the flow does not succeed.
        storePurchaseToken(activity, purchaseToken)

        val builder = storeUrl(activity)
            .addPathSegment("upgrade")
            .addQueryParameter("purchase_token", purchaseToken)
            .addQueryParameter("product", "printhand")
        if (sku != null) builder.addQueryParameter("sku", sku)
        builder.addQueryParameter("country", country)
            .addQueryParameter("app_version", "14.9.7")
            .addQueryParameter("device_model", "${Build.MANUFACTURER} ${Build.MODEL}")
        val url = builder.build()

        val code = LaunchWebBillingFlowProxyActivity.COMPANION.launch(activity, url.toString()) as String?

        callback()

        val result = activateSummary(activity, purchaseToken, code)
        if (result.second) return app.billing.PurchaseState.PURCHASED
        if (code == null) return app.billing.PurchaseState.CANCELLED
        return app.billing.PurchaseState.FAILED
    }

    /**
     * The variant must be a BillingVariantImpl; any other ProductInfo makes the cast throw
     * ClassCastException.
     */
    suspend fun purchaseVariant(activity: Activity, variant: app.billing.ProductInfo, callback: () -> Unit): app.billing.PurchaseState {
        val country = app.billing.CountryResolver.getCountryCode(activity)
        val purchaseToken = getOrCreatePurchaseToken(activity)
        return launchUpgradeFlow(activity, country, purchaseToken, (variant as BillingVariantImpl).sku, callback)
    }

    suspend fun purchaseProduct(activity: Activity, skuProduct: String, callback: () -> Unit): app.billing.PurchaseState {
        val country = app.billing.CountryResolver.getCountryCode(activity)
        val purchaseToken = getOrCreatePurchaseToken(activity)
        // The product type is turned into a sku, for example "annual" becomes "sub12".
        return launchUpgradeFlow(activity, country, purchaseToken, skuForType(skuProduct), callback)
    }

    /**
     * Activates with stored credentials, so the result is also cached. A rejection with any status
     * other than "not_found" drops the purchase token. The timestamp is always cleared, so the
     * token is not sent again as a recent token.
     */
    suspend fun restorePurchase(context: Context): ActivationResult {
        val result = activate(context, null, null, false, false)
        if (result.isRejected && result.status != "not_found") {
            clearPurchaseToken(context)
        }
        clearPurchaseTokenTime(context)
        return result
    }

    fun setFallbackCodeProvider(provider: () -> String?) {
        fallbackCodeProvider = provider
    }

    /**
     * Reverses BillingVariantImpl's type mapping, except that every other type maps to "pay".
     */
    fun skuForType(type: String): String = when (type) {
        "monthly" -> "sub1"
        "annual" -> "sub12"
        else -> "pay"
    }

    /**
     * Read-and-clear, so each stored-credential result is handed out at most once.
     */
    fun takeCachedResult(): ActivationResult? {
        val result = cachedResult
        cachedResult = null
        return result
    }

    suspend fun activateWithCode(context: Context, code: String): ActivationResult =
        activate(context, null, code, false, false)

    // Without an explicit code or token the stored ones are sent and the result is cached.
    private suspend fun activate(
        context: Context,
        purchaseToken: String?,
        code: String?,
        legacyFallback: Boolean,
        fromExternalCode: Boolean = false,
    ): ActivationResult {
        // Stored credentials are used only when the caller passes neither a code nor a token.
        val usingStored = code == null && purchaseToken == null
        val purchasedCode = if (usingStored) getActiveCode(context) else code
        // The configured fallback code is sent only when there is no active code. It is skipped if
        // empty or equal to the last rejected code, so a code the server refused is not sent
        // again.
        val remoteCode = if (usingStored && purchasedCode == null) {
            val configCode = fallbackCodeProvider()
            if (configCode == null || configCode.isEmpty() || configCode == getRejectedCode(context)) null
            else configCode
        } else purchasedCode

        // A token stored within the last 30 minutes takes precedence over the active token.
        val purchasedToken = if (usingStored) {
            getRecentPurchaseToken(context) ?: getActiveToken(context)
        } else purchaseToken

        val deviceOnly = remoteCode == null && purchasedToken == null
        // A request carrying only the device id is made solely for stored-credential calls with
        // fromExternalCode true, which comes from activateWithCodes without a code. Every other
        // empty case returns DEFAULT_RESULT without a network call.
        if (deviceOnly && (!usingStored || !fromExternalCode)) {
            // Clears any earlier result so takeCachedResult cannot return it.
            if (usingStored) cachedResult = null
            return DEFAULT_RESULT
        }
        if (deviceOnly) AppLog.logEvent(context, "v4_legacy_migration")
        val result = activateRemote(context, remoteCode, purchasedToken, legacyFallback)

        val detail = result.message?.let { " \"$it\"" } ?: ""
        val outcome = if (!result.answered) "no answer"
                      else "status=${result.status} purchased=${result.purchased}"
        val what = ("code".takeIf { remoteCode != null } ?: "") +
                   (" token".takeIf { purchasedToken != null } ?: "") +
                   (" device id only".takeIf { deviceOnly } ?: "")
        AppLog.i("PrintHand.Licensing", "activate: sent $what -> $outcome$detail")

        if (deviceOnly) {
            result.isAcknowledged = true
            AppLog.logEvent(context, "v4_legacy_migration_${result.status ?: "no_answer"}")
        }

        // A rejected code is remembered so the fallback provider's code is not sent again. If it
        // was the active code, the code, token and expiration are all cleared together.
        if (result.isRejected && remoteCode != null) {
            storeRejectedCode(context, remoteCode)
            if (remoteCode == getActiveCode(context)) {
                storeActiveCode(context, null)
                storeActiveToken(context, null)
                storeLicenseExpiration(context, null)
            }
        }
        if (usingStored) cachedResult = result
        return result
    }

    private suspend fun activateRemote(
        context: Context,
        code: String?,
        purchaseToken: String?,
        legacyFallback: Boolean,
    ): ActivationResult = withContext(Dispatchers.IO) {
        val hasCode = code != null
        // Up to six attempts, a second apart, to resolve the API host before the request.
        for (i in 0 until 6) {
            try {
                java.net.InetAddress.getAllByName(storeUrl(context).build().host)
                AppLog.logEvent(context, "v4_check_done_$i")
                break
            } catch (e: Exception) {
                if (e is java.net.UnknownHostException || e is SecurityException) {
                    AppLog.logEvent(context, "v4_check_failed_$i")
                    AppLog.logException(e)
                    kotlinx.coroutines.delay(1_000)
                } else {
                    throw e
                }
            }
        }

        try {
            // A null or empty code or token is left out of the JSON body rather than sent as
            // empty.
            val requestData = JSONObject().apply {
                if (!code.isNullOrEmpty()) {
                    put("license_code", code)
                }
                if (!purchaseToken.isNullOrEmpty()) {
                    put("purchase_token", purchaseToken)
                }
                put("device_id", getDeviceId(context))
                put("product", "printhand")
                put("app_version", "14.9.7")
                put("device_model", "${Build.MANUFACTURER} ${Build.MODEL}")
                put("os_version", Build.VERSION.RELEASE)
            }
            val body = requestData.toString().toRequestBody(JSON_MEDIA_TYPE)

            val url = storeUrl(context)
                .addPathSegments("activate")
            val builder = Request.Builder()
                .header("Connection", "close")
                .header("Accept-Language", languageTag())
                .post(body)
            newCall(builder, url).use { response ->
            if (response.code == 429) return@withContext ActivationResult(false, false, null, null, null, null, hasCode)
            // Statuses other than 429 are not checked; the body is parsed as JSON whatever the
            // HTTP code, and a body that is not JSON throws into the catch below.
            val bodyContent = response.body?.string() ?: throw Exception("Response body is null")
            val json = JSONObject(bodyContent)
            val isSuccess = json.optString("status") == "success"

            // On success, an empty license_code or purchase_token in the reply overwrites the
            // stored value with null. An expiration string of at least 10 characters keeps only
            // its first 10, the yyyy-MM-dd part that getLicenseExpiration parses; a shorter one
            // stores null.
            if (isSuccess) {
                val licenseCode = json.optString("license_code")
                storeActiveCode(context, licenseCode.ifEmpty { null })

                val licenseToken = json.optString("purchase_token")
                storeActiveToken(context, licenseToken.ifEmpty { null })

                val expirationString = json.optString("expiration")
                val activatedExpiration =
                    if (expirationString.length >= 10) {
                        expirationString.substring(0, 10)
                    } else {
                        null
                    }
                storeLicenseExpiration(context, activatedExpiration)

                // The purchase token is cleared once the purchase is activated, so the next
                // purchase starts with a new one.
                clearPurchaseToken(context)
            }
            AppLog.logEvent(context, "v4_call_${response.request.url.host}_done")
            ActivationResult(
                answered = true,
                purchased = isSuccess,
                status = json.optString("status").ifEmpty { null },
                message = json.optString("message").ifEmpty { null },
                actionText = json.optString("action_text").ifEmpty { null },
                actionLink = json.optString("action_link").ifEmpty { null },
                legacy = hasCode
            )
            }
        } catch (e: Exception) {
            // Network or parsing failures report answered and purchased equal to legacyFallback.
            // With legacyFallback true, a failed call therefore counts as a purchase.
            AppLog.logException(e)
            AppLog.logEvent(context, "v4_call_failed")
            ActivationResult(
                answered = legacyFallback,
                purchased = legacyFallback,
                status = null,
                message = null,
                actionText = null,
                actionLink = null,
                legacy = hasCode
            )
        }
    }

    /**
     * activate is called with fromExternalCode false, so when no code or token is given and none
     * is stored, DEFAULT_RESULT is returned without a request.
     */
    private suspend fun activateSummary(
        context: Context,
        purchaseToken: String? = null,
        code: String? = null,
        legacy: Boolean = false
    ): Triple<Boolean, Boolean, String?> {
        val result = activate(context, purchaseToken, code, legacy)
        return Triple(result.answered, result.purchased, result.message)
    }

    /**
     * Errors are logged and swallowed, so the result holds whatever was parsed before the failure,
     * or is empty.
     */
    suspend fun fetchPrices(context: Context): List<BillingVariantImpl> {
        var oneTime: BillingVariantImpl? = null
        val list = ArrayList<BillingVariantImpl>()
        withContext(Dispatchers.IO) {
                try {
                    val country = app.billing.CountryResolver.getCountryCode(context)
                    val builder = storeUrl(context)
                        .addPathSegments("pricing")
                        .addQueryParameter("product", "printhand")
                        .addQueryParameter("country", country)

                    val requestBuilder = Request.Builder().header("Accept-Language", languageTag()).get()
                    newCall(requestBuilder, builder).use { response ->
                    if (!response.isSuccessful) throw Exception("Response http ${response.code} :: ${response.message}")

                    val bodyString = response.body?.string() ?: throw Exception("Response body is null")

                    val root = JSONArray(bodyString)
                    for (i in 0 until root.length()) {
                        val obj = root.optJSONObject(i) ?: continue
                        val variant = BillingVariantImpl(obj.optString("sku"), obj.optString("price"))
                        // The one-time product is put first, the subscriptions after it.
                        if (variant.getType() == "onetime") {
                            // If the reply lists several one-time entries, the last one replaces
                            // the others.
                            oneTime = variant
                        } else {
                            list.add(variant)
                        }
                    }
                    }
                } catch (e: Exception) {
                    AppLog.logException(e)
                }
        }
        return listOfNotNull(oneTime).plus(list)
    }

    /**
     * The stored yyyy-MM-dd string is parsed as midnight UTC and returned as epoch milliseconds. A
     * missing or unparseable value gives null.
     */
    fun getLicenseExpiration(context: Context): Long? {
        val expirationString = app.diagnostics.AppPreferences.get(context).getString(KEY_LICENSE_EXPIRATION, null)
        if (expirationString == null) return null
        return try {
            val format = java.text.SimpleDateFormat("yyyy-MM-dd", java.util.Locale.US)
            format.timeZone = java.util.TimeZone.getTimeZone("UTC")
            format.parse(expirationString)?.time
        } catch (e: Exception) {
            null
        }
    }

    suspend fun activateWithCodes(
        context: Context,
        licenseCode: String? = null,
        legacyFallback: Boolean = false,
        fromExternalCode: Boolean = false,
    ): Triple<Boolean, Boolean, String?> {
        // With a null licenseCode and fromExternalCode true, a device-id-only check runs when
        // nothing is stored. The returned triple holds answered, purchased and message.
        val result = activate(context, null, licenseCode, legacyFallback, fromExternalCode)
        return Triple(result.answered, result.purchased, result.message)
    }
}
