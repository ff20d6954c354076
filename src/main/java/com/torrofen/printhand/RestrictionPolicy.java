/*
 * Holds the managed-configuration restrictions as plain fields: one boolean per content source and
 * per printer type, a scan flag, and three strings for the activation code and remote login. Every
 * flag starts true and every string starts null, so with no restrictions set everything is
 * allowed. When the manifest declares restriction metadata, the constructor hands this object to a
 * RestrictionsReceiver. The receiver overwrites all fields at once and again on each
 * restrictions-changed broadcast, and PrintHandSettings reads them through the getters.
 */
package com.torrofen.printhand;

import android.content.Context;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Bundle;

import kotlin.jvm.internal.Intrinsics;

import app.diagnostics.AppLog;

public final class RestrictionPolicy {
    /**
     * Null until the receiver runs, and it stays null when no metadata is declared or the key is
     * absent. PrintHandSettings then falls back to defaults for the two login strings.
     */
    private String activationCode;
    private String remoteUsername;
    private String remotePassword;
    /**
     * A default of true keeps a feature on unless a restriction sets it false.
     */
    private boolean sourceFiles = true;
    private boolean sourceImages = true;
    private boolean sourceWeb = true;
    private boolean sourceDrive = true;
    private boolean sourceMessages = true;
    private boolean sourceGmail = true;
    private boolean sourceMail = true;
    private boolean sourceContacts = true;
    private boolean sourceCalendar = true;
    private boolean sourceCallLog = true;
    private boolean sourceFacebook = true;
    private boolean sourceBox = true;
    private boolean sourceDropbox = true;
    private boolean sourceOnedrive = true;
    private boolean sourceClipboard = true;
    private boolean printersNetwork = true;
    private boolean printersWifiDirect = true;
    private boolean printersBluetooth = true;
    private boolean printersUsb = true;
    private boolean printersWindowsShared = true;
    private boolean printersPrinthandRemote = true;
    private boolean printersPrintToFile = true;
    private boolean scan = true;

    /**
     * Served as PrintHandSettings' product id; null unless activation_code is set.
     */
    public final String getActivationCode() {
        return this.activationCode;
    }

    public final boolean isSourceWeb() {
        return this.sourceWeb;
    }

    /**
     * Written by RestrictionsReceiver, which calls every setter on each update, so any value
     * missing from the bundle returns to its default.
     */
    public final void setActivationCode(String str) {
        this.activationCode = str;
    }

    public final void setPrintersBluetooth(boolean z) {
        this.printersBluetooth = z;
    }

    public final void setRemotePassword(String str) {
        this.remotePassword = str;
    }

    public final void setRemoteUsername(String str) {
        this.remoteUsername = str;
    }

    public final void setPrintersNetwork(boolean z) {
        this.printersNetwork = z;
    }

    public final void setPrintersPrinthandRemote(boolean z) {
        this.printersPrinthandRemote = z;
    }

    public final void setPrintersPrintToFile(boolean z) {
        this.printersPrintToFile = z;
    }

    public final void setPrintersUsb(boolean z) {
        this.printersUsb = z;
    }

    public final void setPrintersWifiDirect(boolean z) {
        this.printersWifiDirect = z;
    }

    public final void setPrintersWindowsShared(boolean z) {
        this.printersWindowsShared = z;
    }

    public final void setScan(boolean z) {
        this.scan = z;
    }

    public final void setSourceBox(boolean z) {
        this.sourceBox = z;
    }

    public final void setSourceCalendar(boolean z) {
        this.sourceCalendar = z;
    }

    public final void setSourceCallLog(boolean z) {
        this.sourceCallLog = z;
    }

    public final void setSourceClipboard(boolean z) {
        this.sourceClipboard = z;
    }

    public final void setSourceContacts(boolean z) {
        this.sourceContacts = z;
    }

    public final void setSourceDropbox(boolean z) {
        this.sourceDropbox = z;
    }

    public final void setSourceFacebook(boolean z) {
        this.sourceFacebook = z;
    }

    public final void setSourceFiles(boolean z) {
        this.sourceFiles = z;
    }

    public final void setSourceGmail(boolean z) {
        this.sourceGmail = z;
    }

