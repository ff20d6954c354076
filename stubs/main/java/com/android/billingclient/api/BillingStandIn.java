/*
 * Stand-in for Play Billing (com.android.billingclient:billing), which is not served. Only the members the
 * app calls. It answers unpaid: no products, no purchases, a purchase flow ends as not bought. Only a
 * test's own call to BillingStandIn may set it otherwise.
 */
package com.android.billingclient.api;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * What the stand-in answers. By default: setup OK, no products, no purchases, no billing config, and a
 * purchase flow that ends as USER_CANCELED with nothing bought. Only a test may call the setters; reset()
 * brings back the unpaid answers.
 */
public final class BillingStandIn {
    /**
     * These fields are static, so every BillingClient in the process shares these answers. A
     * test's settings stay in place until reset() is called.
     */
    private static final Map<String, List<Purchase>> ownedPurchases = new HashMap<>();
    private static final List<ProductDetails> products = new ArrayList<>();
    private static int flowResponseCode = BillingClient.BillingResponseCode.USER_CANCELED;
    private static List<Purchase> flowPurchases = null;

    private BillingStandIn() {
    }

    /** Test only: the purchases a query of this product type ("inapp" or "subs") returns. */
    public static synchronized void setOwnedPurchases(String productType, List<Purchase> purchases) {
        ownedPurchases.put(productType, new ArrayList<>(purchases));
    }

    /** Test only: a product that product-detail queries return. */
    public static synchronized void addProduct(ProductDetails productDetails) {
        products.add(productDetails);
    }

    /** Test only: how the next purchase flows end. */
    public static synchronized void setFlowResult(int responseCode, List<Purchase> purchases) {
        flowResponseCode = responseCode;
        flowPurchases = purchases == null ? null : new ArrayList<>(purchases);
    }

    public static synchronized void reset() {
        ownedPurchases.clear();
        products.clear();
        flowResponseCode = BillingClient.BillingResponseCode.USER_CANCELED;
        flowPurchases = null;
    }

    static synchronized List<Purchase> purchasesOf(String productType) {
        List<Purchase> list = ownedPurchases.get(productType);
        return list == null ? new ArrayList<>() : new ArrayList<>(list);
    }

    static synchronized List<ProductDetails> productsFor(QueryProductDetailsParams params) {
        List<ProductDetails> found = new ArrayList<>();
        for (QueryProductDetailsParams.Product wanted : params.getProductList()) {
            for (ProductDetails product : products) {
                if (product.getProductId().equals(wanted.getProductId())
                        && product.getProductType().equals(wanted.getProductType())) {
                    found.add(product);
                }
            }
        }
        return found;
    }

    static synchronized int flowResponseCode() {
        return flowResponseCode;
    }

    static synchronized List<Purchase> flowPurchases() {
        return flowPurchases == null ? null : new ArrayList<>(flowPurchases);
    }
}
