/*
 * Settings are registered with a group, a type, title and description ids and a default, and are
 * then read by name after init. A setting is either free-form or chosen from a list of values.
 */
package com.torrofen.printhandutils.settings;

import java.util.List;

/** Named settings in groups, each with a type, a title, a description and a default value. */
public interface ISettingsManager {

    interface SettingGroup {
        String getTitle();

        String getName();
    }

    enum SettingType {
        INTEGER, STRING
    }

    void addSetting(String name, SettingGroup group, SettingType type, int title, int description, Object defaultValue);

    /** A setting chosen from a list of values. */
    void addSetting(String name, List<String> values, SettingGroup group, int title, int description, Object defaultValue);

    /** Reads the stored values. */
    void init();

    int getInt(String name);

    String getSetting(String name);
}
