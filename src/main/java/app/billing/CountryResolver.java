/*
 * Returns the testing country override when one is active and valid, and otherwise the country
 * code reported by the diagnostics helper.
 */
package app.billing;

import android.content.Context;

import app.diagnostics.CountryCodeKt;

import kotlin.jvm.internal.Intrinsics;

public abstract class CountryResolver {
    public static final String getCountryCode(Context context) {
        Intrinsics.checkNotNullParameter(context, "<this>");
        String override = TestingSettings.INSTANCE.getCountryOverride(context);
        return override == null ? CountryCodeKt.getCountryCode(context) : override;
    }
}
