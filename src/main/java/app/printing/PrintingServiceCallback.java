/*
 * Consumer that passes each list it gets to PrintingService.listPrinters, together with the
 * results array and latch shared with whoever created it.
 */
package app.printing;

import com.torrofen.printservice.PrintingService;

import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.function.Consumer;

public final class PrintingServiceCallback implements Consumer {
    public final List[] results;
    public final CountDownLatch latch;

    public PrintingServiceCallback(List[] results, CountDownLatch latch) {
        this.results = results;
        this.latch = latch;
    }

    @Override
    public final void accept(Object objIn) {
        PrintingService.listPrinters(this.results, this.latch, (List) objIn);
    }

    /**
     * Same composition as Consumer's default andThen.
     */
    public Consumer andThen(Consumer consumer) {
        return Consumer.super.andThen(consumer);
    }
}
