/*
 * Adapts PrinterActivity.PrinterListener to java.util.function.Consumer by forwarding each
 * accepted value, cast to List, to onPrintersReceived with the stored target; a value of another
 * type fails the cast.
 */
package app.menu;

import com.torrofen.printhand.PrinterActivity;

import java.util.List;
import java.util.function.Consumer;

public final class PrinterListConsumer implements Consumer {
    public final PrinterActivity.PrinterListener target;

    public PrinterListConsumer(PrinterActivity.PrinterListener printerListener) {
        this.target = printerListener;
    }

    @Override // java.util.function.Consumer
    public final void accept(Object obj) {
        PrinterActivity.PrinterListener.onPrintersReceived(this.target, (List) obj);
    }

    @Override // java.util.function.Consumer
    public Consumer andThen(Consumer consumer) {
        return Consumer.super.andThen(consumer);
    }
}
