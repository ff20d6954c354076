package com.torrofen.printhand.ui;

/**
 * The dialogs settings page. This build does not offer it (config.FeatureConfig): each dialog keeps its own "don't ask again".
 */
public class FragmentSettingsDetailsDialogs extends FragmentSettingsDetails {
}
