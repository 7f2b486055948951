/*
 * Stand-in for the device settings service: an integer setting (see SettingsCache). A value that
 * is not a number counts as unset.
 */
package com.amazon.dcp.settings;

public class SettingInteger {

    private final String mKey;
    private final int mDefault;

    public SettingInteger(String key, int defaultValue) {
        mKey = key;
        mDefault = defaultValue;
    }

    public int getValue() {
        try {
            return Integer.parseInt(SettingsCache.getDeviceValue(mKey));
        } catch (NumberFormatException e) {
            return mDefault;
        }
    }
}
