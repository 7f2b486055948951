/*
 * Stand-in for the device settings service: a string setting (see SettingsCache).
 */
package com.amazon.dcp.settings;

public class SettingString {

    private final String mKey;
    private final String mDefault;

    public SettingString(String key, String defaultValue) {
        mKey = key;
        mDefault = defaultValue;
    }

    public String getValue() {
        String value = SettingsCache.getDeviceValue(mKey);
        return value == null ? mDefault : value;
    }
}
