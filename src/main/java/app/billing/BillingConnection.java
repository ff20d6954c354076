/*
 * Wraps a Play Billing client in a base class whose subclasses react to connection and purchase
 * events. The constructor builds the client and routes its purchase-update and user-choice
 * callbacks to hooks that subclasses can override. startConnection must run before the query,
 * consume, config and purchase-flow methods, whose async results go to the listeners passed in.
 * Setup outcomes become onConnected or onConnectionFailed, and a failed setup also closes the
 * client.
 */
package app.billing;

import kotlin.Unit;

import kotlin.collections.CollectionsKt;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import android.app.Activity;
import android.content.Context;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingConfigResponseListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.GetBillingConfigParams;
import com.android.billingclient.api.PendingPurchasesParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;
import com.android.billingclient.api.UserChoiceDetails;

import java.util.List;

public abstract class BillingConnection implements BillingClientStateListener {
    /**
     * Built once in the constructor and used by every request method and by the setup callback.
     */
    private final BillingClient billingClient;

    public BillingConnection(Context context, boolean enableExternalToken) {
        Intrinsics.checkNotNullParameter(context, "context");
        final BillingConnection billingConnection = this;
        // Pending purchases are allowed only for one-time products. Every purchase update from the
        // client goes through dispatchPurchasesUpdate to onPurchasesUpdated, and only the result
        // is null-checked on the way.
        BillingClient.Builder builder = BillingClient.newBuilder(context).enablePendingPurchases(PendingPurchasesParams.newBuilder().enableOneTimeProducts().build()).setListener((result, purchases) -> dispatchPurchasesUpdate(billingConnection, result, purchases));
        if (enableExternalToken) {
            // User-choice billing is enabled only when requested, and the external transaction
            // token from each user choice is handed to onExternalTokenReceived.
            builder.enableUserChoiceBilling(details -> dispatchExternalToken(billingConnection, details));
        }
        BillingClient client = builder.build();
        Intrinsics.checkNotNullExpressionValue(client, "build(...)");
        this.billingClient = client;
    }

    private static final void dispatchPurchasesUpdate(BillingConnection billingConnection, BillingResult result, List<Purchase> list) {
        Intrinsics.checkNotNullParameter(result, "billingResult");
        billingConnection.onPurchasesUpdated(result, list);
    }

    /**
     * A null token would fail the check below before the hook is called.
     */
    private static final void dispatchExternalToken(BillingConnection billingConnection, UserChoiceDetails details) {
        Intrinsics.checkNotNullParameter(details, "details");
        String token = details.getExternalTransactionToken();
        Intrinsics.checkNotNullExpressionValue(token, "getExternalTransactionToken(...)");
        billingConnection.onExternalTokenReceived(token);
    }

    @Override
    public void onBillingSetupFinished(BillingResult billingResult) {
        Intrinsics.checkNotNullParameter(billingResult, "billingResult");
        // Response code 0 is the library's OK code. Any other code ends the connection first and
        // then reports failure.
        if (billingResult.getResponseCode() == 0) {
            onConnected();
        } else {
            this.billingClient.endConnection();
            onConnectionFailed();
        }
    }

    @Override
    public void onBillingServiceDisconnected() {
        // A lost service connection is reported the same way as a failed setup, and no reconnect
        // is attempted here.
        onConnectionFailed();
    }

    /**
     * Consumes the purchase named by the token asynchronously, and the outcome arrives only
     * through the listener.
     */
    public final void consumePurchase(String purchaseToken, ConsumeResponseListener listener) {
        Intrinsics.checkNotNullParameter(purchaseToken, "purchaseToken");
        Intrinsics.checkNotNullParameter(listener, "listener");
        this.billingClient.consumeAsync(ConsumeParams.newBuilder().setPurchaseToken(purchaseToken).build(), listener);
    }

    public final void endConnection() {
        this.billingClient.endConnection();
    }

