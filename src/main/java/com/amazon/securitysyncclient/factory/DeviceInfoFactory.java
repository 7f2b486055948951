package com.amazon.securitysyncclient.factory;

import android.util.Log;

import com.amazon.certsync.CRLSetDeviceInfo;
import com.amazon.pins.PINSDeviceInfo;
import com.amazon.securitysyncclient.SecuritySyncManager;
import com.amazon.securitysyncclient.interfaces.DeviceInfo;
import com.amazon.securitysyncclient.utils.LogUtils;

/**
 * This class gets the device information for all features
 */
public class DeviceInfoFactory {
    private static final String TAG = LogUtils.getTag(DeviceInfoFactory.class);

    /**
     * This method gets the device info object for various features
     * @param feature - Feature enumeration whose info is required
     * @return device info object
     */
    public static DeviceInfo getDeviceInfo (SecuritySyncManager.Feature feature) {
        // The result stays null for any feature other than CRL or PINS, so callers must check it.
        // Every call creates a new instance, and nothing is cached here.
        DeviceInfo deviceInfo = null;

        switch (feature) {

            case CRL:
                deviceInfo = new CRLSetDeviceInfo();
                break;
            case PINS:
                deviceInfo = new PINSDeviceInfo();
                break;
            default:
                Log.w(TAG, "No Device Info object found");
        }

        return deviceInfo;
    }
}
