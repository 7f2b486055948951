package com.amazon.securitysyncclient.interfaces;

/** This interface needs to be implemented by concrete sideload class
 *  It defines all the behavior a Sideload object should support
 */
public interface Sideload {
    /**
     * This method is called to perform sideloading of the security file
     * @param data - Data object of the feature performing a sideload
     * @return status of the sideloading
     */
    boolean sideload(Data data);
}
