/*
 * Builds log tags of the form "SecuritySyncClient::SimpleClassName" and writes debug logs only on
 * builds whose type is not "user".
 */
package com.amazon.securitysyncclient.utils;

import android.os.Build;
import android.util.Log;

public class LogUtils {
    public static final String PROJECT_NAME = "SecuritySyncClient";
    public static final String SEPARATOR = "::";
    public static final String TAG = getTag(Utils.class);
    /**
     * The comparison ignores case, so only user builds suppress logd output.
     */
    private static final boolean DBG = !"user".equalsIgnoreCase(Build.TYPE);

	public static String getTag(Class<?> clazz) {
        return PROJECT_NAME + SEPARATOR + clazz.getSimpleName();
    }
    public static void logd(String tag, String msg) {
        if (DBG) {
            Log.d(tag,msg);
        }
    }
}
