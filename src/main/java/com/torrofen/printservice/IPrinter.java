/*
 * Gives the older screens a printer's type, current context, options and chosen values, and lets
 * them pick a context and paper and print pages.
 */
package com.torrofen.printservice;

import java.util.List;
import java.util.Vector;

/** A printer as the older screens and the intent API use it (the printer of PrintersManager, see PrintDevice). */
public interface IPrinter {

    int getType();

    /** The page size, printable area and resolution of the current context. */
    IPrinterContext getContext();

    List<Option> getOptions();

    OptionValue getOptionValue(Option option);

    /** Selects the context for this kind of content and the paper that fits a page of this size (0: none given). */
    void paperAutoSelect(int width, int height, ContextType contextType);

    /**
     * Prints copies of the given pages under documentName, reporting progress to callback.
     */
    void print(String documentName, Vector<IPage> pages, int copies, IPrintCallback callback);
}
