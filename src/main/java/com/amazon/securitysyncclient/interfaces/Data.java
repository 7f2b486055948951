package com.amazon.securitysyncclient.interfaces;

import android.content.Context;

import com.amazon.securitysyncclient.SecuritySyncManager;

/** This interface needs to be implemented by concrete data class
 *  It defines all the behavior a Data object should support
 */
public interface Data {

    /**
     * Gets the application context which is required to access shared preferences
     * @return context object
     */
    Context getContext ();

    /**
     * Gets the feature associated with the data object
     * @return feature Enumeration
     */
    SecuritySyncManager.Feature getFeature();

    /**
     * Gets the server information that is related to the feature
     * @return serverinfo object
     */
    ServerInfo getServerInfo ();

    /**
     * Gets the device information that is related to the feature
     * @return deviceinfo object
     */
    DeviceInfo getDeviceInfo ();
}
