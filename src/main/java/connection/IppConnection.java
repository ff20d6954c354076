/*
 * Reuses the PortConnection port check unchanged and adds nothing of its own.
 */
package connection;

/** The check of an IPP port. */
public class IppConnection extends PortConnection {
    public IppConnection(String uri, int timeoutMillis) {
        super(uri, timeoutMillis);
    }
}
