package config;

import com.torrofen.printhand.PrintHandSettings;
import com.torrofen.printhand.services.SettingsManager;

/**
 * Which settings pages and categories this build offers: the campaign's choice
 * (services.SettingsManager) and the sources it has. The libraries, cloud and dialogs pages are not
 * in this generation of the app: driver packs are installed from the drivers screen, each cloud
 * picker signs out from its own menu and each dialog keeps its own "don't ask again".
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
        return false;
    }

    public boolean isCloudStorageEnabled() {
        return false;
    }

    public boolean isCloudDocsEnabled() {
        return false;
    }

    public boolean isCloudPhotosEnabled() {
        return false;
    }

    public boolean isCloudMailEnabled() {
        return false;
    }

    public boolean isCloudPrintEnabled() {
        return false;
    }

    public boolean isDialogsSettingsEnabled() {
        return false;
    }

    public boolean isGeneralSettingsEnabled() {
        return SettingsManager.isPrinterSettingAvailable();
    }

    public boolean isProtocolSettingsEnabled() {
        return settings.isNetworkPrintersEnabled();
    }
}
