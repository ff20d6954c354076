/*
 * Adapts a Consumer so that each value it receives is cast to List and handed, together with the
 * array and latch given at construction, to PrintingService.Api.deliverResult; a value that is not
 * a List throws ClassCastException.
 */
package com.torrofen.printhand;

import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.function.Consumer;

public final class ListConsumer implements Consumer {

    public final List[] lists;
    public final CountDownLatch latch;

    public ListConsumer(final List[] lists, final CountDownLatch latch) {
        this.lists = lists;
        this.latch = latch;
    }

    @Override
    public final void accept(final Object o) {
        PrintingService.Api.deliverResult(this.lists, this.latch, (List)o);
    }

    public Consumer andThen(Consumer consumer) {
        return Consumer.super.andThen(consumer);
    }
}
