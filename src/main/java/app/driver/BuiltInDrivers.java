/*
 * Holds a fixed, ordered list of driver families and looks drivers up in it by family name, by id,
 * by kind, or by what a DriverQuery says of a printer. search makes up to three passes over all
 * entries: exact name matches, then command-set matches for entries not yet taken, then a generic
 * driver of the kind kindOf derives. The third pass runs only if the first two found nothing.
 * tokens and normalize turn IEEE 1284 command lists and language names into comparable words.
 */
package app.driver;

import app.driver.config.BuiltInFamily;
import app.driver.config.CupsRasterFamily;
import app.driver.config.EscPosFamily;
import app.driver.config.LabelFamily;
import app.driver.config.RasterFamily;
import app.driver.config.ThermalFamily;
import app.driver.config.TsplFamily;

import kotlin.Pair;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * The driver families built into the app, and the search that finds a printer's drivers in them.
 * A driver made for a printer carries its id as the make (so a saved printer finds its driver
 * again by make) and the printer's model as the model.
 */
public final class BuiltInDrivers {
    /**
     * The order is significant: every lookup scans families and entries in this order, so an
     * earlier family's match is listed first and wins in generic.
     */
    private static final List<BuiltInFamily> FAMILIES = Collections.unmodifiableList(Arrays.asList(
            new EscPosFamily(), new TsplFamily(), new LabelFamily(), new ThermalFamily(),
            new CupsRasterFamily(), new RasterFamily()));

    private BuiltInDrivers() {
    }

    public static List<BuiltInFamily> families() {
        return FAMILIES;
    }

    /** The family with this name, or null. */
    public static BuiltInFamily family(String name) {
        for (BuiltInFamily family : FAMILIES) {
            if (family.name.equals(name)) {
                return family;
            }
        }
        return null;
    }

    /** The family holding the driver with this id (the id's first word names it), or null. */
    public static BuiltInFamily familyOf(String id) {
        if (id == null) {
            return null;
        }
        // Split with limit 2, so "a|b|c" gives family "a"; the family must also know the whole id,
        // or the result is null.
        BuiltInFamily family = family(id.split("\\|", 2)[0]);
        return family != null && family.find(id) != null ? family : null;
    }

    /** The driver with this id for a printer of this model, or null when no family has it. */
    public static DriverInfo driver(String id, String model) {
        BuiltInFamily family = familyOf(id);
        return family == null ? null : new DriverInfo(family, id, id, model);
    }

    /** The generic driver for a kind of printer, for a printer of this model. */
    public static DriverInfo generic(String kind, String model) {
        for (BuiltInFamily family : FAMILIES) {
            for (BuiltInFamily.Entry entry : family.entries()) {
                // Returns the first generic entry of this kind in family order, or null when no
                // family has one.
                if (entry.generic && entry.kind.equals(kind)) {
                    return new DriverInfo(family, entry.id, entry.id, model);
                }
            }
        }
        return null;
    }

    /**
     * The drivers for a printer, best first: drivers named as the printer's model or title
     * (NATIVE), then drivers speaking one of the printer's command sets or its page description
     * language (LINKED); when neither finds one, the generic driver for the kind of printer the
     * query suggests (GENERIC).
     */
    public static List<Pair<DriverInfo, DriverType>> search(DriverQuery query) {
        List<Pair<DriverInfo, DriverType>> found = new ArrayList<>();
        // Ids already taken, so an entry matched by name is not added again as LINKED.
        Set<String> ids = new LinkedHashSet<>();
        String model = query.model != null ? query.model : query.title;
        for (BuiltInFamily family : FAMILIES) {
            for (BuiltInFamily.Entry entry : family.entries()) {
                // Names match exactly, ignoring case; a missing model or title is compared as an
                // empty string.
                if (entry.name.equalsIgnoreCase(nonNull(query.model)) || entry.name.equalsIgnoreCase(nonNull(query.title))) {
                    ids.add(entry.id);
                    found.add(new Pair<>(new DriverInfo(family, entry.id, entry.id, model), DriverType.NATIVE));
                }
            }
        }
        Set<String> commands = new LinkedHashSet<>();
        // Command sets and language are merged into one set, e.g. command "CMD:ESC/POS,PCL;" and
        // language "PCL" give {ESCPOS, PCL}.
        commands.addAll(tokens(query.command));
        commands.addAll(tokens(query.language));
        for (BuiltInFamily family : FAMILIES) {
            for (BuiltInFamily.Entry entry : family.entries()) {
                if (ids.contains(entry.id)) {
                    continue;
                }
                for (String command : entry.commands) {
                    if (commands.contains(normalize(command))) {
                        ids.add(entry.id);
                        found.add(new Pair<>(new DriverInfo(family, entry.id, entry.id, model), DriverType.LINKED));
                        // One matching command is enough; the break keeps an entry from being
                        // added once per command.
                        break;
                    }
                }
            }
        }
        if (found.isEmpty()) {
            // Reached only when both passes found nothing; kindOf still sees the query's commands.
            DriverInfo generic = generic(kindOf(query, commands), model);
            if (generic != null) {
                found.add(new Pair<>(generic, DriverType.GENERIC));
            }
        }
        return found;
    }

    /**
     * The kind of printer a query suggests: a StarMicronics port or the word POS or receipt in the model
     * or title makes a receipt printer, the word label a label printer; anything else is a page printer.
     */
    static String kindOf(DriverQuery query, Set<String> commands) {
        Set<String> words = new LinkedHashSet<>(Arrays.asList(
                (nonNull(query.model) + " " + nonNull(query.title)).toUpperCase(Locale.ROOT).split("[^A-Z0-9]+")));
        // Receipt is tested first, so a query that suggests both, such as "POS label", counts as a
        // receipt printer.
        if (query.starPort != null || commands.contains("ESCPOS") || words.contains("POS") || words.contains("RECEIPT")) {
            return BuiltInFamily.KIND_RECEIPT;
        }
        if (commands.contains("TSPL") || commands.contains("TSPL2") || words.contains("LABEL")) {
            return BuiltInFamily.KIND_LABEL;
        }
        return BuiltInFamily.KIND_PAGE;
    }

    /** The words of an IEEE 1284 command set list ("CMD:ESC/POS,PCL;"), normalized. */
    static Set<String> tokens(String list) {
        Set<String> tokens = new LinkedHashSet<>();
        if (list == null) {
            return tokens;
        }
        // Empty pieces between separators, e.g. in "A,,B", normalize to nothing and are skipped
        // below.
        for (String token : list.split("[,;]")) {
            String t = token.trim();
            int colon = t.indexOf(':');
            if (colon >= 0) {
                // Everything up to the first colon is a key such as CMD, so "CMD:ESC/POS" keeps
                // "ESC/POS".
                t = t.substring(colon + 1);
            }
            t = normalize(t);
            if (!t.isEmpty()) {
                tokens.add(t);
            }
        }
        return tokens;
    }

    /** Upper case, letters and digits only: "ESC/POS" and "escpos" are one command set. */
    static String normalize(String command) {
        // Locale.ROOT keeps case mapping the same under every device locale, e.g. a Turkish one.
        return command.toUpperCase(Locale.ROOT).replaceAll("[^A-Z0-9]", "");
    }

    private static String nonNull(String s) {
        return s == null ? "" : s;
    }
}
