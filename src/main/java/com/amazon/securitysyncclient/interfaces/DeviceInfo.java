package com.amazon.securitysyncclient.interfaces;

import java.io.File;
import java.io.FileFilter;

/** This interface needs to be implemented by concrete device info class
 *  It defines all the behavior a device info object should support
 */
public interface  DeviceInfo {

    /*  This field specifies the name of the file used for side loading security files.
     */
    String getSdcardFileName(Data data);

    /**
     * This field specifies the location, where the file will be stored after decompression.
     */
    String getAmazonFilePath(Data data);

    /**
     * This field specifies the final path of the file
     */
    String getFinalFilePath(Data data);

    /**
     * Gets the file path of the inflated security file
     * @param data - Data object of the security sync feature
     * @return inflated  file path
     */
    String getInflatedFilePath(Data data);

    /**
     * Unlike most members here, this pair takes no Data argument. The sideload file name therefore
     * cannot be tied to a particular Data object and belongs to the device info instance used.
     */
    void setSideLoadFileName(String s);

    String getSideLoadFileName();

    /**
     *  This field is used to get the location at which security file would be stored.
     * @return file object containing location of the security file
     */
    File getStorageLocation(Data data);

    /**
     * Takes no Data argument, unlike getStorageLocation. One filter therefore applies to whatever
     * directory that method returns for any Data object.
     */
    FileFilter getFileFilter();

    /**
     *
     * @return Intent associated with the Framework
     */
    String getFrameworkIntent();

    /**
     * returns the framework version associated with the feature
     * @return version int
     */
    int getFrameworkVersion(Data data);

    /**
     * This method sets the version associated with the framework to the one passed in
     * @param ver - Framework version
     */
    void setFrameworkVersion(Data data, int ver);

    /**
     * This method returns the latest version of the security file in the device
     * @return latest version
     */
    int getLastAvailableVersionInDevice (Data data);

    /**
     * This method recalculates the version based on the framework version
     * @param data - Data object of the feature
     * @return recalculated version number
     */
    int recalculateVersionInDevice (Data data);

    /**
     * This method checks if the feature is enabled or disabled
     * @return boolean saying whether it is enabled or not
     */
    boolean isFeatureEnabled ();

    /**
     * This method returns the time in millis when the security sync task gets active to perform
     * a sync
     * @return time to set alarm
     */
    long getAlarmWakeUpTime();
}
