/*
 * Stores and reads boolean, int and long values by key in one preferences file, so every caller
 * that passes a Context of this app shares the same store. Writes go through apply, which updates
 * the in-memory values at once and saves to disk in the background. A read returns the given
 * default when the key was never written.
 */
package com.amazon.securitysyncclient.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Reads and writes the values that the app keeps in its own shared preferences.
 */
public class SharedPrefUtil {

    /**
     * The file name. Renaming it would start from an empty store and leave values written earlier
     * behind.
     */
    private static final String PREFS_NAME = "security_sync_client";

    private static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static void putBoolean(Context context, String key, boolean value) {
        getPreferences(context).edit().putBoolean(key, value).apply();
    }

    public static boolean getBoolean(Context context, String key, boolean defaultValue) {
        return getPreferences(context).getBoolean(key, defaultValue);
    }

    public static void putInt(Context context, String key, int value) {
        getPreferences(context).edit().putInt(key, value).apply();
    }

    public static int getInt(Context context, String key, int defaultValue) {
        return getPreferences(context).getInt(key, defaultValue);
    }

    public static void putLong(Context context, String key, long value) {
        getPreferences(context).edit().putLong(key, value).apply();
    }

    public static long getLong(Context context, String key, long defaultValue) {
        return getPreferences(context).getLong(key, defaultValue);
    }
}
