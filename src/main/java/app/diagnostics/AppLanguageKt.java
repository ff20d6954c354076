/*
 * Returns the app's language as an upper-case code taken from the first locale of the resource
 * configuration, and falls back to the JVM default locale when that lookup fails.
 */
package app.diagnostics;

import android.content.Context;

import androidx.core.os.ConfigurationCompat;

import app.diagnostics.AppLog;

import java.util.Locale;

import kotlin.jvm.internal.Intrinsics;

public abstract class AppLanguageKt {
    public static final String appLanguageCode(Context context) {
        Intrinsics.checkNotNullParameter(context, "<this>");
        try {
            Locale locale = ConfigurationCompat.getLocales(context.getResources().getConfiguration()).get(0);
            Intrinsics.checkNotNull(locale);
            String language = locale.getLanguage();
            Intrinsics.checkNotNullExpressionValue(language, "getLanguage(...)");
            // Locale.ROOT keeps the upper-casing independent of the device locale, so "en" always
            // becomes "EN".
            String upperCase = language.toUpperCase(Locale.ROOT);
            Intrinsics.checkNotNullExpressionValue(upperCase, "toUpperCase(...)");
            return upperCase;
        } catch (Exception e) {
            // Any exception is logged and answered from the default locale instead, including the
            // null-check failure when the locale list has no first entry.
            AppLog.logException(e);
            String language = Locale.getDefault().getLanguage();
            Intrinsics.checkNotNullExpressionValue(language, "getLanguage(...)");
            String upperCase = language.toUpperCase(Locale.ROOT);
            Intrinsics.checkNotNullExpressionValue(upperCase, "toUpperCase(...)");
            return upperCase;
        }
    }
}
