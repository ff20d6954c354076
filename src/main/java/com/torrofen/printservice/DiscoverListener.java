/*
 * Receives the events of search threads, each start and done tagged with the thread's name.
 */
package com.torrofen.printservice;

/** What a search thread reports: each printer it finds, and when it starts and is done (by its name). */
public interface DiscoverListener {

    void onPrinterFound(PrintDevice printer);

    void onDiscoverStart(String thread);

    void onDiscoverDone(String thread);
}
