/*
 * Holds a source's id, resources and position, and orders items by position alone, so sorting a
 * list of them gives the stored order.
 */
package com.torrofen.printhand.ui.widget;

/** One home screen source in the menu settings: its id, title, icon and stored position. */
public class MenuItem implements Comparable<MenuItem> {
    private final String id;
    private final int titleResId;
    private final int iconResId;
    private final int position;

    /**
     * The Integer arguments are unboxed into int fields, so a null argument throws a
     * NullPointerException.
     */
    public MenuItem(String id, Integer titleResId, Integer iconResId, int position) {
        this.id = id;
        this.titleResId = titleResId;
        this.iconResId = iconResId;
        this.position = position;
    }

    public String getId() {
        return id;
    }

    public int getTitleResId() {
        return titleResId;
    }

    public int getIconResId() {
        return iconResId;
    }

    @Override
    public int compareTo(MenuItem other) {
        // Items with equal positions compare as equal, whatever their ids.
        return Integer.compare(position, other.position);
    }
}
