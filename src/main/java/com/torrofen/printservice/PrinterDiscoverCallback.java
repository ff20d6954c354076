package com.torrofen.printservice;

import java.util.List;

/** Follows a printer search: the printers found so far each time the list changes, then the result. */
public interface PrinterDiscoverCallback {

    void resetState();

    void onPrintersUpdated(List<PrintDevice> printers);

    void onFinished(Result result);
}
