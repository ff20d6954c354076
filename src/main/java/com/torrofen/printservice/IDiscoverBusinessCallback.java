/*
 * Receives the token, printers and final result of a business print server search.
 */
package com.torrofen.printservice;

import java.util.Vector;

/** Follows the business print server search: the session token, the printers found and the result. */
public interface IDiscoverBusinessCallback {

    void refreshToken(String token);

    void printerFound(Vector<IPrinter> printers);

    void finish(Result result);
}
