/*
 * A single lookup that the caller supplies to give each named setting its starting value.
 */
package com.torrofen.printhandutils.settings;

/** Gives a setting's starting value (the default when it has none). */
public interface SettingsProvider {

    Object getValue(String name, Object defaultValue);
}
