/*
 * Builds the SecuritySyncTask flow for a feature. It hands a feature-specific raw resource to
 * SyncTaskUtils.createTaskFlow, which turns it into the task.
 */
package com.amazon.securitysyncclient.factory;

import android.content.Context;
import android.util.Log;

import com.amazon.commontask.SecuritySyncTask;
import com.amazon.securitysyncclient.R;
import com.amazon.securitysyncclient.SecuritySyncManager;
import com.amazon.securitysyncclient.utils.LogUtils;
import com.amazon.securitysyncclient.utils.SyncTaskUtils;

/**
 * This class gets the sync tasks required by different features to perform secure updates
 */
public class SyncTaskFactory {
    private static final String TAG = LogUtils.getTag(SyncTaskFactory.class);

    /**
     * The feature must not be null, because the switch throws NullPointerException on null. Any
     * other unmatched feature returns null after a warning.
     */
    public static SecuritySyncTask getSyncTask (Context context, SecuritySyncManager.Feature feature) {
        SecuritySyncTask syncTask = null;

        switch (feature) {
            case CRL:
                // CRL and PINS differ only in the flow resource passed, crlsetflow here and
                // pinsflow below.
                syncTask = SyncTaskUtils.createTaskFlow(context, R.raw.crlsetflow);
                break;
            case PINS:
                syncTask = SyncTaskUtils.createTaskFlow(context, R.raw.pinsflow);
                break;
            default:
                Log.w(TAG, "No sync task factory found");
        }

        return syncTask;
    }

}
