/*
 * Receives the cloud search's printers and result, answers its requests for access tokens and is
 * given the authorization screen to show.
 */
package com.torrofen.printservice;

import android.content.Intent;

import java.util.Vector;

/** Follows the cloud printer search: the printers found, the result, and the sign-in it may need. */
public interface IDiscoverCloudCallback {

    void printerFound(Vector<IPrinter> printers);

    void finish(Result result);

    /** A new access token for the refresh token, or null. */
    String getAccessToken(String refreshToken);

    /** The user must approve the access: the screen to start. */
    void showAuthorization(Intent intent);
}
