/*
 * Records only each setting's default, as a string, and init reads stored values from an XML
 * properties file. A lookup checks the loaded values first and falls back to the default, so
 * settings can be added before or after init. A name that was never added and never stored gives
 * null.
 */
package com.torrofen.printhandutils.settings;

import android.content.res.Resources;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/** Settings kept in an XML properties file at the given path; a setting never set has its default. */
public class SettingsManager implements ISettingsManager {
    private final String path;
    private final Map<String, String> defaults = new LinkedHashMap<String, String>();
    private final Properties values = new Properties();

    public SettingsManager(String path, Resources resources, SettingGroup[] groups) {
        this.path = path;
    }

    @Override
    public void addSetting(String name, SettingGroup group, SettingType type, int title, int description, Object defaultValue) {
        // String.valueOf stores a null default as the text "null".
        defaults.put(name, String.valueOf(defaultValue));
    }

    @Override
    public void addSetting(String name, List<String> values, SettingGroup group, int title, int description, Object defaultValue) {
        defaults.put(name, String.valueOf(defaultValue));
    }

    @Override
    public void init() {
        File file = new File(path);
        // A missing file leaves only the defaults; a file that fails to load is logged, and the
        // defaults still answer.
        if (file.exists()) {
            try (InputStream in = new FileInputStream(file)) {
                values.loadFromXML(in);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public int getInt(String name) {
        // Throws NumberFormatException when the value is not a whole number, and also when it is
        // null.
        return Integer.parseInt(getSetting(name));
    }

    @Override
    public String getSetting(String name) {
        return values.getProperty(name, defaults.get(name));
    }
}
