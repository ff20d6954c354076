/*
 * Drives the premium purchase and licensing paths end to end and checks that nothing unpaid turns
 * premium on. Before each test, servers() starts the store server and writes its loopback address
 * as both the store_server and licensing_server preferences, so every price, activation and
 * licence request lands in one request log. After each test, stop() closes that server and resets
 * BillingStandIn, so purchases set by one test never reach the next. Tests read outcomes from the
 * purchase screen's views, from store.requests() and from app.purchaseManager, while check() turns
 * the suspending licence check into a blocking call.
 */
package com.torrofen.printhand

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.widget.TextView
import app.billing.Store
import app.billing.TestingSettings
import app.diagnostics.AppPreferences
import app.printing.EngineTestSupport
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingStandIn
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import com.google.android.material.textfield.TextInputLayout
import com.torrofen.intentapi.IIntentAPI
import com.torrofen.printhand.purchasing.LaunchWebBillingFlowProxyActivity
import com.torrofen.printhand.purchasing.PurchaseStore
import com.torrofen.printhand.purchasing.WebPurchaseResultHandleActivity
import kotlinx.coroutines.async
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import resources.viewIds
import stubs.StoreStandIn

/**
 * Premium: the store and licence servers are the store stand-in on loopback (it offers
 * prices, takes no payment and licenses nothing); Play Billing is its stand-in, unpaid unless a
 * test's own call says otherwise.
 */
@RunWith(RobolectricTestRunner::class)
class PremiumTest {
    /**
     * The Robolectric application cast to App, giving the tests its purchaseManager, appScope,
     * packageManager and preferences.
     */
    private val app = RuntimeEnvironment.getApplication() as App
    /**
     * Three priced products, but the purchase screen shows only two of them (pay, then sub12), so
     * one offered price is always left off it.
     */
    private val store = StoreStandIn().price("sub1", "$2.99").price("sub12", "$9.99").price("pay", "$19.99")

    @Before
    fun servers() {
        PickerTestSupport.freshViewModelFactory()
        // start() returns the address the server listens on, and both preferences take that same
        // address.
        val address = store.start()
        // commit() writes synchronously, so the addresses are in place before any screen or check
        // reads them.
        AppPreferences.get(app).edit().putString("store_server", address).putString("licensing_server", address).commit()
    }

    @After
    fun stop() {
        store.close()
        // Clears owned purchases, products and flow results set by a test, so later tests start
        // unpaid.
        BillingStandIn.reset()
    }

    @Test
    fun purchaseScreen_showsTheStorePricesAndRefusesAnEnteredCodeWithItsMessage() {
        val screen = Robolectric.buildActivity(PurchaseActivity::class.java).setup().get()
        // Prices arrive asynchronously; polling up to 30 s for the first price view to show avoids
        // reading its text before it is filled.
        EngineTestSupport.waitFor(30_000) { visible(screen, viewIds.price_first) }
        // One plan of each kind, at most two: the one-time price first, then the yearly one.
        assertEquals("One-time purchase $19.99", text(screen, viewIds.price_first))
        assertEquals("Yearly $9.99", text(screen, viewIds.price_second))

        screen.findViewById<View>(viewIds.enter_code).performClick()
        // The code is typed with surrounding spaces, yet the expected error quotes it without
        // them, so the entry is trimmed before use.
        screen.findViewById<TextInputLayout>(viewIds.code_input).editText!!.setText(" ABCD-1234 ")
        screen.findViewById<View>(viewIds.code_submit).performClick()
        EngineTestSupport.waitFor(30_000) { visible(screen, viewIds.code_error) }
        assertEquals("The license code ABCD-1234 is not valid.", text(screen, viewIds.code_error))
        assertFalse(app.purchaseManager.isPremium)
    }

    @Test
    fun sharedCode_codeSharedByAnotherAppIsRefusedAndTheCallerHearsRejected() {
        // A share from outside the app: type text/license, the code as EXTRA_TEXT, and return=true
        // asking for a result back.
        val intent = Intent(Intent.ACTION_SEND).setType("text/license").setPackage(app.packageName)
            .putExtra(Intent.EXTRA_TEXT, "WXYZ-0000").putExtra("return", true)
        // Resolving through the package manager checks that the manifest routes this share to an
        // activity of the app; setting the resolved component makes the intent explicit.
        val info = app.packageManager.resolveActivity(intent, 0)!!.activityInfo
        intent.component = ComponentName(info.packageName, info.name)
        val screen = Robolectric.buildActivity(PurchaseActivity::class.java, intent).setup().get()
        EngineTestSupport.waitFor(30_000) { screen.isFinishing }
        // The result code the sharing caller receives when its code is refused.
        assertEquals(2989, shadowOf(screen).resultCode)
        // The activation request carries the code as license_code in its JSON body, so the code
        // was sent to the store and refused there.
        assertTrue(store.requests().any { it.startsWith("POST /activate") && it.contains("\"license_code\":\"WXYZ-0000\"") })
        assertFalse(app.purchaseManager.isPremium)
    }

