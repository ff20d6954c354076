/*
 * Maps printer kinds to printer icon ids, with one field for each kind number and iconPrinter as a
 * general icon. Only the kind numbers listed have a field, so any other kind number has no entry
 * here.
 */
package resources;

/** Printer icons by printer kind, shown by the system print service. */
public abstract class Drawables {
  public static int iconPrinter = com.torrofen.printhand.R.drawable.ic_printer;
  public static int iconPrinterKind0 = com.torrofen.printhand.R.drawable.ic_printer_network;
  public static int iconPrinterKind1 = com.torrofen.printhand.R.drawable.ic_printer_bluetooth;
  public static int iconPrinterKind3 = com.torrofen.printhand.R.drawable.ic_printer_winshared;
  public static int iconPrinterKind4 = com.torrofen.printhand.R.drawable.ic_printer_usb;
  public static int iconPrinterKind5 = com.torrofen.printhand.R.drawable.ic_printer_phclient;
  public static int iconPrinterKind8 = com.torrofen.printhand.R.drawable.ic_printer_business;
  public static int iconPrinterKind11 = com.torrofen.printhand.R.drawable.ic_printer_to_file;
  public static int iconPrinterKind12 = com.torrofen.printhand.R.drawable.ic_printer_wifidirect;
}
