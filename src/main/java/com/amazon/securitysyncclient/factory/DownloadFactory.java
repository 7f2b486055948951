/*
 * Picks the Download object a feature uses to fetch security files. Only CRL gets one, a
 * SecurityFilesDownload.
 */
package com.amazon.securitysyncclient.factory;

import android.util.Log;

import com.amazon.commontask.SecurityFilesDownload;
import com.amazon.securitysyncclient.SecuritySyncManager;
import com.amazon.securitysyncclient.interfaces.Download;
import com.amazon.securitysyncclient.utils.LogUtils;

/**
 * This class gets the download object required by the feature to download security files
 */
public class DownloadFactory {
    private static final String TAG = LogUtils.getTag(DownloadFactory.class);

    public static Download getDownload (SecuritySyncManager.Feature feature) {
        Download download = null;

        switch (feature) {

            case CRL:
                download = new SecurityFilesDownload();
                break;
            // PINS, like any feature other than CRL, falls here, so it gets null and only a
            // warning is logged.
            default:
                Log.w(TAG, "No Download object found");
        }

        return download;
    }
}
