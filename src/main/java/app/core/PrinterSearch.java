package app.core;

/**
 * The printer search a driver family is asked to list printers for. The families here list
 * printers without reading any criteria from it.
 */
public class PrinterSearch {
}
