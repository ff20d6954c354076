/*
 * Adapts a cloud printer search to PrinterDiscoverCallback: default methods forward found
 * printers, the result and the sign-in intent to onPrintersUpdated, onFinished and onIntent.
 */
package com.torrofen.printservice;

import android.content.Intent;

import java.util.List;
import java.util.Vector;

/**
 * Follows a cloud printer search, which may need the user to sign in (the intent to start). The
 * search reports under the names of IDiscoverCloudCallback, which hand on to these.
 */
public interface CloudCallback extends PrinterDiscoverCallback, IDiscoverCloudCallback {

    String encodeAccount(String account);

    void onIntent(Intent intent);

    @Override
    default void printerFound(Vector<IPrinter> printers) {
        // The vector is passed on as it is, cast to a raw List.
        onPrintersUpdated((List) printers);
    }

    @Override
    default void finish(Result result) {
        onFinished(result);
    }

    /** The search was given the refresh token to use; no other is had here. */
    @Override
    default String getAccessToken(String refreshToken) {
        return null;
    }

    @Override
    default void showAuthorization(Intent intent) {
        // The intent goes on unchanged; starting it is left to onIntent.
        onIntent(intent);
    }
}
