/*
 * Stand-in for the device settings service: a boolean setting (see SettingsCache). "true" or "1"
 * read as true, "false" or "0" as false; anything else counts as unset.
 */
package com.amazon.dcp.settings;

public class SettingBoolean {

    private final String mKey;
    private final boolean mDefault;

    public SettingBoolean(String key, boolean defaultValue) {
        mKey = key;
        mDefault = defaultValue;
    }

    public boolean getValue() {
        String value = SettingsCache.getDeviceValue(mKey);
        if ("true".equalsIgnoreCase(value) || "1".equals(value)) {
            return true;
        }
        if ("false".equalsIgnoreCase(value) || "0".equals(value)) {
            return false;
        }
        return mDefault;
    }
}
