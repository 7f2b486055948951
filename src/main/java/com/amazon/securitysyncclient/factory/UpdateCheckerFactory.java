package com.amazon.securitysyncclient.factory;

import android.util.Log;

import com.amazon.certsync.CRLSetUpdateChecker;
import com.amazon.pins.PINSUpdateChecker;
import com.amazon.securitysyncclient.SecuritySyncManager;
import com.amazon.securitysyncclient.interfaces.UpdateChecker;
import com.amazon.securitysyncclient.utils.LogUtils;

/**
 * This class gets the update checker object required by the feature to check if an update
 * is available
 */
public class UpdateCheckerFactory {
    private static final String TAG = LogUtils.getTag(UpdateCheckerFactory.class);

    /**
     * This method gets the update checker required by the feature
     * @param feature - Feature enumeration whose update checker object is required
     * @return updatechecker object for the feature
     */
    public static UpdateChecker getUpdateChecker (SecuritySyncManager.Feature feature) {
        // The result stays null for any feature other than CRL or PINS. Every call creates a new
        // checker, so nothing a checker holds carries over between calls.
        UpdateChecker updateChecker = null;

        switch (feature) {
            case CRL:
                updateChecker = new CRLSetUpdateChecker();
                break;
            case PINS:
                updateChecker = new PINSUpdateChecker();
                break;
            default:
                Log.w(TAG, "No update checker object found");
        }
        return updateChecker;
    }
}
