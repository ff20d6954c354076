/*
 * Pairs a store with the product variants offered through it, and both must be non-null.
 */
package app.billing;

import kotlin.jvm.internal.Intrinsics;

import java.util.List;

public final class UpgradePlan {
    private final Store path;
    private final List<ProductInfo> variants;

    public UpgradePlan(Store path, List<ProductInfo> variants) {
        Intrinsics.checkNotNullParameter(path, "path");
        Intrinsics.checkNotNullParameter(variants, "variants");
        this.path = path;
        this.variants = variants;
    }

    public final Store getPath() {
        return this.path;
    }

    public final List<ProductInfo> getVariants() {
        return this.variants;
    }
}
