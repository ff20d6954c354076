/*
 * Tells the app when its connection to the printing service starts and ends.
 */
package com.torrofen.printingsdk;

/** Told when the printing service is connected to the app, and when it is gone. */
public interface IServiceCallback {

    void onServiceConnected();

    void onServiceDisconnected();
}
