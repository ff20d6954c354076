/*
 * A printer as the app handles it: its titles and owner, the transports it offers, its option
 * values, driver parameters and context, and a print call that hands a vector of pages on with
 * progress reported through a PrintCallback.
 */
package com.torrofen.printservice;

import java.util.List;
import java.util.Vector;

/** A printer of PrintersManager: found, saved, given a transport and a driver, printing. */
public interface PrintDevice extends IPrinter {

    List<TransportEntry> getTransportTypes();

    String getCurrentTransportTypeName();

    String getTitle();

    String getDescription();

    void setDescription(String value);

    String getOwnerName();

    String getDriverReadableName();

    List<OptionValue> getOptionValues(Option option);

    boolean setOptionValue(Option option, OptionValue value) throws Exception;

    void setDriverParam(int param, int value);

    void resetDriverContext(ContextType type);

    void connectTransport(int transportIndex, InstallListener listener);

    /**
     * The context gives the selected paper in points, its printable area and the resolution in
     * dpi.
     */
    MemoryManager getDriverContext();

    void printDocument(String documentName, Vector<PrintPage> pages, int copies, PrintCallback callback);
}
