/*
 * Immutable value recording whether a purchase is active, whether it is a trial, and the purchase
 * store it came from.
 */
package app.billing;

import com.torrofen.printhand.purchasing.PurchaseStore;

public final class PurchaseStatus {
    private final boolean active;
    private final PurchaseStore provider;
    private final boolean trial;

    public PurchaseStatus(boolean active, boolean trial, PurchaseStore provider) {
        this.active = active;
        this.trial = trial;
        this.provider = provider;
    }

    public final PurchaseStore getProvider() {
        return this.provider;
    }

    public final boolean isActive() {
        return this.active;
    }

    public final boolean isTrial() {
        return this.trial;
    }
}
