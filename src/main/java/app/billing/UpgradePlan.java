package app.billing;

import kotlin.jvm.internal.Intrinsics;

import java.util.List;

/**
 * Pairs a store with its variants. The list is kept as passed, not copied.
 */
public final class UpgradePlan {
    private final Store path;
    private final List variants;

    public UpgradePlan(Store path, List variants) {
        Intrinsics.checkNotNullParameter(path, "path");
        Intrinsics.checkNotNullParameter(variants, "variants");
        this.path = path;
        this.variants = variants;
    }

    public final Store getPath() {
        return this.path;
    }

    public final List getVariants() {
        return this.variants;
    }
}
