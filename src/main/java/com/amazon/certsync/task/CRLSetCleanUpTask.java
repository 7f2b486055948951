package com.amazon.certsync.task;

import android.util.Log;

import com.amazon.certsync.CRLSetConfig;
import com.amazon.certsync.Utils;

import java.io.File;

/**
 * Task used for cleaningup existing versions of downloaded CRLSet file, keeping only the versions
 * currently available in the device and on the server. Also sets the system alarm to wake up the
 * service later to check for new version.
 */
public class CRLSetCleanUpTask extends CertSyncTask {

    public static final String TAG = Utils.getTag(CRLSetCleanUpTask.class);

    /**
     * Executes the task
     */
    @Override
    public TaskResult execute(CRLSetConfig data) {
        Log.d(TAG, "Inside CRLSetCleanUpTask");
        File folder = new File(data.getStorageLocation());
        File[] deleteFiles = folder.listFiles(data.fileFilter);
        // listFiles gives null when the folder is missing or cannot be read; nothing is deleted then.
        if (deleteFiles == null) {
            deleteFiles = new File[0];
        }
        // Keeps only files whose base name equals the device or server version. For example, with
        // device 5 and server 6, files named 4, 5 and 6 (any extension) lose 4 and keep 5 and 6.
        for (final File fileEntry : deleteFiles) {
            if (!fileEntry.isDirectory()) {
                String name = fileEntry.getName();
                Log.d(TAG, "Available CRL File : " + name);
                int pos = name.lastIndexOf(".");
                // pos > 0 keeps a leading-dot name such as ".5" whole, so it fails to parse and is
                // kept.
                if (pos > 0) {
                    name = name.substring(0, pos);
                }
                int version;
                try {
                    version = Integer.parseInt(name);
                } catch (NumberFormatException nfe) {
                    Log.d(TAG, "NumberFormatException : " + nfe.getMessage());
                    // Names that are not plain integers are never deleted.
                    continue;
                }
                if (data.getLastAvailableVersionInDevice() != version &&
                        data.getLastAvailableVersionInServer() != version) {

                    Log.d(TAG, "Deleting old crl file : " + fileEntry.getName());
                    fileEntry.delete();
                }
            }
        }
        // Schedules the next check before handing on to the next task.
        Utils.setAlarm(data.getContext());
        return super.executeNextTask(data);
    }

}
