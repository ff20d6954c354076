/*
 * Stand-in for Play Billing (com.android.billingclient:billing), which is not served. Only the members the
 * app calls. It answers unpaid: no products, no purchases, a purchase flow ends as not bought. Only a
 * test's own call to BillingStandIn may set it otherwise.
 */
package com.android.billingclient.api;

import java.util.ArrayList;
import java.util.List;

/** Built only by a test (through BillingStandIn); the stand-in itself holds no purchases. */
public final class Purchase {
    public static final class PurchaseState {
        public static final int UNSPECIFIED_STATE = 0;
        public static final int PURCHASED = 1;
        public static final int PENDING = 2;

        private PurchaseState() {
        }
    }

    private final List<String> products;
    private final int purchaseState;
    private final String purchaseToken;

    /**
     * The library makes a Purchase from the purchase JSON and its signature. Here a test passes
     * the products, state and token directly, and the library's other getters are absent.
     */
    public Purchase(List<String> products, int purchaseState, String purchaseToken) {
        this.products = new ArrayList<>(products);
        this.purchaseState = purchaseState;
        this.purchaseToken = purchaseToken;
    }

    public List<String> getProducts() {
        return products;
    }

    public int getPurchaseState() {
        return purchaseState;
    }

    public String getPurchaseToken() {
        return purchaseToken;
    }
}
