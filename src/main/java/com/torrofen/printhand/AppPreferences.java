/*
 * Wraps one SharedPreferences store with typed getters and setters for app-wide options: the PDF
 * renderer, keep-screen-on, the print-result notice, the Wi-Fi-with-Ethernet prompt and a testing
 * mode. Building an instance also moves three older boolean keys into their current settings. The
 * renderer value is kept within a fixed list of four names, which both its getter and its setter
 * check.
 */
package com.torrofen.printhand;

import android.app.Application;
import android.content.SharedPreferences;

import kotlin.jvm.internal.Intrinsics;
import kotlin.collections.ArraysKt;

import static app.diagnostics.AppPreferences.get;

public final class AppPreferences {
    private final SharedPreferences preferences;


    public AppPreferences(Application app) {
        Intrinsics.checkNotNullParameter(app, "app");

        this.preferences = get(app);
        // An old key is moved only when it holds true. It is removed first and then mapped to the
        // new setting, so later constructions find nothing to move. An old key stored as false
        // stays in place and changes nothing.
        if (this.preferences.getBoolean("app_use_pdfium", false)) {
            SharedPreferences.Editor edit = this.preferences.edit();
            edit.remove("app_use_pdfium");
            edit.apply();
            // The old flag maps to "Pdfium", which is in PDF_RENDERER_OPTIONS, so setPdfRenderer
            // stores it.
            setPdfRenderer("Pdfium");
        }
        if (this.preferences.getBoolean("dontshowprintsuccess", false)) {
            SharedPreferences.Editor edit2 = this.preferences.edit();
            edit2.remove("dontshowprintsuccess");
            edit2.apply();
            // The old keys hold "don't show" flags, so a stored true becomes false in the positive
            // show setting.
            setShowPrintResult(false);
        }
        if (this.preferences.getBoolean("dont_show_ethernet_check_dialog", false)) {
            SharedPreferences.Editor edit3 = this.preferences.edit();
            edit3.remove("dont_show_ethernet_check_dialog");
            edit3.apply();
            setShowEnableWifiWithEthernet(false);
        }
    }

    public final String getPdfRenderer() {
        // An empty default or any name outside PDF_RENDERER_OPTIONS falls back to "Automatic". For
        // example, a stored "Foo", a stored "pdfium" (matching is exact) or no value at all each
        // return "Automatic", while "System" comes back as is.
        String string = this.preferences.getString("app_pdf_renderer", "");
        if (!ArraysKt.contains(PDF_RENDERER_OPTIONS, string)) {
            string = null;
        }
        return string == null ? "Automatic" : string;
    }

    public final boolean isKeepScreenOn() {
        return this.preferences.getBoolean("keep_sreen_on", true);
    }

    public final boolean isShowEnableWifiWithEthernet() {
        return this.preferences.getBoolean("show_enable_wifi_with_ethernet", true);
    }

    public final boolean isShowPrintResult() {
        return this.preferences.getBoolean("show_print_result", true);
    }

    public final boolean isTestingMode() {
        return this.preferences.getBoolean("testing_mode", false);
    }

    public final void setKeepScreenOn(boolean keepScreenOn) {
        SharedPreferences.Editor edit = this.preferences.edit();
        edit.putBoolean("keep_sreen_on", keepScreenOn);
        edit.apply();
    }

    public final void setPdfRenderer(String renderer) {
        Intrinsics.checkNotNullParameter(renderer, "value");
        // Names outside the list are dropped without error and the stored value stays as it was;
        // null throws from the check above.
        if (ArraysKt.contains(PDF_RENDERER_OPTIONS, renderer)) {
            SharedPreferences.Editor edit = this.preferences.edit();
            edit.putString("app_pdf_renderer", renderer);
            edit.apply();
        }
    }

    public final void setShowEnableWifiWithEthernet(boolean show) {
        SharedPreferences.Editor edit = this.preferences.edit();
        edit.putBoolean("show_enable_wifi_with_ethernet", show);
        edit.apply();
    }

    public final void setShowPrintResult(boolean showPrintResult) {
        SharedPreferences.Editor editor = this.preferences.edit();
        editor.putBoolean("show_print_result", showPrintResult);
        editor.apply();
    }

    public final void setTestingMode(boolean testingMode) {
        SharedPreferences.Editor editor = this.preferences.edit();
        editor.putBoolean("testing_mode", testingMode);
        editor.apply();
    }

    /**
     * Returns the shared array itself, so a caller that writes into it changes what the getter and
     * setter accept.
     */
    public static final String[] getPdfRendererOptions() {
        return PDF_RENDERER_OPTIONS;
    }

    public static final class Companion {
        private Companion() {
        }

        public final String[] getPdfRendererOptions() {
            return AppPreferences.getPdfRendererOptions();
        }
    }

    private static final String[] PDF_RENDERER_OPTIONS = new String[]{"Automatic", "System", "Pdfium", "Default"};

    public static final Companion companion = new Companion();
}
