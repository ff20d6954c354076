/*
 * Runs a caller-supplied factory that builds an ad-services object from a Context, and returns
 * null instead of crashing when classes it needs are missing at runtime.
 */
package app.adservices;

import android.content.Context;
import android.util.Log;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;

public final class AdServicesLoader {
    public static final AdServicesLoader INSTANCE = new AdServicesLoader();

    private AdServicesLoader() {
    }

    public final Object getAdServices(Context context, String tag, Function1 manager) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(tag, "tag");
        Intrinsics.checkNotNullParameter(manager, "manager");
        try {
            // Only a NoClassDefFoundError thrown while the factory runs is caught below, and that
            // case logs a debug hint; any other exception still propagates.
            return manager.invoke(context);
        } catch (NoClassDefFoundError e10) {
            Log.d(tag, "Unable to find adservices code, check manifest for uses-library tag, versionS=" + AdServicesInfo.INSTANCE.getVersionS());
            return null;
        }
    }
}
