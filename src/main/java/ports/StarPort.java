/*
 * A port whose id is also its URI and which has no timeout settings; it only names its protocol.
 */
package ports;

/** A Star printer's port, named by the Star SDK ("TCP:host"). */
public class StarPort extends PrinterPort {
    public StarPort(String id) {
        super(id, id, null);
    }

    @Override
    public String getProtocol() {
        return "StarMicronics";
    }
}
