/*
 * Deletes security files in the feature's storage folder whose numeric base name matches neither
 * the version last available on the device nor the latest server version, then hands control to
 * the next task in the chain. Files are listed through the device info's file filter. Directories
 * and names that don't parse as integers are skipped, and the chain continues even when the folder
 * can't be listed.
 */
package com.amazon.commontask;

import com.amazon.securitysyncclient.interfaces.Data;
import com.amazon.securitysyncclient.utils.LogUtils;

import java.io.File;

/**
 * The {@code CleanUpTask} accesses the directory of security files and deletes
 * obsolete files (files whose version matches neither the available version in
 * the device nor the latest version in the server).
 *
 */

public class CleanUpTask extends SecuritySyncTask {

    public final static String TAG = LogUtils.getTag(CleanUpTask.class);


    @Override
    public TaskResult execute(Data data) {
        LogUtils.logd(TAG, "Inside CleanUpTask");
        File folder = data.getDeviceInfo().getStorageLocation(data);
        // listFiles returns null when the path isn't a readable directory or an I/O error occurs;
        // nothing is deleted then, but the chain still runs.
        if (folder == null || folder.listFiles(data.getDeviceInfo().getFileFilter()) == null) {
            LogUtils.logd(TAG, "Folder is null or I/O exception failed while deleting files");
            return super.executeNextTask(data);
        }

        File[] listOfFiles = folder.listFiles(data.getDeviceInfo().getFileFilter());
        for (File file : listOfFiles) {
            if (file.isDirectory()) {
                continue;
            }

            String fileName = file.getName();
            LogUtils.logd(TAG, "Available " + data.getFeature() + " file : " + fileName);

            // Strips the extension after the last dot, e.g. "12.bin" becomes "12"; a name with no
            // dot, or whose only dot is its first character, is parsed whole.
            int lastDot = fileName.lastIndexOf('.');
            if (lastDot > 0) {
                fileName = fileName.substring(0,lastDot);
            }

            int versionInFileName;
            try {
                versionInFileName = Integer.parseInt(fileName);
            } catch (NumberFormatException e) {
                LogUtils.logd(TAG, "NumberFormatException : " + e.getMessage());
                continue;
            }

            // A file survives if it matches either version, e.g. device 11 and server 12 delete
            // 10.bin but keep 11.bin and 12.bin.
            if (data.getDeviceInfo().getLastAvailableVersionInDevice(data) != versionInFileName
                    && data.getServerInfo().getLatestVersionInServer() != versionInFileName) {
                LogUtils.logd(TAG, "Deleting old " + data.getFeature() + " file : " + file.getName());
                file.delete();
            }
        }
        return super.executeNextTask(data);
    }



}
