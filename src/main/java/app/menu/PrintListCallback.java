/*
 * Carries a print request's service, driver catalog, printer settings and request id into a
 * Consumer. accept() casts the object it receives to List and hands all five to
 * PrintingService.handleListResult.
 */
package app.menu;

import app.core.Printer;

import app.print.layout.DriverCatalog;

import com.torrofen.printhand.PrintingService;

import java.util.List;
import java.util.function.Consumer;

public final class PrintListCallback implements Consumer {
    public final PrintingService printingService;
    public final DriverCatalog printer;
    public final Printer settings;
    public final int requestId;

    public PrintListCallback(final PrintingService printingService, final DriverCatalog printer, final Printer settings, final int requestId) {
        this.printingService = printingService;
        this.printer = printer;
        this.settings = settings;
        this.requestId = requestId;
    }

    @Override
    public final void accept(final Object pagesList) {
        // A non-List argument throws ClassCastException here, while null passes the cast.
        PrintingService.handleListResult(printingService,printer,settings,requestId,(List)pagesList);
    }
}