    public final void setSourceDrive(boolean z) {
        this.sourceDrive = z;
    }

    public final void setSourceImages(boolean z) {
        this.sourceImages = z;
    }

    public final void setSourceMail(boolean z) {
        this.sourceMail = z;
    }

    public final void setSourceMessages(boolean z) {
        this.sourceMessages = z;
    }

    public final void setSourceOnedrive(boolean z) {
        this.sourceOnedrive = z;
    }

    public final void setSourceWeb(boolean z) {
        this.sourceWeb = z;
    }

    RestrictionPolicy(PrintHandSettings printHandSettings) {
        // Without restriction metadata no receiver is created, so the defaults stay for this
        // object's lifetime.
        if (hasRestrictionsMetadata(PrintHandSettings.getApplication(printHandSettings))) {
            // Load the current restrictions once, then follow later changes.
            RestrictionsReceiver restrictionsReceiver = new RestrictionsReceiver(this);
            // Called directly with a null intent, which onReceive ignores, to load the values
            // before any getter is read. Registering alone would leave the defaults in place until
            // the first change broadcast.
            restrictionsReceiver.onReceive(PrintHandSettings.getApplication(printHandSettings), null);
            // Registered on the Application context, so broadcasts keep updating this same policy
            // object.
            PrintHandSettings.getApplication(printHandSettings).registerReceiver(restrictionsReceiver, new IntentFilter("android.intent.action.APPLICATION_RESTRICTIONS_CHANGED"));
        }
    }

    public final boolean hasRestrictionsMetadata(Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        try {
            // The APP_RESTRICTIONS meta-data entry names the app's restrictions XML; only its
            // presence is checked, not its value.
            Bundle metaData = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData;
            return metaData != null && metaData.containsKey("android.content.APP_RESTRICTIONS");
        } catch (PackageManager.NameNotFoundException e) {
            AppLog.logException(e);
            return false;
        }
    }

    /**
     * PrintHandSettings pairs this with its Bluetooth adapter probe; the flag alone does not
     * enable Bluetooth printing.
     */
    public final boolean isPrintersBluetooth() {
        return this.printersBluetooth;
    }

    public final boolean isPrintersNetwork() {
        return this.printersNetwork;
    }

    public final boolean isPrintersPrinthandRemote() {
        return this.printersPrinthandRemote;
    }

    public final boolean isPrintersPrintToFile() {
        return this.printersPrintToFile;
    }

    public final boolean isPrintersUsb() {
        return this.printersUsb;
    }

    public final boolean isPrintersWifiDirect() {
        return this.printersWifiDirect;
    }

    public final boolean isPrintersWindowsShared() {
        return this.printersWindowsShared;
    }

    public final boolean isScan() {
        return this.scan;
    }

    public final boolean isSourceBox() {
        return this.sourceBox;
    }

    public final boolean isSourceCalendar() {
        return this.sourceCalendar;
    }

    public final boolean isSourceCallLog() {
        return this.sourceCallLog;
    }

    public final boolean isSourceClipboard() {
        return this.sourceClipboard;
    }

    public final boolean isSourceContacts() {
        return this.sourceContacts;
    }

    public final boolean isSourceDropbox() {
        return this.sourceDropbox;
    }

    public final boolean isSourceFacebook() {
        return this.sourceFacebook;
    }

    public final boolean isSourceFiles() {
        return this.sourceFiles;
    }

    public final boolean isSourceGmail() {
        return this.sourceGmail;
    }

    public final boolean isSourceDrive() {
        return this.sourceDrive;
    }

    public final boolean isSourceImages() {
        return this.sourceImages;
    }

    public final boolean isSourceMail() {
        return this.sourceMail;
    }

    public final boolean isSourceMessages() {
        return this.sourceMessages;
    }

    public final boolean isSourceOnedrive() {
        return this.sourceOnedrive;
    }

    /**
     * Raw stored value, possibly null or empty; PrintHandSettings.getRemotePassword applies the
     * default.
     */
    public final String getStoredRemotePassword() {
        return this.remotePassword;
    }

    public final String getStoredRemoteUsername() {
        return this.remoteUsername;
    }
}
