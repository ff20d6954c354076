/*
 * Checks whether the user owns a given product by querying both "inapp" and "subs" purchases after
 * connecting, then completes the waiting coroutine through PurchaseQuery.completeOnce. The two
 * listeners append their results to one shared list, and evaluation happens only when the second
 * result arrives. A connection failure completes with (false, false) instead.
 */
package app.billing;

import kotlin.Pair;

import kotlin.collections.ArraysKt;

import kotlin.jvm.internal.Intrinsics;

import kotlinx.coroutines.CancellableContinuation;

import android.content.Context;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicBoolean;

public final class QueryConnection extends BillingConnection {
    final CancellableContinuation continuation;
    final String productId;
    final String[] productIds;
    /**
     * Shared with PurchaseQuery, so whichever completion path sets it first wins.
     */
    final AtomicBoolean resumed;

    QueryConnection(Context context, CancellableContinuation continuation, String productId, String[] productIds, AtomicBoolean atomicBoolean) {
        // Mask 2 makes the base constructor replace the false flag with true, so this connection
        // is built with user-choice billing enabled.
        super(context, false, 2, null);
        this.continuation = continuation;
        this.productId = productId;
        this.productIds = productIds;
        this.resumed = atomicBoolean;
    }

    public static final void processPurchases(List list, QueryConnection queryConnection, CancellableContinuation continuation, String productId, String[] productIds, AtomicBoolean atomicBoolean) {
        evaluatePurchases(list, queryConnection, continuation, productId, productIds, atomicBoolean);
    }

    // Runs once both the "inapp" and the "subs" query results have arrived.
    private static final void evaluatePurchases(List list, QueryConnection queryConnection, CancellableContinuation continuation, String productId, String[] productIds, AtomicBoolean atomicBoolean) {
        // With one entry the other query is still pending, so nothing happens. The connection is
        // closed only when both queries have answered.
        if (list.size() == 2) {
            queryConnection.endConnection();
            boolean allSucceeded = true;
            if (!list.isEmpty()) {
                Iterator it = list.iterator();
                while (it.hasNext()) {
                    // A code other than 0 in either result marks the whole query as not fully
                    // successful, but purchases are still checked.
                    if (((BillingResult) ((Pair) it.next()).getFirst()).getResponseCode() != 0) {
                        allSucceeded = false;
                        break;
                    }
                }
            }
            boolean purchased = false;
            if (!list.isEmpty()) {
                Iterator it2 = list.iterator();
                outer:
                while (it2.hasNext()) {
                    List<Purchase> list2 = (List) ((Pair) it2.next()).getSecond();
                    if (!Objects.nonNull(list2) || !list2.isEmpty()) {
                        for (Purchase purchase : list2) {
                            // State 1 is a completed purchase, so pending ones are skipped.
                            if (purchase.getPurchaseState() == 1) {
                                List<String> products = purchase.getProducts();
                                Intrinsics.checkNotNullExpressionValue(products, "getProducts(...)");
                                if (!Objects.nonNull(products) || !products.isEmpty()) {
                                    for (String product : products) {
                                        // A match on productId or on any entry of productIds
                                        // counts. For example, productIds {"pro"} with a purchased
                                        // "pro" subscription and both results OK gives (true,
                                        // true).
                                        if (Intrinsics.areEqual(product, productId) || ArraysKt.contains(productIds, product)) {
                                            purchased = true;
                                            break outer;
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
            // The first flag means both queries succeeded; the second means a matching completed
            // purchase was found.
            PurchaseQuery.completeOnce(continuation, atomicBoolean, new Pair(Boolean.valueOf(allSucceeded), Boolean.valueOf(purchased)));
        }
    }

    @Override
    protected void onConnectionFailed() {
        // Reports (false, false) both for failed setup and for a later disconnect. Once a result
        // has been delivered, the flag makes this a no-op.
        PurchaseQuery.completeOnce(this.continuation, this.resumed, new Pair(Boolean.FALSE, Boolean.FALSE));
    }

    @Override
    protected void onConnected() {
        // Collects the two (result, purchases) pairs, and its size tells evaluatePurchases when
        // both queries are done.
        final ArrayList arrayList = new ArrayList();
        queryPurchases("inapp", new PurchasesResponseListener() {
            @Override
            public final void onQueryPurchasesResponse(BillingResult result, List purchases) {
                Intrinsics.checkNotNullParameter(result, "result");
                Intrinsics.checkNotNullParameter(purchases, "purchases");
                arrayList.add(new Pair(result, purchases));
                processPurchases(arrayList, QueryConnection.this, continuation, productId, productIds, resumed);
            }
        });
        queryPurchases("subs", new PurchasesResponseListener() {
            @Override
            public final void onQueryPurchasesResponse(BillingResult result, List purchases) {
                Intrinsics.checkNotNullParameter(result, "result");
                Intrinsics.checkNotNullParameter(purchases, "purchases");
                arrayList.add(new Pair(result, purchases));
                processPurchases(arrayList, QueryConnection.this, continuation, productId, productIds, resumed);
            }
        });
    }
}
