package com.torrofen.printservice;

/** The progress of a print job as the older screens and the intent API follow it (see PrintCallback). */
public interface IPrintCallback extends PrintCallback {
}