    @Test
    fun licenceCheck_storeRefusesSoTheUserStaysFreeAndGatesStayClosed() {
        // An unfinished web checkout left its purchase token; the check asks the store about it.
        AppPreferences.get(app).edit().putString("web_purchase_token", "0123456789abcdef")
            .putLong("web_purchase_token_time", System.currentTimeMillis()).commit()
        // force = true skips any cached result, so the store is asked about the token.
        assertFalse(check(force = true))
        assertTrue(store.requests().any { it.startsWith("POST /activate") && it.contains("0123456789abcdef") })
        assertFalse(app.purchaseManager.isPremium)
        // PrintHand.isPremium() is a second, static view of the same state, and both must stay
        // false.
        assertFalse(PrintHand.isPremium())
        // Another app asking through the intent API hears "not premium".
        val service = Robolectric.buildService(PrintingService::class.java).create().get()
        // onBind with an empty intent yields the AIDL binder; asInterface on an in-process binder
        // returns the local stub, so checkPremium runs directly.
        assertFalse(IIntentAPI.Stub.asInterface(service.onBind(Intent())).checkPremium())
    }

    @Test
    fun webPurchase_checkoutTheStoreDoesNotConfirmLeavesTheUserFree() {
        val screen = Robolectric.buildActivity(PurchaseActivity::class.java).setup().get()
        EngineTestSupport.waitFor(30_000) { visible(screen, viewIds.price_first) }
        screen.findViewById<View>(viewIds.price_first).performClick()

        // The checkout proxy opens the store's checkout page in the browser.
        EngineTestSupport.waitFor(30_000) { shadowOf(screen).peekNextStartedActivity() != null }
        // Robolectric only records started activities, so the proxy is built from the intent the
        // purchase screen recorded.
        val proxy = Robolectric.buildActivity(LaunchWebBillingFlowProxyActivity::class.java, shadowOf(screen).nextStartedActivity).setup()
        val page = shadowOf(proxy.get()).nextStartedActivity.data!!
        assertEquals("/upgrade", page.path)
        assertEquals("pay", page.getQueryParameter("sku"))
        // The token must reappear in the activation request below, tying the returned code to this
        // checkout.
        val token = page.getQueryParameter("purchase_token")!!

        // The browser comes back with a code the store never issued.
        val back = Intent(Intent.ACTION_VIEW, Uri.parse("printhand://purchase/result?license_code=FAKE-0001"))
            .addCategory(Intent.CATEGORY_BROWSABLE).setPackage(app.packageName)
        // Checks that the deep link resolves to the result handler before that activity is built.
        assertEquals(WebPurchaseResultHandleActivity::class.java.name, app.packageManager.resolveActivity(back, 0)!!.activityInfo.name)
        val result = Robolectric.buildActivity(WebPurchaseResultHandleActivity::class.java, back).setup().get()
        // The handler finishes straight away, leaving only the intent it forwards.
        assertTrue(result.isFinishing)
        // The proxy is paused while the browser is in front; newIntent with the handler's
        // forwarded intent, then resume, replays the return from checkout.
        proxy.pause().newIntent(shadowOf(result).nextStartedActivity).resume()

        EngineTestSupport.waitFor(30_000) { visible(screen, viewIds.billing_error) }
        assertTrue(proxy.get().isFinishing)
        // Both the unissued code and this checkout's token reached the store, which confirmed
        // neither.
        assertTrue(store.requests().any { it.startsWith("POST /activate") && it.contains("FAKE-0001") && it.contains(token) })
        assertFalse(app.purchaseManager.isPremium)
    }

