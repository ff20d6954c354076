/*
 * Callback that either clears its state or receives transports mapped, in insertion order, to the
 * drivers each can use.
 */
package com.torrofen.printservice;

import java.util.LinkedHashMap;
import java.util.List;

/** Receives a printer's transports, each with the drivers that can print through it. */
public interface TransportListCallback {

    void resetState();

    void onTransportsLoaded(LinkedHashMap<TransportEntry, List<DriverOption>> transports);
}
