/*
 * Decides for each settings page whether it is shown. It combines static checks on SettingsManager
 * with the source switches of the PrintHandSettings given to the constructor. Each cloud category
 * needs the cloud setting to be available and at least one of its sources to be enabled. The other
 * pages depend on SettingsManager alone, except the protocol settings, which depend on the
 * settings object alone.
 */
package config;

import com.torrofen.printhand.PrintHandSettings;
import com.torrofen.printhand.services.SettingsManager;

/**
 * Which settings pages and categories this build offers: the campaign's choice
 * (services.SettingsManager) and, for the cloud accounts, the sources the app has enabled
 * (storage: Dropbox, Box, OneDrive; docs: Google Drive; photos: Facebook; mail: Gmail; print: the
 * cloud printing account of the remote printers).
 */
public class FeatureConfig {
    private final PrintHandSettings settings;

    public FeatureConfig(PrintHandSettings settings) {
        this.settings = settings;
    }

    public boolean isMenuCustomizationEnabled() {
        return SettingsManager.isMenuCustomizeSettingAvailable();
    }

    public boolean isLibrariesEnabled() {
        return SettingsManager.isLibrariesSettingAvailable();
    }

    /**
     * Storage counts as enabled when any one of its three sources is on. With all three off it is
     * hidden, even when the cloud setting is available.
     */
    public boolean isCloudStorageEnabled() {
        return SettingsManager.isCloudSettingAvailable()
                && (settings.isDropboxSourceEnabled() || settings.isBoxSourceEnabled() || settings.isOneDriveSourceEnabled());
    }

    public boolean isCloudDocsEnabled() {
        return SettingsManager.isCloudSettingAvailable() && settings.isDriveSourceEnabled();
    }

    public boolean isCloudPhotosEnabled() {
        return SettingsManager.isCloudSettingAvailable() && settings.isFacebookSourceEnabled();
    }

    public boolean isCloudMailEnabled() {
        return SettingsManager.isCloudSettingAvailable() && settings.isGmailSourceEnabled();
    }

    public boolean isCloudPrintEnabled() {
        return SettingsManager.isCloudSettingAvailable() && settings.isPrintHandRemotePrintersEnabled();
    }

    public boolean isDialogsSettingsEnabled() {
        return SettingsManager.isDialogsSettingAvailable();
    }

    /**
     * The general page follows the printer setting's availability.
     */
    public boolean isGeneralSettingsEnabled() {
        return SettingsManager.isPrinterSettingAvailable();
    }

    /**
     * SettingsManager is not consulted here; only the network printers switch decides this page.
     */
    public boolean isProtocolSettingsEnabled() {
        return settings.isNetworkPrintersEnabled();
    }
}
