/*
 * Holds one boolean, fixed when constructed.
 */
package app.driver.impl;

/** A flag a driver hands to its output sink with the job. */
public class DriverOptions {
    public final boolean value;

    public DriverOptions(boolean value) {
        this.value = value;
    }
}
