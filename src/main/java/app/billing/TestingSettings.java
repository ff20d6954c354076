/*
 * Stores and reads testing overrides for the country and the upgrade path in app preferences. The
 * overrides take effect only while the "testing_mode" flag is true, and the get...Override methods
 * return null otherwise, even when values are saved. The setters remove the key when given null,
 * or, for the country, an invalid value.
 */
package app.billing;

import android.content.Context;
import android.content.SharedPreferences;

import app.diagnostics.AppPreferences;

import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

import java.util.Iterator;
import java.util.Locale;

public final class TestingSettings {
    public static final TestingSettings INSTANCE = new TestingSettings();

    private TestingSettings() {
    }

    private final boolean isTestingMode(Context context) {
        // A missing flag counts as off.
        return AppPreferences.get(context).getBoolean("testing_mode", false);
    }

    public final String getCountryOverride(Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        if (isTestingMode(context)) {
            return getSavedCountry(context);
        }
        return null;
    }

    public final String getSavedCountry(Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        String savedCountry = AppPreferences.get(context).getString("testing_country", null);
        // Only two-character values are returned; anything else that is stored reads as no
        // country.
        if (savedCountry == null || savedCountry.length() != 2) {
            return null;
        }
        return savedCountry;
    }

    public final Store getTestingUpgradePath(Context context) {
        Object next;
        Intrinsics.checkNotNullParameter(context, "context");
        String savedPath = AppPreferences.get(context).getString("testing_upgrade_path", null);
        if (savedPath == null) {
            return null;
        }
        // Looks up the Store whose name equals the saved text exactly; text that matches no
        // constant yields null.
        Iterator it = Store.getEntries().iterator();
        while (true) {
            if (!it.hasNext()) {
                next = null;
                break;
            }
            next = it.next();
            if (Intrinsics.areEqual(((Store) next).name(), savedPath)) {
                break;
            }
        }
        return (Store) next;
    }

    public final Store getUpgradePathOverride(Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        if (isTestingMode(context)) {
            return getTestingUpgradePath(context);
        }
        return null;
    }

    public final void setTestingCountry(Context context, String country) {
        String normalized = null;
        Intrinsics.checkNotNullParameter(context, "context");
        if (country != null) {
            String trimmed = StringsKt.trim(country).toString();
            if (trimmed != null) {
                // Locale.ROOT keeps uppercasing independent of the device language, so " de "
                // becomes "DE", while "deu" or "" fail the length check and clear the saved
                // country.
                String upperCase = trimmed.toUpperCase(Locale.ROOT);
                Intrinsics.checkNotNullExpressionValue(upperCase, "toUpperCase(...)");
                if (upperCase != null && upperCase.length() == 2) {
                    normalized = upperCase;
                }
            }
        }
        SharedPreferences.Editor editor = AppPreferences.get(context).edit();
        if (normalized == null) {
            editor.remove("testing_country");
        } else {
            editor.putString("testing_country", normalized);
        }
        // apply updates the in-memory preferences at once and writes to disk in the background.
        editor.apply();
    }

    public final void setTestingUpgradePath(Context context, Store store) {
        Intrinsics.checkNotNullParameter(context, "context");
        SharedPreferences.Editor editor = AppPreferences.get(context).edit();
        // Passing null clears the override; otherwise the constant's name is stored for
        // getTestingUpgradePath to match.
        if (store == null) {
            editor.remove("testing_upgrade_path");
        } else {
            editor.putString("testing_upgrade_path", store.name());
        }
        editor.apply();
    }
}
