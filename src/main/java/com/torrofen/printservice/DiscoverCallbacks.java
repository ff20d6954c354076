/*
 * Adds found network services and a failure answer to the printer search callbacks of a scanner
 * search.
 */
package com.torrofen.printservice;

import java.util.List;

/** Follows a scanner search, which also reports the network services it saw. */
public interface DiscoverCallbacks extends PrinterDiscoverCallback {

    void onServicesFound(List<DiscoveredService> services);

    /** The search could not run; the answer is a message or null. */
    String onFailure();
}
