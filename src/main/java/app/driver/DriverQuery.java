/*
 * Carries the facts about one printer that a driver search matches against, as a plain immutable
 * record. The constructor stores each argument unchecked, so any string may be null.
 * PrinterUtils.searchDrivers hands the whole query to BuiltInDrivers.search, and the colour, IPP
 * and URF fields travel with it.
 */
package app.driver;

/**
 * What a driver search knows of a printer: its model and title, its page description language,
 * its IEEE 1284 command set, whether it prints in colour, whether it speaks IPP, its URF
 * capabilities, and the port name and settings of a StarMicronics printer.
 */
public class DriverQuery {
    public final String model;
    public final String title;
    public final String language;
    public final String command;
    public final boolean color;
    public final boolean ipp;
    public final String urf;
    public final String starPort;
    public final String starPortSettings;

    public DriverQuery(String model, String title, String language, String command, boolean color, boolean ipp,
                       String urf, String starPort, String starPortSettings) {
        this.model = model;
        this.title = title;
        this.language = language;
        this.command = command;
        this.color = color;
        this.ipp = ipp;
        this.urf = urf;
        this.starPort = starPort;
        this.starPortSettings = starPortSettings;
    }
}
