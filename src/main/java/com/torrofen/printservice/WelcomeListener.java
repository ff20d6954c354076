/*
 * Single-method callback that fires when the server's welcome text has arrived.
 */
package com.torrofen.printservice;

/** Told when the print-spot server sent its welcome text. */
public interface WelcomeListener {

    void onWelcome();
}
