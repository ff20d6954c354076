/*
 * Lists the stores or channels a purchase can come from, each tied to a label string resource
 * through getLabelResId. FINDER maps a stored constant name back to its enum value. It uses the
 * cached entries list, which keeps declaration order.
 */
package com.torrofen.printhand.purchasing;

import app.menu.ResourceIds;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import java.util.Iterator;

public enum PurchaseStore {
    GOOGLE_PLAY(ResourceIds.storeGooglePlay),
    RUSTORE(ResourceIds.storeRuStore),
    HUAWEI_APPGALLERY(ResourceIds.storeHuaweiAppGallery),
    AMAZON_APPSTORE(ResourceIds.storeAmazonAppstore),
    SAMSUNG_GALAXY_STORE(ResourceIds.storeSamsungGalaxyStore),
    PRINTHAND(ResourceIds.storePrintHand),
    PREMIUM_EDITION(ResourceIds.storePremiumEdition),
    ACTIVATION_CODE(ResourceIds.storeActivationCode),
    CUSTOM(ResourceIds.storeCustom),
    LEGACY_UPGRADE(ResourceIds.storeLegacyUpgrade);

    public static final StoreLookup FINDER = new StoreLookup(null);
    /**
     * Built once from values(), so each lookup iterates this list without copying the array again.
     */
    private static final EnumEntries<PurchaseStore> entries = EnumEntriesKt.enumEntries(values());
    private final int labelResId;

    public static final class StoreLookup {
        public StoreLookup(DefaultConstructorMarker marker) {
            this();
        }

        private StoreLookup() {}

        /**
         * Scans the entries in declaration order and matches the exact, case-sensitive constant
         * name: "RUSTORE" returns RUSTORE, while "rustore", an unknown name or null returns null.
         */
        public final PurchaseStore findByName(String name) {
            Iterator<PurchaseStore> it = PurchaseStore.getEntries().iterator();
            while (true) {
                if (!it.hasNext()) {
                    return null;
                }
                PurchaseStore element = it.next();
                if (Intrinsics.areEqual(element.name(), name)) {
                    return element;
                }
            }
        }
    }

    private PurchaseStore(int labelResId) {
        this.labelResId = labelResId;
    }

    public static EnumEntries<PurchaseStore> getEntries() {
        return entries;
    }

    public final int getLabelResId() {
        return this.labelResId;
    }
}
