package com.twotechnologies.n5library.printer;

/**
 * Stand-in for the N5 handheld's printer library (a vendor SDK, not served): its printer status.
 * There is no N5 here; the stand-in reports the printer ready, so a job goes out through the
 * printer's transport as the driver writes it.
 */
public final class PrtStatus {
    private PrtStatus() {
    }

    public static boolean isPrinterReady() {
        return true;
    }
}
