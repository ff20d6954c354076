/*
 * Builds driver trees from nodes: a folder groups its children, a leaf holds one driver
 * description.
 */
package com.torrofen.printservice.util;

import com.torrofen.printservice.core.DriverDescription;

import java.util.Vector;

/** One node of a driver tree: a folder (a maker) with its entries, or a driver. */
public class DiscoveredItem {
    public final String name;
    /** Null for a folder. */
    public final DriverDescription driver;
    /**
     * Children belong to folders; a driver node keeps its list empty. Vector makes each add and
     * get synchronised.
     */
    public final Vector<DiscoveredItem> children = new Vector<DiscoveredItem>();

    public DiscoveredItem(String name, DriverDescription driver) {
        this.name = name;
        this.driver = driver;
    }

    public boolean isFolder() {
        return driver == null;
    }
}
