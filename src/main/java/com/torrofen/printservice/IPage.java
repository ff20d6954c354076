package com.torrofen.printservice;

/** A page as the older screens and the intent API make it (see PrintPage). */
public interface IPage extends PrintPage {
}
