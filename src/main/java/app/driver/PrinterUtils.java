/*
 * Resolves printers to DriverInfo values over the built-in catalogue and holds no state. jobFor
 * and findDrivers read a saved make as a driver id, searchDrivers ranks candidates for a query,
 * and lookup maps a chosen family name to one entry.
 */
package app.driver;

import app.driver.config.BuiltInFamily;
import app.driver.config.DriverConfig;
import app.diagnostics.AppLog;

import android.content.Context;

import kotlin.Pair;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Builds the DriverInfo of a printer. wrap takes a driver family that makes one driver (the
 * desktop server, cloud and print-to-file drivers), and withNames names the printer it serves.
 */
public final class PrinterUtils {
    private PrinterUtils() {
    }

    /**
     * The driver of a saved printer: its make is the id of the built-in driver it was set up
     * with. A driver that is no longer built in gives the generic page driver.
     */
    public static DriverInfo jobFor(String make, String model) {
        // Unlike findDrivers, jobFor never returns null: an id that is no longer in the catalogue
        // gets the page-kind generic driver.
        DriverInfo driver = BuiltInDrivers.driver(make, model);
        if (driver == null) {
            AppLog.i("Drivers", "no driver \"" + make + "\", using the generic page driver");
            driver = BuiltInDrivers.generic(BuiltInFamily.KIND_PAGE, model);
        }
        return driver;
    }

    /** The saved driver of a printer (its make is the driver id) as a list: empty when unknown. */
    public static List<DriverInfo> findDrivers(String make, String model) {
        DriverInfo driver = BuiltInDrivers.driver(make, model);
        return driver == null ? Collections.<DriverInfo>emptyList() : Collections.singletonList(driver);
    }

    /**
     * The drivers for a printer, best first, each with how well it fits (see
     * BuiltInDrivers.search). The search runs over the built-in families; addresses and hostName
     * name the driver search servers of the settings, which the built-in catalogue does not need.
     */
    public static List<Pair<DriverInfo, DriverType>> searchDrivers(Context context, String[] addresses,
                                                                   String hostName, DriverQuery query) {
        // Copied so the caller gets a list it may change.
        return new ArrayList<>(BuiltInDrivers.search(query));
    }

    /**
     * The driver for a kind of printer chosen by the user (a family name from the driver kind
     * values): the family's generic driver, else its first; null when no built-in family has
     * that name, so the caller falls back to the manual picker.
     */
    public static DriverInfo lookup(Context context, String[] addresses, String kind) {
        BuiltInFamily family = BuiltInDrivers.family(kind);
        if (family == null || family.entries().isEmpty()) {
            return null;
        }
        // Keep the first entry unless a generic one exists: esc_bitmap's only entry is generic and
        // is taken, while cups_raster has none, so its plain cups_raster entry is kept.
        BuiltInFamily.Entry chosen = family.entries().get(0);
        for (BuiltInFamily.Entry entry : family.entries()) {
            if (entry.generic) {
                chosen = entry;
                break;
            }
        }
        // Built the same way BuiltInFamily.listDrivers builds its drivers: the entry id serves as
        // both driver id and make, with no model.
        return new DriverInfo(family, chosen.id, chosen.id, null);
    }

    public static Builder wrap(DriverConfig config) {
        // The builder's id is always empty, so every DriverInfo made through wrap has an empty id
        // and takes its make and model from withNames.
        return new Builder(config, "");
    }

    public static final class Builder {
        private final DriverConfig config;
        private final String id;

        private Builder(DriverConfig config, String id) {
            this.config = config;
            this.id = id;
        }

        public DriverInfo withNames(String make, String model) {
            return new DriverInfo(config, id, make, model);
        }
    }
}
