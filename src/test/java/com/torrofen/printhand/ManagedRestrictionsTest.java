/*
 * Checks that the app's settings follow the restrictions bundle set by device management.
 * setRestrictions() stores a bundle in the shadow RestrictionsManager, broadcasts
 * ACTION_APPLICATION_RESTRICTIONS_CHANGED and runs the main looper. The app's receiver has
 * therefore handled the change before anything is read. The test applies one bundle, reads
 * PrintHandSettings and the add-printer screen, then applies an empty bundle and expects every
 * value back at its default.
 */
package com.torrofen.printhand;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.RestrictionsManager;
import android.os.Bundle;
import android.os.Looper;
import android.view.ViewGroup;

import app.menu.viewIds;

import com.torrofen.printhand.ui.ActivityPrinter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The manifest declares the managed restrictions, so the app's settings follow them. A
 * restrictions bundle hides a source, a printer type on the add-printer screen and scanning, and
 * sets the remote user; a later change is followed, and a removed key returns to its default.
 */
@RunWith(RobolectricTestRunner.class)
public class ManagedRestrictionsTest {

    @Test
    public void managedRestrictions_hideASourceAndAPrinterTypeUntilRemoved() {
        App app = (App) RuntimeEnvironment.getApplication();
        PrintHandSettings settings = app.getAppSettings();
        RestrictionsManager manager = (RestrictionsManager) app.getSystemService(Context.RESTRICTIONS_SERVICE);
        Bundle managed = new Bundle();
        // The boolean keys set to false turn off the gmail source, the Windows shared printer type
        // and scanning; the string key sets the remote user.
        managed.putBoolean("source_gmail", false);
        managed.putBoolean("printers_windows_shared", false);
        managed.putBoolean("scan", false);
        managed.putString("printhand_remote_username", "office");
        setRestrictions(manager, managed);

        assertFalse(settings.isGmailSourceEnabled());
        assertFalse(settings.isScanEnabled());
        // The files source is not in the bundle, so it keeps its default and stays enabled.
        assertTrue(settings.isFilesSourceEnabled());
        assertEquals("office", settings.getRemoteUsername());
        // The screen is built after the change. The smbButton container is expected to be empty
        // while wifiButton keeps its single child.
        ActivityPrinter screen = Robolectric.buildActivity(ActivityPrinter.class).setup().get();
        assertEquals(0, ((ViewGroup) screen.findViewById(viewIds.smbButton)).getChildCount());
        assertEquals(1, ((ViewGroup) screen.findViewById(viewIds.wifiButton)).getChildCount());

        // An empty bundle removes every key, not just one.
        setRestrictions(manager, new Bundle());

        assertTrue(settings.isGmailSourceEnabled());
        assertTrue(settings.isScanEnabled());
        // With the key gone, the remote username is null again.
        assertNull(settings.getRemoteUsername());
        screen = Robolectric.buildActivity(ActivityPrinter.class).setup().get();
        assertEquals(1, ((ViewGroup) screen.findViewById(viewIds.smbButton)).getChildCount());
    }

    /** The device's management changes the restrictions and announces it, as Android does. */
    private static void setRestrictions(RestrictionsManager manager, Bundle restrictions) {
        shadowOf(manager).setApplicationRestrictions(restrictions);
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_APPLICATION_RESTRICTIONS_CHANGED));
        // The broadcast is queued on the main looper; idle() delivers it now, so the settings are
        // current when this returns.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
