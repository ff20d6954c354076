/*
 * Holds what all drivers share, fixed in the constructor, and routes the two public entry points
 * to abstract hooks: registerOptions calls defineOptions and writeJob calls renderJob. The options
 * must be registered before a job is written, because the shown drivers' renderJob reads the
 * chosen values back from the DriverContext registry.
 */
package app.driver.impl;

import app.driver.config.DriverConfig;
import app.printing.ErrorCallback;

import options.OptionRegistry;

import android.content.Context;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Base of the drivers: a driver registers the options it offers, and writes a job through the
 * output sink it is given. The features are the words of the driver id ("2inch", "only203", ...).
 * stripes says the pages come in bands rather than whole; softwareCopies says each copy is
 * rendered and sent rather than asked of the printer.
 */
public abstract class BasePrintDriver {
    protected final DriverConfig config;
    protected final String id;
    protected final String description;
    protected final boolean softwareCopies;
    protected final boolean stripes;
    protected final Set<String> features;

    protected BasePrintDriver(DriverConfig config, String id, String description, boolean softwareCopies, boolean stripes) {
        this.config = config;
        this.id = id;
        this.description = description;
        this.softwareCopies = softwareCopies;
        this.stripes = stripes;
        // Splitting on runs of bars, commas, semicolons or whitespace turns "internal|||cloud"
        // into the two features internal and cloud; the set drops duplicates and cannot be
        // changed.
        this.features = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(id.split("[|,;\\s]+"))));
    }

    public String getId() {
        return id;
    }

    public String getDescription() {
        return description;
    }

    public boolean needsSoftwareCopies() {
        return softwareCopies;
    }

    public boolean usesStripes() {
        return stripes;
    }

    /** Registers the driver's options, each with its default selected. */
    public void registerOptions(Context ctx, OptionRegistry opts) {
        defineOptions(ctx, opts);
    }

    /** Writes one job with the options chosen in the context. */
    public void writeJob(Context ctx, ErrorCallback cb, DriverContext dc, OutputSink output) {
        renderJob(ctx, cb, dc, output);
    }

    protected abstract void defineOptions(Context ctx, OptionRegistry opts);

    /**
     * The shown implementations hand their work to the sink's writeTo instead of returning data.
     */
    protected abstract void renderJob(Context ctx, ErrorCallback cb, DriverContext dc, OutputSink output);
}
