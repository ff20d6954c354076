package com.torrofen.printhand.ui;

/**
 * The cloud settings page. This build does not offer it (config.FeatureConfig): each cloud picker signs out from its own menu.
 */
public class FragmentSettingsDetailsCloud extends FragmentSettingsDetails {
}
