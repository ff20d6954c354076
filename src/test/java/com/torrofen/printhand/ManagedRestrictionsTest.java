package com.torrofen.printhand;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.RestrictionsManager;
import android.os.Bundle;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Job J36: managed restrictions hide sources and set the remote user; a later change is followed, and a removed key returns to its default. */
@RunWith(RobolectricTestRunner.class)
public class ManagedRestrictionsTest {

    @Test
    public void managedRestrictions_followedBySettings() {
        Application app = RuntimeEnvironment.getApplication();
        // The manifest declares restrictions through this meta-data key.
        Bundle metaData = new Bundle();
        metaData.putInt("android.content.APP_RESTRICTIONS", 1);
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData = metaData;

        RestrictionsManager manager = (RestrictionsManager) app.getSystemService(Context.RESTRICTIONS_SERVICE);
        Bundle managed = new Bundle();
        managed.putBoolean("source_gmail", false);
        managed.putBoolean("scan", false);
        managed.putString("printhand_remote_username", "office");
        shadowOf(manager).setApplicationRestrictions(managed);

        PrintHandSettings settings = new PrintHandSettings(app);

        assertFalse(settings.isGmailSourceEnabled());
        assertFalse(settings.isScanEnabled());
        assertTrue(settings.isFilesSourceEnabled());
        assertEquals("office", settings.getRemoteUsername());

        shadowOf(manager).setApplicationRestrictions(new Bundle());
        app.sendBroadcast(new Intent("android.intent.action.APPLICATION_RESTRICTIONS_CHANGED"));
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(settings.isGmailSourceEnabled());
        assertTrue(settings.isScanEnabled());
        assertNull(settings.getRemoteUsername());
    }
}
