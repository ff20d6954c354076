/*
 * Lets the starter of a scanner search stop it through destroy.
 */
package com.torrofen.printservice;

/** A running scanner search, which its starter may stop. */
public interface DiscoverHandle {

    void destroy();
}
