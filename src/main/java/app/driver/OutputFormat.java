package app.driver;

/**
 * What a driver's job is, for transports that must announce it (a document format, a stream
 * format, or page settings the protocol carries itself).
 */
public interface OutputFormat {
}
