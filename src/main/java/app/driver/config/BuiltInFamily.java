/*
 * Gives every built-in driver family one shared catalogue. Subclasses fill the entry list with
 * add, as the shown families do in their constructors, and the inherited DriverConfig methods all
 * read that list. createDriver finds an entry by id and passes it to the subclass's newDriver,
 * while listDrivers and listPrinters walk the entries in the order they were added.
 */
package app.driver.config;

import app.core.PrinterSearch;
import app.driver.DriverInfo;
import app.driver.impl.BasePrintDriver;

import android.content.Context;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * A driver family built into the app: a fixed list of drivers, each under an id that starts with
 * the family name (the other words of the id are the driver's features). A driver made by the
 * family always carries its catalogue name as its description.
 */
public abstract class BuiltInFamily extends DriverConfig {

    /** What a printer class is: receipt (roll, POS), label, or full page. */
    public static final String KIND_RECEIPT = "receipt";
    public static final String KIND_LABEL = "label";
    public static final String KIND_PAGE = "page";

    /**
     * One driver of a family: its id and name, the command sets it speaks (as IEEE 1284 CMD
     * names), the kind of printer it serves, and whether it is the generic driver for that kind.
     */
    public static final class Entry {
        public final String id;
        public final String name;
        public final List<String> commands;
        public final String kind;
        public final boolean generic;

        public Entry(String id, String name, String kind, boolean generic, String... commands) {
            this.id = id;
            this.name = name;
            this.kind = kind;
            this.generic = generic;
            // The varargs array is wrapped read-only, so an entry given no command names has an
            // empty list rather than null.
            this.commands = Collections.unmodifiableList(Arrays.asList(commands));
        }
    }

    /** The family's name as the catalogue tree shows it. */
    public final String title;
    /**
     * Grows only through add; entries() hands out a read-only view rather than a copy, so later
     * adds show through it.
     */
    private final List<Entry> entries = new ArrayList<>();

    protected BuiltInFamily(String name, String title) {
        super(name);
        this.title = title;
    }

    protected final void add(Entry entry) {
        entries.add(entry);
    }

    public List<Entry> entries() {
        return Collections.unmodifiableList(entries);
    }

    /** The entry with this id, or null when the family has no such driver. */
    public Entry find(String id) {
        // A linear scan in insertion order, so with duplicate ids the first entry wins; an id that
        // matches nothing, null included, gives null.
        for (Entry entry : entries) {
            if (entry.id.equals(id)) {
                return entry;
            }
        }
        return null;
    }

    /** Makes the driver for an entry of this family. */
    protected abstract BasePrintDriver newDriver(Entry entry);

    @Override
    public BasePrintDriver createDriver(String id, String deviceDescription) {
        Entry entry = find(id);
        if (entry == null) {
            // Throws rather than returning null, so a bad id fails at driver creation;
            // deviceDescription plays no part here.
            throw new IllegalArgumentException("no driver \"" + id + "\" in family " + name);
        }
        return newDriver(entry);
    }

    /** The family's drivers, each under its id as the make and with no printer model. */
    @Override
    public List listDrivers(Context ctx) {
        List<DriverInfo> drivers = new ArrayList<>();
        for (Entry entry : entries) {
            // The same shape that PrinterUtils.lookup produces: the id doubles as make, and the
            // model is null.
            drivers.add(new DriverInfo(this, entry.id, entry.id, null));
        }
        return drivers;
    }

    /** The names of the printers the family's drivers serve: one per driver. */
    @Override
    public List listPrinters(Context ctx, PrinterSearch search) {
        List<String> printers = new ArrayList<>();
        for (Entry entry : entries) {
            printers.add(entry.name);
        }
        return printers;
    }
}
