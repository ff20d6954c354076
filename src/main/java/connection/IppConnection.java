package connection;

/** The check of an IPP port. */
public class IppConnection extends PortConnection {
    public IppConnection(String uri, int timeoutMillis) {
        super(uri, timeoutMillis);
    }

    /** IPP and IPPS both default to port 631. */
    @Override
    protected int defaultPort() {
        return 631;
    }
}
