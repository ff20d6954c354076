/*
 * Turns the callback-based purchase check into a suspending call. queryPurchases parks the
 * coroutine and starts a QueryConnection, and that connection later resumes it with a pair of
 * flags. The shared AtomicBoolean lets only the first completion through, since failure and result
 * callbacks can both arrive.
 */
package app.billing;

import kotlin.Pair;
import kotlin.Result;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.IntrinsicsKt;
import kotlin.coroutines.jvm.internal.DebugProbesKt;

import kotlinx.coroutines.CancellableContinuationImpl;

import android.content.Context;

import java.util.concurrent.atomic.AtomicBoolean;

public final class PurchaseQuery {
    public static final PurchaseQuery INSTANCE = new PurchaseQuery();

    private PurchaseQuery() {
    }

    public static final void completeOnce(Continuation continuation, AtomicBoolean atomicBoolean, Pair pair) {
        resumeOnce(continuation, atomicBoolean, pair);
    }

    private static final void resumeOnce(Continuation continuation, AtomicBoolean atomicBoolean, Pair pair) {
        // getAndSet(false) returns true only for the first caller, so a second completion, such as
        // a disconnect after results, is dropped instead of resuming twice.
        if (atomicBoolean.getAndSet(false)) {
            continuation.resumeWith(pair);
        }
    }

    public final Object queryPurchases(Context context, String productId, String[] productIds, Continuation<? super Pair<Boolean, Boolean>> continuation) {
        // Resume mode 1 is the cancellable mode. getResult returns COROUTINE_SUSPENDED unless the
        // connection has already completed synchronously.
        CancellableContinuationImpl cancellableContinuationImpl = new CancellableContinuationImpl(IntrinsicsKt.intercepted(continuation), 1);
        cancellableContinuationImpl.initCancellability();
        AtomicBoolean atomicBoolean = new AtomicBoolean(true);
        new QueryConnection(context, cancellableContinuationImpl, productId, productIds, atomicBoolean).startConnection();
        Object result = cancellableContinuationImpl.getResult();
        if (result == IntrinsicsKt.getCOROUTINE_SUSPENDED()) {
            DebugProbesKt.probeCoroutineSuspended(continuation);
        }
        return result;
    }
}
