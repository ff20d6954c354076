/*
 * Gives a driver's id and display name for a transport.
 */
package com.torrofen.printservice;

/** A driver that can print through a transport, as the printer screens offer it. */
public interface DriverOption {

    String getId();

    String getName();
}
