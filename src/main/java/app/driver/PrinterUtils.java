package app.driver;

import app.driver.config.DriverConfig;

/**
 * Builds the DriverInfo of a printer. wrap takes a driver family that makes one driver (the
 * desktop server, cloud and print-to-file drivers), and withNames names the printer it serves.
 */
public final class PrinterUtils {
    private PrinterUtils() {
    }

    public static Builder wrap(DriverConfig config) {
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
