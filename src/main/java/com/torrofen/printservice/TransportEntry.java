/*
 * Read-only view of one printer transport: its display name, id and address.
 */
package com.torrofen.printservice;

/** One way of reaching a printer, as the printer lists it. */
public interface TransportEntry {

    String getName();

    String getId();

    String getAddress();
}
