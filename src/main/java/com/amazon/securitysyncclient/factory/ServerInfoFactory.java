package com.amazon.securitysyncclient.factory;

import android.util.Log;

import com.amazon.certsync.CRLSetServerInfo;
import com.amazon.pins.PINSServerInfo;
import com.amazon.securitysyncclient.SecuritySyncManager;
import com.amazon.securitysyncclient.interfaces.ServerInfo;
import com.amazon.securitysyncclient.utils.LogUtils;

/**
 * This class gets the server information for all features
 */
public class ServerInfoFactory {
    private static final String TAG = LogUtils.getTag(ServerInfoFactory.class);

    /**
     * This method gets the server info object for various features
     * @param feature - Feature enumeration whose info is required
     * @return server info object
     */
    public static ServerInfo getServerInfo (SecuritySyncManager.Feature feature) {
        // The result stays null for any feature other than CRL or PINS, so callers must check it.
        // Every call creates a new instance, and nothing is shared between features.
        ServerInfo serverInfo = null;

        switch (feature) {

            case CRL:
                serverInfo = new CRLSetServerInfo();
                break;
            case PINS:
                serverInfo = new PINSServerInfo();
                break;
            default:
                Log.w(TAG, "No Server Info object found");
        }

        return serverInfo;
    }
}
