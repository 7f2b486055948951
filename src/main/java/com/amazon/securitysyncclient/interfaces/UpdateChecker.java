package com.amazon.securitysyncclient.interfaces;

import com.amazon.securitysyncclient.SecuritySyncManager;

/** This interface needs to be implemented by concrete UpdateChecker class
 *  It defines all the behavior a UpdateChecker  object should support
 */
public interface UpdateChecker {
    /**
     * This method checks if there is any update available for the feature
     * @param data - Data object of the feature
     * @return boolean saying whether there is an update available
     */
    boolean isUpdateAvailable(Data data);

    /**
     * This method checks thres is an update available for the feature and indicates the
     * action that should be taken to sideload
     * @param data - Data object of the feature
     * @return action to be taken to sideload
     */
    SecuritySyncManager.Action isSideloadNeeded(Data data);
}
