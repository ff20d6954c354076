/*
 * Plain holder of one found device's descriptive texts.
 */
package com.torrofen.printservice.scan;

/** A scanner the SANE library found (filled in by the native library). */
public class SANEDevice {
    public String name;
    public String vendor;
    public String model;
    public String type;
}
