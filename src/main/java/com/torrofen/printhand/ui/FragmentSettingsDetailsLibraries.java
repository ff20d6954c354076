package com.torrofen.printhand.ui;

/**
 * The libraries settings page. This build does not offer it (config.FeatureConfig): driver packs are installed from the drivers screen.
 */
public class FragmentSettingsDetailsLibraries extends FragmentSettingsDetails {
}
