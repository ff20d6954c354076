/*
 * Builder makes a new order id, encodes the checkout form and returns it with the store's
 * "upgrade" address. The caller posts getPostData to getUrl. The static helpers read the address
 * the store ends on: isResultUrl recognizes it, and getStatus and getOrderId read its query.
 */
package com.torrofen.printhand.billing.web;

import android.net.Uri;

import com.torrofen.printhand.PrintHand;
import com.torrofen.printhand.purchasing.WebPurchaser;

import java.security.SecureRandom;

/**
 * The older web checkout: a form posted to the store's checkout page (the store_server setting or
 * string, path "upgrade") with the product, the device, the campaign and a new order id. The store
 * ends the checkout on one of its addresses that carries the order id and a status.
 */
public final class WebPaymentRequest {
    private final String url;
    private final String postData;

    private WebPaymentRequest(String url, String postData) {
        this.url = url;
        this.postData = postData;
    }

    public String getUrl() {
        return url;
    }

    public String getPostData() {
        return postData;
    }

    /** An address of the store that carries a checkout's status. */
    public static boolean isResultUrl(String url) {
        // The store's host is worked out again on every call from the current setting.
        String store = WebPurchaser.INSTANCE.storeUrl(PrintHand.getContext()).build().host();
        Uri uri = Uri.parse(url);
        // Addresses on other hosts, or store addresses without a status parameter, give false. A
        // URL without a host also gives false.
        return store.equals(uri.getHost()) && uri.getQueryParameter("status") != null;
    }

    public static String getStatus(String url) {
        String status = Uri.parse(url).getQueryParameter("status");
        // A missing status becomes an empty string so callers can compare it without a null check.
        // getOrderId, by contrast, returns null.
        return status != null ? status : "";
    }

    public static String getOrderId(String url) {
        return Uri.parse(url).getQueryParameter("order_id");
    }

    public static final class Builder {
        public WebPaymentRequest build() {
            StringBuilder orderId = new StringBuilder();
            SecureRandom random = new SecureRandom();
            // Sixteen draws of 0 to 15 give 16 lowercase hex digits, that is 64 random bits, for
            // example "3f0a9c…".
            for (int i = 0; i < 16; i++) {
                orderId.append(Character.forDigit(random.nextInt(16), 16));
            }
            // The builder has no scheme or host. It is used only to percent-encode the form
            // fields, which getEncodedQuery joins as
            // "product=printhand&device_id=…&company=…&order_id=…".
            Uri form = new Uri.Builder()
                    .appendQueryParameter("product", "printhand")
                    .appendQueryParameter("device_id", PrintHand.getDeviceID())
                    .appendQueryParameter("company", PrintHand.getCampaignID())
                    .appendQueryParameter("order_id", orderId.toString())
                    .build();
            String url = WebPurchaser.INSTANCE.storeUrl(PrintHand.getContext()).addPathSegment("upgrade").build().toString();
            return new WebPaymentRequest(url, form.getEncodedQuery());
        }
    }
}
