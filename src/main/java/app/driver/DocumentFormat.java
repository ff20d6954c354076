/*
 * Tags a job with one MIME type, as the OutputFormat a transport can be handed.
 */
package app.driver;

/** A job that is a whole document of one format (a MIME type such as application/pdf). */
public class DocumentFormat implements OutputFormat {
    public final String format;

    public DocumentFormat(String format) {
        this.format = format;
    }
}
