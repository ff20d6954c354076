/*
 * Declares an empty abstract class with no fields or methods.
 */
package app.menu;

public abstract class PlaceholderBase {
}
