package com.amazon.securitysyncclient.interfaces;

/** This interface needs to be implemented by concrete download class
 *  It defines all the behavior a Download object should support
 */
public interface Download {

    /**
     * This method makes a call to download the actual security file including the signautre as a gzip
     * @param data - Data object containing information for the security sync feature
     * @return status of the download
     */
    boolean downloadUrl(Data data);
}
