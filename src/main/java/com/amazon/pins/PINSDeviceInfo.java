/*
 * Describes the device side of the PINS sync: where PINS files live (the app's internal files
 * directory), which version is installed, and the names and paths built for a new version. The
 * installed version comes from file names of the form <number>.pins and is cached in a field. The
 * path builders read the latest version from the Data's server info, so that version must be set
 * before they are called. The framework version is kept in the global settings table, and the
 * feature switch in a boolean setting that defaults to on.
 */
package com.amazon.pins;

import android.provider.Settings;

import com.amazon.dcp.settings.SettingBoolean;
import com.amazon.securitysyncclient.interfaces.Data;
import com.amazon.securitysyncclient.interfaces.DeviceInfo;
import com.amazon.securitysyncclient.utils.FileUtils;
import com.amazon.securitysyncclient.utils.LogUtils;

import java.io.File;
import java.io.FileFilter;

/**
 *
 * Will be reusing the file name itself to get the device file information and so ideally will not
 * have the concept of the file version anywhere in this file.
 */
public class PINSDeviceInfo implements DeviceInfo {

    private static final String TAG = LogUtils.getTag(PINSDeviceInfo.class);

    /**
     * Returned by getFrameworkVersion when the global setting has never been written.
     */
    private static final int DEFAULT_FRAMEWORK_VERSION = 0;

    /**
     * Setting key read here by isFeatureEnabled and by the application at startup to detect the
     * update being switched off.
     */
    public static final String IS_CERT_PINNING_UPDATE_ENABLED = "is_cert_pinning_update_enabled";

    /**
     * Alarm time to be set. When this is -1, we will not set the alarm at all.
     */
    private static final int ALARM_TIME = -1;

    /**
     * Cached highest version found on disk; zero means not yet computed or no valid file, and
     * either case makes the getter rescan.
     */
    private int mLastAvailableVersionInDevice;

    private String mSideloadFileName;

    /**
     * This can be used to get the list of PINS file names in our storage location.
     */
    public FileFilter mFileFilter = new FileFilter() {

        @Override
        public boolean accept(final File file) {
            // Matches by suffix only, so directories ending in .pins also pass; that is why the
            // scan skips directories separately.
            return file.getName().endsWith(PINSConstants.PINS_EXTENSION);
        }
    };

    public PINSDeviceInfo() {
        mLastAvailableVersionInDevice = 0;
        mSideloadFileName = null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getLastAvailableVersionInDevice(final Data data) {
        // Zero doubles as "not computed", so a device with no valid PINS file rescans the folder
        // on every call.
        if (mLastAvailableVersionInDevice == 0) {
            mLastAvailableVersionInDevice = recalculateVersionInDevice(data);
        }

        return mLastAvailableVersionInDevice;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getFrameworkVersion(final Data data) {
        return Settings.Global.getInt(data.getContext()
                .getContentResolver(),
                PINSConstants.PINS_FRAMEWORK_VERSION, DEFAULT_FRAMEWORK_VERSION);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setFrameworkVersion(final Data data, final int version) {
        Settings.Global.putInt(data.getContext()
                .getContentResolver(),
                PINSConstants.PINS_FRAMEWORK_VERSION, version);
    }

    @Override
    public int recalculateVersionInDevice(Data data) {
        // Reset first so a higher version from an earlier scan cannot outlive its file.
        mLastAvailableVersionInDevice = 0;

        final File folder = getStorageLocation(data);
        int version = 0;

        // listFiles returns null when the path is not a directory or an I/O error occurs; the
        // result is then 0, since the field was just reset.
        if ((folder == null) || (folder.listFiles(mFileFilter) == null)) {
            LogUtils.logd(TAG, "Folder is null or I/O exception");
            version = mLastAvailableVersionInDevice;
        } else {
            for (final File fileEntry : folder.listFiles(mFileFilter)) {
                if (!fileEntry.isDirectory()) {
                    String fileName = fileEntry.getName();
                    LogUtils.logd(TAG, "Available PINS File : " + fileName);

                    // Example: "12.pins" becomes "12". A name whose only dot is at index 0, such
                    // as ".pins", is kept whole, fails to parse and is deleted.
                    int index = fileName.lastIndexOf(".");
                    if (index > 0) {
                        fileName = fileName.substring(0, index);
                    }
                    try {
                        int currentFileVersion = Integer.parseInt(fileName);
                        if (mLastAvailableVersionInDevice < currentFileVersion) {
                            mLastAvailableVersionInDevice = currentFileVersion;
                        }
                    } catch (NumberFormatException ex) {
                        LogUtils.logd(TAG, "Unknown/unwanted file : " + fileEntry.getName());
                        FileUtils.deleteFile(fileEntry.getAbsolutePath());
                    }
                }
            }

            version = mLastAvailableVersionInDevice;
        }
        return version;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public File getStorageLocation(Data data) {
        return data.getContext().getFilesDir();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getAmazonFilePath(Data data) {
        StringBuilder fileName = new StringBuilder();
        // Gives <files dir>/amznpins_<server version>.pins; for version 12 that is
        // .../amznpins_12.pins. getFinalFilePath builds .../12.pins, the only one of the two forms
        // the version scan can parse.
        fileName.append(getStorageLocation(data))
            .append("/")
            .append(PINSConstants.AMAZON_PINS_FILEPATH_PREFIX)
            .append(Integer.toString(data.getServerInfo().getLatestVersionInServer()))
            .append(PINSConstants.PINS_EXTENSION);

        return fileName.toString();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getFinalFilePath(Data data) {
        StringBuilder fileName = new StringBuilder();
        fileName.append(getStorageLocation(data))
            .append("/")
            .append(Integer.toString(data.getServerInfo().getLatestVersionInServer()))
            .append(PINSConstants.PINS_EXTENSION);

        return fileName.toString();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getInflatedFilePath(Data data) {
        return null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getSdcardFileName(Data data) {
        // Same prefix and version as the prefixed path but with no folder or extension, e.g.
        // amznpins_12.
        return PINSConstants.AMAZON_PINS_FILEPATH_PREFIX + data.getServerInfo()
                .getLatestVersionInServer();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getSideLoadFileName() {
        return mSideloadFileName;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setSideLoadFileName(String sideloadFileName) {
        this.mSideloadFileName = sideloadFileName;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public FileFilter getFileFilter() {
        return mFileFilter;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public long getAlarmWakeUpTime() {
        return ALARM_TIME;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getFrameworkIntent() {
        return PINSConstants.PINS_INTENT_ACTION;
    }

    @Override
    public boolean isFeatureEnabled() {
        // Read fresh on each call with a default of true, so an unset setting leaves updates on.
        SettingBoolean setting = new SettingBoolean(IS_CERT_PINNING_UPDATE_ENABLED, true);
        return setting.getValue();
    }
}
