/*
 * Seeds the default shared preferences with two legacy boolean flags, then checks that a new
 * AppPreferences reads them as the current renderer and print-result settings and removes the
 * legacy renderer key. It also checks that an unlisted renderer name leaves the stored choice
 * unchanged, while a listed one persists for later instances.
 */
package com.torrofen.printhand;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Application;
import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Settings move legacy flags to the current keys, and the PDF renderer accepts only known choices. */
@RunWith(RobolectricTestRunner.class)
public class AppPreferencesTest {

    @Test
    public void settings_migrateLegacyFlagsAndCheckRenderer() {
        Application app = RuntimeEnvironment.getApplication();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        // commit writes synchronously, so the legacy flags are stored before the constructor reads
        // them.
        prefs.edit().putBoolean("app_use_pdfium", true).putBoolean("dontshowprintsuccess", true).commit();

        AppPreferences preferences = new AppPreferences(app);

        assertEquals("Pdfium", preferences.getPdfRenderer());
        // A true dontshowprintsuccess flag comes back inverted, as false.
        assertFalse(preferences.isShowPrintResult());
        assertFalse(prefs.contains("app_use_pdfium"));

        preferences.setPdfRenderer("Unknown");
        assertEquals("Pdfium", preferences.getPdfRenderer());
        preferences.setPdfRenderer("System");
        assertEquals("System", new AppPreferences(app).getPdfRenderer());
    }
}
