/*
 * Holds a found network service as three public final strings, set once in the constructor.
 */
package com.torrofen.printservice;

/** A network service a search saw: its name, type and address. */
public class DiscoveredService {
    public final String name;
    public final String type;
    public final String address;

    public DiscoveredService(String name, String type, String address) {
        this.name = name;
        this.type = type;
        this.address = address;
    }
}
