/*
 * Copies the app's current managed restrictions from RestrictionsManager into its
 * RestrictionPolicy. The policy's constructor calls it directly, and it is also registered for the
 * restrictions-changed broadcast. On each run it rewrites every policy field from a fresh bundle.
 */
package com.torrofen.printhand;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.RestrictionsManager;
import android.os.BaseBundle;
import android.os.Bundle;

import kotlin.jvm.internal.Intrinsics;
import androidx.core.content.ContextCompat;

public final class RestrictionsReceiver extends BroadcastReceiver {
    /**
     * The policy written on every receive; set once at construction.
     */
    final RestrictionPolicy policy;

    RestrictionsReceiver(RestrictionPolicy policy) {
        super();
        this.policy = policy;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Only the context is used and the intent is ignored, which is why the policy can call
        // this with null.
        Intrinsics.checkNotNullParameter(context, "context");

        RestrictionsManager manager = (RestrictionsManager) ContextCompat.getSystemService(context, RestrictionsManager.class);
        BaseBundle bundleExtra = manager != null ? manager.getApplicationRestrictions() : null;
        // With no RestrictionsManager or no restrictions bundle, an empty Bundle is used. Every
        // flag then reads its default true and the three strings become null, which clears any
        // earlier restrictions.
        if (bundleExtra == null) {
            bundleExtra = new Bundle();
        }

        // These keys must match the restrictions declared for the app, and a key absent from the
        // bundle takes the default given here. For example, a bundle holding only source_web=false
        // turns off just the web source and leaves every other flag true.
        policy.setActivationCode(bundleExtra.getString("activation_code", null));
        policy.setSourceImages(bundleExtra.getBoolean("source_images", true));
        policy.setSourceFiles(bundleExtra.getBoolean("source_files", true));
        policy.setSourceWeb(bundleExtra.getBoolean("source_web", true));
        policy.setSourceDrive(bundleExtra.getBoolean("source_drive", true));
        policy.setSourceMessages(bundleExtra.getBoolean("source_messages", true));
        policy.setSourceGmail(bundleExtra.getBoolean("source_gmail", true));
        policy.setSourceMail(bundleExtra.getBoolean("source_mail", true));
        policy.setSourceContacts(bundleExtra.getBoolean("source_contacts", true));
        policy.setSourceCalendar(bundleExtra.getBoolean("source_calendar", true));
        // This key is "source_callLog", with a capital L, unlike the other snake_case keys.
        policy.setSourceCallLog(bundleExtra.getBoolean("source_callLog", true));
        policy.setSourceFacebook(bundleExtra.getBoolean("source_facebook", true));
        policy.setSourceBox(bundleExtra.getBoolean("source_box", true));
        policy.setSourceDropbox(bundleExtra.getBoolean("source_dropbox", true));
        policy.setSourceOnedrive(bundleExtra.getBoolean("source_onedrive", true));
        policy.setSourceClipboard(bundleExtra.getBoolean("source_clipboard", true));
        policy.setPrintersNetwork(bundleExtra.getBoolean("printers_network", true));
        policy.setPrintersBluetooth(bundleExtra.getBoolean("printers_bluetooth", true));
        policy.setPrintersWifiDirect(bundleExtra.getBoolean("printers_wifi_direct", true));
        policy.setPrintersUsb(bundleExtra.getBoolean("printers_usb", true));
        policy.setPrintersWindowsShared(bundleExtra.getBoolean("printers_windows_shared", true));
        policy.setPrintersPrinthandRemote(bundleExtra.getBoolean("printers_printhand_remote", true));
        policy.setRemoteUsername(bundleExtra.getString("printhand_remote_username", null));
        policy.setRemotePassword(bundleExtra.getString("printhand_remote_password", null));
        policy.setPrintersPrintToFile(bundleExtra.getBoolean("printers_print_to_file", true));
        policy.setScan(bundleExtra.getBoolean("scan", true));
    }
}
