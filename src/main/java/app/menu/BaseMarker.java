/*
 * Declares an empty abstract class with nothing to inherit.
 */
package app.menu;

public abstract class BaseMarker {
}
