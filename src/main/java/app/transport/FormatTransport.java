/*
 * Optional capability a transport implements to be told each job's document format.
 */
package app.transport;

import document.DocumentSender;

/** A transport that announces the format of the document it sends; set for one job at a time. */
public interface FormatTransport {
    void setFormat(DocumentSender.Format format);
}
