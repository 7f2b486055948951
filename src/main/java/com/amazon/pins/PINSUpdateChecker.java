package com.amazon.pins;

import android.util.Log;

import com.amazon.securitysyncclient.SecuritySyncConstants;
import com.amazon.securitysyncclient.SecuritySyncManager;
import com.amazon.securitysyncclient.interfaces.Data;
import com.amazon.securitysyncclient.interfaces.UpdateChecker;
import com.amazon.securitysyncclient.utils.LogUtils;
import com.amazon.securitysyncclient.utils.SharedPrefUtil;

/**
 *
 * Methods which are allowed to be overriden since developers has to provide check which would
 * qualify for update available.
 */
public class PINSUpdateChecker implements UpdateChecker {

    private static final String TAG = LogUtils.getTag(PINSUpdateChecker.class);

    @Override
    public boolean isUpdateAvailable(Data data) {
        // PINS updates are sideload based only.
        return false;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public SecuritySyncManager.Action isSideloadNeeded(Data data) {
        SecuritySyncManager.Action action = SecuritySyncManager.Action.NONE;

        String sideloadFileName = data.getDeviceInfo().getSideLoadFileName();
        int sideloadFileVersion = 0;
        try {
            // Example: "12.pins" gives 12; a name with no dot is used whole. A base name that is
            // not an integer leaves the version at 0.
            int dot = sideloadFileName.lastIndexOf(".");
            sideloadFileVersion = Integer.parseInt(
                    dot < 0 ? sideloadFileName : sideloadFileName.substring(0, dot));
        } catch (NumberFormatException ex) {
            Log.e(TAG, "SideloadFileVersion: Number format exception");
        }

        // The key is the feature followed by the suffix, so each feature keeps its own last
        // sideloaded version.
        int lastSuccessfullSideloadVersion = SharedPrefUtil.getInt(data.getContext(), data.getFeature()
                + SecuritySyncConstants.LAST_SUCCESSFULL_SIDELOAD_VERSION, 0);
        // A file older than the last success matches neither branch and leaves NONE.
        if (sideloadFileVersion == lastSuccessfullSideloadVersion) {
            action = SecuritySyncManager.Action.NONE;
        } else if (sideloadFileVersion > lastSuccessfullSideloadVersion) {
            // Later tasks build their file paths and check the sequence against this version.
            data.getServerInfo().setLatestVersionInServer(sideloadFileVersion);
            action = SecuritySyncManager.Action.SIDELOAD;
        }

        return action;
    }

}
