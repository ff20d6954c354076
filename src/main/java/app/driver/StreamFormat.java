/*
 * Wraps one immutable format string, fixed by the constructor and never checked.
 */
package app.driver;

/** A job that is a stream of printer commands in one format (a MIME type such as image/urf). */
public class StreamFormat implements OutputFormat {
    public final String format;

    public StreamFormat(String format) {
        this.format = format;
    }
}
