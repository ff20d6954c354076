/*
 * Every switch returns a constant, and nothing here reads settings or state, so an edition's
 * behaviour is changed only by editing or overriding these methods.
 */
package com.torrofen.printhand;

/** What this edition of the app offers on the older printer screens (other brands' editions differ). */
public class Edition {
    /** Printers may be added by their address. */
    public boolean isManualAddEnabled() {
        return true;
    }

    /** A Wi-Fi search asks for the location to be on where the system needs it. */
    public boolean isLocationCheckEnabled() {
        return true;
    }

    public boolean isGpsCheckEnabled() {
        return true;
    }

    /** Drivers of access level 2 are barred. */
    public boolean isDriverAccessRestricted() {
        return false;
    }
}
