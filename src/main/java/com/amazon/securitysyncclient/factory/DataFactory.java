/*
 * Picks the Data object for a feature, bundling the caller's context, device info, server info and
 * feature into one object for shared preference work. CRL and PINS each get their own Data class.
 */
package com.amazon.securitysyncclient.factory;

import android.content.Context;
import android.util.Log;

import com.amazon.certsync.CRLSetData;
import com.amazon.pins.PINSData;
import com.amazon.securitysyncclient.SecuritySyncManager;
import com.amazon.securitysyncclient.interfaces.Data;
import com.amazon.securitysyncclient.interfaces.DeviceInfo;
import com.amazon.securitysyncclient.interfaces.ServerInfo;
import com.amazon.securitysyncclient.utils.LogUtils;

/**
 * This class gets the data object required by the feature to store Shared Preference- related
 * information.
 */
public class DataFactory {
    private static final String TAG = LogUtils.getTag(DataFactory.class);

    /**
     * The feature must not be null, since a switch on a null enum throws NullPointerException
     * before any case runs.
     */
    public static Data getData (Context context, DeviceInfo deviceInfo, ServerInfo serverInfo,
                                SecuritySyncManager.Feature feature) {
        Data data = null;

        switch (feature) {

            case CRL:
                data = new CRLSetData(context, deviceInfo, serverInfo, feature);
                break;
            case PINS:
                data = new PINSData(context, deviceInfo, serverInfo, feature);
                break;
            // Any feature other than CRL or PINS only logs a warning and gets null back, so
            // callers must check the result.
            default:
                Log.w(TAG, "No data object found");
        }

        return data;
    }
}