    public final void getBillingConfig(BillingConfigResponseListener listener) {
        Intrinsics.checkNotNullParameter(listener, "listener");
        this.billingClient.getBillingConfigAsync(GetBillingConfigParams.newBuilder().build(), listener);
    }

    /**
     * Opens the purchase UI for one product and returns the client's immediate result. Completed
     * purchases arrive later through onPurchasesUpdated.
     */
    public final BillingResult launchPurchaseFlow(Activity activity, ProductDetails productDetails) {
        Intrinsics.checkNotNullParameter(activity, "activity");
        Intrinsics.checkNotNullParameter(productDetails, "productDetails");
        BillingClient client = this.billingClient;
        BillingFlowParams.Builder flowParamsBuilder = BillingFlowParams.newBuilder();
        BillingFlowParams.ProductDetailsParams.Builder detailsParamsBuilder = BillingFlowParams.ProductDetailsParams.newBuilder().setProductDetails(productDetails);
        // Subscriptions need an offer token, so the first listed offer is used. One-time products,
        // and subscriptions without offer details, go without one.
        if (Intrinsics.areEqual(productDetails.getProductType(), "subs") && productDetails.getSubscriptionOfferDetails() != null) {
            List<ProductDetails.SubscriptionOfferDetails> offers = productDetails.getSubscriptionOfferDetails();
            Intrinsics.checkNotNull(offers);
            detailsParamsBuilder.setOfferToken(offers.get(0).getOfferToken());
        }
        Unit unit = Unit.INSTANCE;
        BillingResult result = client.launchBillingFlow(activity, flowParamsBuilder.setProductDetailsParamsList(CollectionsKt.listOf(detailsParamsBuilder.build())).build());
        Intrinsics.checkNotNullExpressionValue(result, "launchBillingFlow(...)");
        return result;
    }

    /**
     * Called after setup succeeds, which is the point where subclasses start their queries.
     */
    protected abstract void onConnected();

    /**
     * Called both on failed setup and on service disconnection, so it can run more than once for
     * one connection.
     */
    protected abstract void onConnectionFailed();

    protected void onExternalTokenReceived(String token) {
        Intrinsics.checkNotNullParameter(token, "token");
    }

    protected void onPurchasesUpdated(BillingResult result, List<Purchase> purchases) {
        Intrinsics.checkNotNullParameter(result, "billingResult");
    }

    /**
     * Queries details for a single product id of the given type, such as "inapp" or "subs", and
     * the results go to the listener.
     */
    public final void queryProductDetails(String id, String type, ProductDetailsResponseListener listener) {
        Intrinsics.checkNotNullParameter(id, "id");
        Intrinsics.checkNotNullParameter(type, "type");
        Intrinsics.checkNotNullParameter(listener, "listener");
        this.billingClient.queryProductDetailsAsync(QueryProductDetailsParams.newBuilder().setProductList(CollectionsKt.listOf(QueryProductDetailsParams.Product.newBuilder().setProductId(id).setProductType(type).build())).build(), listener);
    }

    public final void queryPurchases(String type, PurchasesResponseListener listener) {
        Intrinsics.checkNotNullParameter(type, "type");
        Intrinsics.checkNotNullParameter(listener, "listener");
        this.billingClient.queryPurchasesAsync(QueryPurchasesParams.newBuilder().setProductType(type).build(), listener);
    }

    public final void startConnection() {
        // Registers this object as the state listener, so setup results come back through
        // onBillingSetupFinished.
        this.billingClient.startConnection(this);
    }

    /**
     * Applies a default for enableExternalToken: when bit 2 of mask is set, the passed flag is
     * ignored and true is used. For example, mask 2 gives 2 & 2 = 2, so user-choice billing is
     * enabled.
     */
    public /* synthetic */ BillingConnection(Context context, boolean enableExternalToken, int mask, DefaultConstructorMarker marker) {
        this(context, (mask & 2) != 0 ? true : enableExternalToken);
    }
}
