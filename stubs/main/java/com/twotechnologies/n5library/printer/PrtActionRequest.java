package com.twotechnologies.n5library.printer;

/**
 * Stand-in for the N5 handheld's printer library (a vendor SDK, not served): requests to its
 * printer. With no N5 here, marking the end of a job has nothing to tell.
 */
public final class PrtActionRequest {
    private PrtActionRequest() {
    }

    public static void markEOJ() {
    }
}
