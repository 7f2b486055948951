/*
 * Stand-in for the device settings service, for runs and tests on this machine. A value set for
 * a key on this device (in Settings.Global, e.g. "adb shell settings put global alarm_time 60000",
 * or Settings.Global.putString in a test) wins; otherwise the caller's default is used. There is
 * no remote sync, so waitForInitialSync returns at once.
 */
package com.amazon.dcp.settings;

import android.content.Context;
import android.provider.Settings;

public final class SettingsCache {

    private static volatile Context sContext;

    private SettingsCache() {
    }

    public static void setContext(Context context) {
        sContext = context;
    }

    public static void waitForInitialSync() {
    }

    /**
     * The value set on this device for the key, or null when none is set or no context is known.
     */
    static String getDeviceValue(String key) {
        Context context = sContext;
        return context == null ? null : Settings.Global.getString(context.getContentResolver(), key);
    }
}
