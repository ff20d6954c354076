/*
 * Picks a country code for the device by trying the SIM country first, then the network country,
 * then the default locale's country. The first value of exactly two characters is kept. The result
 * is trimmed and upper-cased with the root locale before it is returned.
 */
package app.diagnostics;

import androidx.core.content.ContextCompat;

import android.content.Context;
import android.telephony.TelephonyManager;

import kotlin.jvm.internal.Intrinsics;

import kotlin.jvm.internal.Ref.ObjectRef;

import java.util.Locale;

import app.diagnostics.AppLog;

import kotlin.text.StringsKt;

public abstract class CountryCodeKt {
    public static final String getCountryCode(Context context) {
        Intrinsics.checkNotNullParameter(context, "<this>");
        ObjectRef objectRef = new ObjectRef();
        try {
            // Any failure while querying telephony is logged, and the code falls through to the
            // locale's country.
            TelephonyManager telephonyManager = ContextCompat.getSystemService(context, TelephonyManager.class);
            if (telephonyManager != null) {
                String simCountryIso = telephonyManager.getSimCountryIso();
                if (!isValidCountry(simCountryIso)) {
                    simCountryIso = null;
                }
                if (simCountryIso == null) {
                    // The network value is not checked here; the length check that follows covers
                    // it, as it does a missing TelephonyManager.
                    simCountryIso = telephonyManager.getNetworkCountryIso();
                }
                objectRef.element = simCountryIso;
            }
        } catch (Exception e) {
            AppLog.logError(e);
        }
        if (!isValidCountry((String) objectRef.element)) {
            objectRef.element = Locale.getDefault().getCountry();
        }
        Object element = objectRef.element;
        Intrinsics.checkNotNull(element);
        String strTrim = StringsKt.trim((String) element).toString();
        Locale rootLocale = Locale.ROOT;
        // Upper-casing with the root locale avoids locale-specific case rules, such as the Turkish
        // dotted I, so "tr" always becomes "TR".
        String upperCase = strTrim.toUpperCase(rootLocale);
        Intrinsics.checkNotNullExpressionValue(upperCase, "toUpperCase(...)");
        objectRef.element = upperCase;
        Intrinsics.checkNotNull(upperCase);
        return upperCase;
    }

    private static final boolean isValidCountry(String str) {
        // Only null and length are checked, so a lower-case value such as "us" passes and is
        // upper-cased later.
        return str != null && str.length() == 2;
    }
}
