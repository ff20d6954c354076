package app.printing;

/**
 * Supplies the addresses and host name for driver searches, and the flag for listing local
 * printers.
 */
public interface PrintSource {
    boolean isActive();
    boolean isEnabled();
    String[] getAddresses();
    String getHostName();
    /** Whether printed bands get the red debug grid drawn over them. */
    boolean isDebugGridEnabled();
}
