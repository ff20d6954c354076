package app.menu;

import Q5.Pair;
import Q5.TuplesKt;

import R5.CollectionsKt;

import com.torrofen.printhand.App;

import f6.Function1;

import g6.Intrinsics;

import java.util.List;

import y1.DriverInfo;
import y1.DriverQuery;
import y1.DriverType;

public final class PrinterLookup {
    public static final PrinterLookup INSTANCE = new PrinterLookup();
    // Last selected driver with its query, handed out once by takePending.
    private static Pair pendingResult;

    private PrinterLookup() {
    }

    /**
     * Only the first result counts, and an empty list yields null. A GENERIC driver is used only
     * when generic drivers are enabled and manual selection is off. Every call replaces
     * pendingResult, even with null.
     */
    private static final void onPrintersLoaded(App app, Function1 then, DriverQuery driverQuery, List list) {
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

    /**
     * Clears the pending result on every call, even when it does not match. A match needs both
     * name and model to be equal, where two nulls count as equal.
     */
    public static final DriverInfo takePending(DriverQuery query) {
        Pair pending = pendingResult;
        if (pending == null) {
            return null;
        }
        pendingResult = null;
        if (Intrinsics.areEqual(((DriverQuery) pending.getFirst()).name, query.name) && Intrinsics.areEqual(((DriverQuery) pending.getFirst()).model, query.model)) {
            return (DriverInfo) pending.getSecond();
        }
        return null;
    }

    public final void requestPrinters(App app, String printerType, DriverQuery query, Function1 then) {
        app.getDocumentEngine().lookupDrivers(printerType, query, list -> onPrintersLoaded(app, then, query, list));
    }
}
