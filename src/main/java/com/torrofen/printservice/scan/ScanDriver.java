/*
 * Base for a scanner's driver. Subclasses supply the option list, option access and the two scan
 * kinds; the concrete methods here only forward the printer's calls to them and keep the transport
 * the scanner is reached through. The transport must be set before getHost, and is used by close
 * and isAvailable.
 */
package com.torrofen.printservice.scan;

import com.torrofen.printservice.core.transport.Transport;

import java.util.List;

/**
 * A scanner's driver on a printer: its options, scanning and previews. The printer asks for these
 * under its own names (applyScanParam, readScanParam, startScan...), which hand on to the driver's.
 */
public abstract class ScanDriver {
    /**
     * Set from outside through setTransport; nothing in this class creates it.
     */
    private Transport transport;

    public Transport getTransport() {
        return transport;
    }

    public void setTransport(Transport transport) {
        this.transport = transport;
    }

    public abstract String getName();

    public abstract String getDeviceId();

    /** Null until the options were read. */
    public abstract List<IScannerOption> getOptions();

    public abstract boolean setOption(String optionId, IScannerOptionValue value) throws Exception;

    public abstract IScannerOptionValue getOptionValue(String optionId);

    public abstract boolean scan(IScanCallback callback, String[] fileNames, int maxWidth, int maxHeight, boolean returnBitmap);

    public abstract boolean scanPreview(IScanCallback callback, String[] fileNames, int maxWidth, int maxHeight, boolean returnBitmap);

    public boolean applyScanParam(String optionId, IScannerOptionValue value) throws Exception {
        return setOption(optionId, value);
    }

    public IScannerOptionValue readScanParam(String optionId) {
        return getOptionValue(optionId);
    }

    public boolean startScan(IScanCallback callback, String[] fileNames, int maxWidth, int maxHeight, boolean returnBitmap) {
        return scan(callback, fileNames, maxWidth, maxHeight, returnBitmap);
    }

    public boolean isAvailable() {
        // Reports only whether a transport was set, not whether the scanner answers.
        return transport != null;
    }

    public void close() {
        // Any failure while closing is printed and swallowed, including the one when no transport
        // was ever set.
        try {
            transport.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public String getSerial() {
        // The serial is the device id itself.
        return getDeviceId();
    }

    /** The scanner's address as the transport gives it. */
    public String getHost() {
        // Needs a transport set first.
        return transport.getAddress();
    }
}