    @Test
    fun campaignReceiver_unknownReferrerChangesNothingAndThePromotionIsRefused() {
        // A string snapshot of every preference, compared after the broadcast to show that nothing
        // was written.
        val before = AppPreferences.get(app).all.toString()
        app.sendBroadcast(Intent("com.android.vending.INSTALL_REFERRER").putExtra("referrer", "utm_source=google&utm_campaign=spring"))
        // The broadcast is delivered on the main looper, so draining it lets the receiver run
        // before anything is compared.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(before, AppPreferences.get(app).all.toString())
        // The ordinary referrer caused no request at all.
        assertEquals(emptyList<String>(), store.requests())

        // The promotion's code goes to the licence server (Kernel's look-up), which refuses it.
        app.sendBroadcast(Intent("com.android.vending.INSTALL_REFERRER").putExtra("referrer", "utm_source=APPTURBO%26utm_campaign=APPOFTHEDAY2"))
        EngineTestSupport.waitFor(30_000) { store.requests().any { it.startsWith("POST /php/GetLicense.php") && it.contains("id=APPOFTHEDAY2") } }
        // The request is logged as it arrives; the short pause gives the refused reply time to be
        // handled before the main looper is drained.
        Thread.sleep(200)
        shadowOf(Looper.getMainLooper()).idle()
        // No preference under this key was written.
        assertFalse(AppPreferences.get(app).contains("dynamixsofware"))
        assertFalse(app.purchaseManager.isPremium)
    }

    @Test
    fun licenceCache_aConfirmedPremiumIsTrustedForTwelveHoursThenCheckedAgain() {
        // Billing reports a purchased premium product, so the forced check confirms premium and
        // records when it checked.
        BillingStandIn.setOwnedPurchases("inapp", listOf(Purchase(listOf("printhand.premium"), Purchase.PurchaseState.PURCHASED, "token")))
        assertTrue(check(force = true))
        // With the purchase gone from billing, a true answer from the unforced check can only come
        // from the cached confirmation.
        BillingStandIn.reset()
        assertTrue(check(force = false))
        // Moves the recorded check time back 43,260,000 ms, twelve hours and one minute, just past
        // the trust window; the key is suffixed with the package name.
        AppPreferences.get(app).edit().putLong("premium_checked_time" + app.packageName, System.currentTimeMillis() - 43_260_000L).commit()
        // Past the window, the unforced check asks billing again, finds nothing owned and drops
        // premium.
        assertFalse(check(force = false))
        assertFalse(app.purchaseManager.isPremium)
    }

    @Test
    fun playPurchase_purchaseResultSetByTheBillingStandInTurnsPremiumOn() {
        // Testing mode plus the Google Play upgrade path makes the purchase screen sell through
        // Play Billing.
        AppPreferences.get(app).edit().putBoolean("testing_mode", true).commit()
        TestingSettings.INSTANCE.setTestingUpgradePath(app, Store.GOOGLE_PLAY)
        // 24,990,000 is the price in micros, Play Billing's unit, matching $24.99.
        BillingStandIn.addProduct(ProductDetails("printhand.premium", "inapp", "Premium",
            ProductDetails.OneTimePurchaseOfferDetails("$24.99", 24_990_000L, "USD"), null))
        // The next billing flow returns OK with a purchased premium purchase, as after a completed
        // payment.
        BillingStandIn.setFlowResult(BillingClient.BillingResponseCode.OK,
            listOf(Purchase(listOf("printhand.premium"), Purchase.PurchaseState.PURCHASED, "play-token")))

        val screen = Robolectric.buildActivity(PurchaseActivity::class.java).setup().get()
        EngineTestSupport.waitFor(30_000) { visible(screen, viewIds.price_first) }
        // The price shown comes from the billing product, not from the store server's pay price.
        assertEquals("One-time purchase $24.99", text(screen, viewIds.price_first))
        screen.findViewById<View>(viewIds.price_first).performClick()
        EngineTestSupport.waitFor(30_000) { visible(screen, viewIds.successful) }
        assertTrue(app.purchaseManager.isPremium)
        // The premium state records Google Play as the channel it came through.
        assertEquals(PurchaseStore.GOOGLE_PLAY, app.purchaseManager.premiumChannel)
    }

    private fun check(force: Boolean): Boolean {
        // checkLicense suspends, so it runs as a Deferred in the app's scope while the test thread
        // polls.
        val check = app.appScope.async { app.purchaseManager.checkLicense(force) }
        EngineTestSupport.waitFor(30_000) { check.isCompleted }
        // getCompleted() returns the check's result, or rethrows its exception if the check
        // failed.
        return check.getCompleted()
    }

    private fun visible(screen: Activity, id: Int) = screen.findViewById<View>(id).visibility == View.VISIBLE

    private fun text(screen: Activity, id: Int) = screen.findViewById<TextView>(id).text.toString()
}
