package com.amazon.securitysyncclient.factory;

import android.util.Log;

import com.amazon.commontask.SecurityFilesSideload;
import com.amazon.securitysyncclient.SecuritySyncManager;
import com.amazon.securitysyncclient.interfaces.Sideload;
import com.amazon.securitysyncclient.utils.LogUtils;

/**
 * This class gets the sideload object required by the feature to sideload security files
 */
public class SideloadFactory {
    private static final String TAG = LogUtils.getTag(SideloadFactory.class);

    /**
     * This method gets the sideload object required by the feature
     * @param feature - Feature enumeration whose sideload object is required
     * @return sideload object for the feature
     */
    public static Sideload getSideload (SecuritySyncManager.Feature feature) {
        Sideload sideload = null;

        switch (feature) {
            case CRL:
            // CRL and PINS share one sideload class, but each call gets a fresh instance. The only
            // feature-specific input it receives is the Data passed to sideload(). Other features
            // get null.
            case PINS:
                sideload = new SecurityFilesSideload();
                break;
            default:
                Log.w(TAG, "No Server Info object found");
        }

        return sideload;
    }
}
