/*
 * Stand-in for Play Billing (com.android.billingclient:billing), which is not served. Only the members the
 * app calls. It answers unpaid: no products, no purchases, a purchase flow ends as not bought. Only a
 * test's own call to BillingStandIn may set it otherwise.
 */
package com.android.billingclient.api;

public final class PendingPurchasesParams {
    private boolean oneTimeProducts;

    public static Builder newBuilder() {
        return new Builder();
    }

    public static final class Builder {
        private boolean oneTimeProducts;

        public Builder enableOneTimeProducts() {
            oneTimeProducts = true;
            return this;
        }

        public PendingPurchasesParams build() {
            // This builds even without enableOneTimeProducts, which the library's build requires.
            PendingPurchasesParams params = new PendingPurchasesParams();
            params.oneTimeProducts = oneTimeProducts;
            return params;
        }
    }
}
