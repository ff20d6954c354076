/*
 * Ranks how well a found driver fits; searchDrivers pairs each driver with one.
 */
package app.driver;

/**
 * How well a driver found for a printer fits it: made for the model, linked to it from a related
 * model, or a generic driver for its printer language.
 */
public enum DriverType {
    NATIVE,
    LINKED,
    GENERIC
}
