/*
 * Stand-in for Play Billing (com.android.billingclient:billing), which is not served. Only the members the
 * app calls. It answers unpaid: no products, no purchases, a purchase flow ends as not bought. Only a
 * test's own call to BillingStandIn may set it otherwise.
 */
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/**
 * Answers on the main looper, as the real client does. Setup succeeds; what the queries and flows
 * return comes from BillingStandIn (unpaid unless a test set it otherwise).
 */
public final class BillingClient {
    /**
     * Only codes 0 through 8 exist here, with the same values as the library. The library's
     * SERVICE_DISCONNECTED, FEATURE_NOT_SUPPORTED, SERVICE_TIMEOUT and NETWORK_ERROR codes are
     * absent, so this stub never returns them.
     */
    public static final class BillingResponseCode {
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int SERVICE_UNAVAILABLE = 2;
        public static final int BILLING_UNAVAILABLE = 3;
        public static final int ITEM_UNAVAILABLE = 4;
        public static final int DEVELOPER_ERROR = 5;
        public static final int ERROR = 6;
        public static final int ITEM_ALREADY_OWNED = 7;
        public static final int ITEM_NOT_OWNED = 8;

        private BillingResponseCode() {
        }
    }

    public static final class ProductType {
        public static final String INAPP = "inapp";
        public static final String SUBS = "subs";

        private ProductType() {
        }
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final PurchasesUpdatedListener purchasesUpdatedListener;
    private final UserChoiceBillingListener userChoiceBillingListener;
    private boolean connected;

    private BillingClient(Builder builder) {
        this.purchasesUpdatedListener = builder.purchasesUpdatedListener;
        this.userChoiceBillingListener = builder.userChoiceBillingListener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder(context);
    }

    private static BillingResult result(int code) {
        return BillingResult.newBuilder().setResponseCode(code).build();
    }

    public boolean isReady() {
        return connected;
    }

    public void startConnection(final BillingClientStateListener listener) {
        // The client is ready as soon as this is called, setup always reports OK, and
        // onBillingServiceDisconnected is never called. The real client can fail setup or lose its
        // connection.
        connected = true;
        handler.post(() -> listener.onBillingSetupFinished(result(BillingResponseCode.OK)));
    }

    public void endConnection() {
        connected = false;
    }

    public void queryPurchasesAsync(QueryPurchasesParams params, final PurchasesResponseListener listener) {
        // Like the product query below, this answers OK even if startConnection was never called.
        // The real client reports the service as disconnected in that case.
        final java.util.List<Purchase> purchases = BillingStandIn.purchasesOf(params.getProductType());
        handler.post(() -> listener.onQueryPurchasesResponse(result(BillingResponseCode.OK), purchases));
    }

    public void queryProductDetailsAsync(QueryProductDetailsParams params, final ProductDetailsResponseListener listener) {
        final QueryProductDetailsResult found = new QueryProductDetailsResult(BillingStandIn.productsFor(params));
        handler.post(() -> listener.onProductDetailsResponse(result(BillingResponseCode.OK), found));
    }

    /** No billing config is known here, so the answer is BILLING_UNAVAILABLE with none. */
    public void getBillingConfigAsync(GetBillingConfigParams params, final BillingConfigResponseListener listener) {
        handler.post(() -> listener.onBillingConfigResponse(result(BillingResponseCode.BILLING_UNAVAILABLE), null));
    }

    /** Nothing bought here is owned, so a consume answers ITEM_NOT_OWNED unless a test said otherwise. */
    public void consumeAsync(final ConsumeParams params, final ConsumeResponseListener listener) {
        boolean owned = false;
        for (String type : new String[] {ProductType.INAPP, ProductType.SUBS}) {
            for (Purchase purchase : BillingStandIn.purchasesOf(type)) {
                if (purchase.getPurchaseToken().equals(params.getPurchaseToken())) {
                    owned = true;
                }
            }
        }
        final int code = owned ? BillingResponseCode.OK : BillingResponseCode.ITEM_NOT_OWNED;
        handler.post(() -> listener.onConsumeResponse(result(code), params.getPurchaseToken()));
    }

    /** The flow launches; it then ends as BillingStandIn says (by default cancelled, nothing bought). */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        if (!connected) {
            return result(BillingResponseCode.SERVICE_UNAVAILABLE);
        }
        final int code = BillingStandIn.flowResponseCode();
        final java.util.List<Purchase> purchases = BillingStandIn.flowPurchases();
        if (purchasesUpdatedListener != null) {
            handler.post(() -> purchasesUpdatedListener.onPurchasesUpdated(result(code), purchases));
        }
        return result(BillingResponseCode.OK);
    }

    public static final class Builder {
        private PurchasesUpdatedListener purchasesUpdatedListener;
        private UserChoiceBillingListener userChoiceBillingListener;
        private PendingPurchasesParams pendingPurchasesParams;

        private Builder(Context context) {
        }

        public Builder enablePendingPurchases(PendingPurchasesParams params) {
            this.pendingPurchasesParams = params;
            return this;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.purchasesUpdatedListener = listener;
            return this;
        }

        /**
         * The listener is kept but never called, because this stub never offers a user-choice
         * billing path.
         */
        public Builder enableUserChoiceBilling(UserChoiceBillingListener listener) {
            this.userChoiceBillingListener = listener;
            return this;
        }

        public BillingClient build() {
            // Only the listener is checked here. The library's build also rejects a builder that
            // has no context or that never called enablePendingPurchases.
            if (purchasesUpdatedListener == null) {
                throw new IllegalArgumentException("Please provide a valid listener for purchases updates.");
            }
            return new BillingClient(this);
        }
    }
}
