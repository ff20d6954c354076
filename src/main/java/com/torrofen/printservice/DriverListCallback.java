/*
 * Receives the driver tree of a transport as DiscoveredItem entries, and a request to reset its
 * state.
 */
package com.torrofen.printservice;

import com.torrofen.printservice.util.DiscoveredItem;

import java.util.List;

/** Receives the driver tree for a transport. */
public interface DriverListCallback {

    void resetState();

    void onPrintersUpdated(List<DiscoveredItem> drivers);
}
