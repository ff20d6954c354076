/*
 * Asks the app's document engine for drivers matching a query and reports one choice to a
 * callback, also keeping that choice for a single later takePending call with the same title and
 * model. The pending pair is a static field shared by all callers, so a newer result replaces an
 * older one.
 */
package app.menu;

import kotlin.Pair;
import kotlin.TuplesKt;

import kotlin.collections.CollectionsKt;

import com.torrofen.printhand.App;

import kotlin.jvm.functions.Function1;

import kotlin.jvm.internal.Intrinsics;

import java.util.List;

import app.driver.DriverInfo;
import app.driver.DriverQuery;
import app.driver.DriverType;

public final class PrinterLookup {
    public static final PrinterLookup INSTANCE = new PrinterLookup();
    // Last selected driver with its query, handed out once by takePending.
    private static Pair pendingResult;

    private PrinterLookup() {
    }

    /**
     * Only the first list entry counts: a non-GENERIC driver is taken, a GENERIC one only when
     * settings allow generic drivers and selection is not manual; otherwise the callback gets
     * null.
     */
    private static final void onPrintersLoaded(App app, Function1<? super DriverInfo, kotlin.Unit> then, DriverQuery driverQuery, List list) {
        DriverInfo driverInfo;
        Pair pair = (Pair) CollectionsKt.firstOrNull(list);
        if (pair == null) {
            driverInfo = null;
        } else if (pair.getSecond() != DriverType.GENERIC) {
            driverInfo = (DriverInfo) pair.getFirst();
        } else if (app.getAppSettings().useGenericDrivers() && !app.getAppSettings().isManualDriverSelection()) {
            driverInfo = (DriverInfo) pair.getFirst();
        } else {
            driverInfo = null;
        }
        pendingResult = driverInfo != null ? TuplesKt.to(driverQuery, driverInfo) : null;
        then.invoke(driverInfo);
    }

    public static final DriverInfo takePending(DriverQuery query) {
        Pair pending = pendingResult;
        if (pending == null) {
            return null;
        }
        // Cleared before the comparison, so a mismatched query still consumes the pending result.
        pendingResult = null;
        if (Intrinsics.areEqual(((DriverQuery) pending.getFirst()).title, query.title) && Intrinsics.areEqual(((DriverQuery) pending.getFirst()).model, query.model)) {
            return (DriverInfo) pending.getSecond();
        }
        return null;
    }

    public final void requestPrinters(App app, String printerType, DriverQuery query, Function1<? super DriverInfo, kotlin.Unit> then) {
        app.getDocumentEngine().requestDrivers(printerType, query, list -> onPrintersLoaded(app, then, query, list));
    }
}
