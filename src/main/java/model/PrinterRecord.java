/*
 * Pairs a driver with an access level that stays 0 until set; toString gives the driver's name, so
 * the record shows as that name wherever it is turned into text.
 */
package model;

import app.driver.DriverInfo;

/** A driver the driver search offers for a printer; access level 2 marks one an edition may bar. */
public class PrinterRecord {
    public final DriverInfo driver;
    public int accessLevel;

    public PrinterRecord(DriverInfo driver) {
        this.driver = driver;
    }

    @Override
    public String toString() {
        return driver.getName();
    }
}
