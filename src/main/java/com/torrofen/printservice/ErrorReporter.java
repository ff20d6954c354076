/*
 * Takes errors the print service reports, with or without a note.
 */
package com.torrofen.printservice;

/** Where the print service reports errors (PrintHand hands in the app's log). */
public interface ErrorReporter {

    void reportError(Throwable error);

    void reportErrorWithNote(Throwable error, String note);
}
