/*
 * Abstract base that every driver family extends, built-in or single-driver. The name is fixed at
 * construction, and the three abstract methods let callers enumerate a family and obtain a
 * BasePrintDriver from an id.
 */
package app.driver.config;

import app.core.PrinterSearch;
import app.driver.impl.BasePrintDriver;

import android.content.Context;

import java.util.List;

/**
 * A family of drivers, under a name: it lists the printers and drivers it has, and makes the
 * driver for a driver id; each driver it makes is given it.
 */
public abstract class DriverConfig {
    public final String name;

    public DriverConfig(String name) {
        this.name = name;
    }

    public abstract List listPrinters(Context ctx, PrinterSearch search);

    public abstract BasePrintDriver createDriver(String id, String deviceDescription);

    public abstract List listDrivers(Context ctx);
}
