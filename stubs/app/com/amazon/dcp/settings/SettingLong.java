/*
 * Stand-in for the device settings service: a long setting (see SettingsCache). A value that is
 * not a number counts as unset.
 */
package com.amazon.dcp.settings;

public class SettingLong {

    private final String mKey;
    private final long mDefault;

    public SettingLong(String key, long defaultValue) {
        mKey = key;
        mDefault = defaultValue;
    }

    public long getValue() {
        try {
            return Long.parseLong(SettingsCache.getDeviceValue(mKey));
        } catch (NumberFormatException e) {
            return mDefault;
        }
    }
}
