/*
 * Gives the print service's message string ids readable names. renderingPage and
 * renderingPageProgress point at resources whose names differ from the field names.
 */
package resources;

/** Texts of the system print service. */
public abstract class Strings {
  public static int documentNotRead = com.torrofen.printhand.R.string.document_not_read;
  public static int driverNotLoaded = com.torrofen.printhand.R.string.driver_not_loaded;
  public static int printJobBlocked = com.torrofen.printhand.R.string.print_job_blocked;
  public static int printerNotConfigured = com.torrofen.printhand.R.string.printer_not_configured;
  public static int renderingPage = com.torrofen.printhand.R.string.prepare_page_;
  public static int renderingPageProgress = com.torrofen.printhand.R.string.processing_page__of_;
}
