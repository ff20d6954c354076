/*
 * Describes one printer for the printer screens, built either from a search result kept in found,
 * or with the one-argument constructor, leaving found null, with ports added through addPort. Only
 * the type is fixed at construction; callers can change the names, ids, properties and ports.
 */
package model;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import ports.PrinterPort;

/**
 * A printer as the printer screens list it: one that a search found (found: what the search
 * gives, for the engine's printer screens) or one entered by address (its ports).
 */
public class PrinterInfo {
    public String name;
    public String model;
    public String description;
    public final List<String> ids = new ArrayList<>();
    public Hashtable<String, String> properties;
    public final Object found;
    private final int type;
    private final List<PrinterPort> ports = new ArrayList<>();

    public PrinterInfo(int type) {
        this(type, null);
    }

    public PrinterInfo(int type, Object found) {
        this.type = type;
        this.found = found;
    }

    /** The engine's kind of printer (6: a network address). */
    public int getType() {
        return type;
    }

    public List<PrinterPort> getPorts() {
        // This is the live list, so changes made through it change the printer's ports.
        return ports;
    }

    public void addPort(PrinterPort port) {
        ports.add(port);
    }

    @Override
    public String toString() {
        // Gives the name alone when the model is null or empty; otherwise, a name of Office and a
        // model of M1 give Office (M1).
        return model == null || model.isEmpty() ? name : name + " (" + model + ")";
    }
}
