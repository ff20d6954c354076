/*
 * Adapts a business print server search to PrinterDiscoverCallback: default methods forward the
 * search's token, printer and finish calls to onDataReceived, onPrintersUpdated and onFinished.
 */
package com.torrofen.printservice;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Vector;

/**
 * Follows a business print server search: its messages and the account data it sends (the
 * session's "token"). The search reports under the names of IDiscoverBusinessCallback, which hand
 * on to these.
 */
public interface ActionCallback extends PrinterDiscoverCallback, IDiscoverBusinessCallback {

    void onMessage(String message);

    void onDataReceived(Map data);

    @Override
    default void refreshToken(String token) {
        // Wraps the token in an immutable one-entry map, so refreshToken("abc") reaches
        // onDataReceived as {token=abc}.
        onDataReceived(Collections.singletonMap("token", token));
    }

    @Override
    default void printerFound(Vector<IPrinter> printers) {
        onPrintersUpdated((List) printers);
    }

    @Override
    default void finish(Result result) {
        onFinished(result);
    }
}
