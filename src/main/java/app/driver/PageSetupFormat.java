/*
 * Exposes the media, quality, colour and sides choices that a transport announces with the job
 * itself.
 */
package app.driver;

/** A job whose page settings the print protocol carries (IPP keywords), beside the driver's data. */
public interface PageSetupFormat extends OutputFormat {
    String mediaSize();

    String mediaSource();

    String mediaType();

    int quality();

    String colorMode();

    String sides();
}
