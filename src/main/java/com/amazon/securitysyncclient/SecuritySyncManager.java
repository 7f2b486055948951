/*
 * Decides for one security feature (CRL or PINS) whether to sideload a file, download it or skip
 * it, then runs that feature's sync task and records metrics. Both public entry points first wipe
 * the app's external files directory. They then ask a feature-specific UpdateChecker what to do
 * and hand the file work to a Sideload or Download from the factories. Only after that step
 * succeeds does startSyncTask run the SecuritySyncTask. A failed task has its files deleted by
 * cleanUpFiles, while a successful one stores the recalculated on-device version and records
 * finish and timing metrics.
 */
package com.amazon.securitysyncclient;

import android.content.Context;
import android.os.SystemClock;
import android.util.Log;

import com.amazon.commontask.SecuritySyncTask;
import com.amazon.securitysyncclient.factory.DataFactory;
import com.amazon.securitysyncclient.factory.DeviceInfoFactory;
import com.amazon.securitysyncclient.factory.DownloadFactory;
import com.amazon.securitysyncclient.factory.ServerInfoFactory;
import com.amazon.securitysyncclient.factory.SideloadFactory;
import com.amazon.securitysyncclient.factory.SyncTaskFactory;
import com.amazon.securitysyncclient.factory.UpdateCheckerFactory;
import com.amazon.securitysyncclient.interfaces.Data;
import com.amazon.securitysyncclient.interfaces.DeviceInfo;
import com.amazon.securitysyncclient.interfaces.Download;
import com.amazon.securitysyncclient.interfaces.Sideload;
import com.amazon.securitysyncclient.interfaces.UpdateChecker;
import com.amazon.securitysyncclient.metrics.MetricsManager;
import com.amazon.securitysyncclient.utils.FileUtils;
import com.amazon.securitysyncclient.utils.LogUtils;

import java.util.EnumSet;

/**
 * Main entrance for SecuritySync module to enforce
 */
public class SecuritySyncManager {

    private static final String TAG = LogUtils.getTag(SecuritySyncManager.class);

    /**
     * Outcome of UpdateChecker.isSideloadNeeded, which picks the branch taken in
     * syncSideloadedFiles.
     */
    public enum Action {
        SIDELOAD,
        UPDATE,
        NONE;
    }

    public enum Feature {
        CRL,
        PINS;

        /**
         * Holds every constant, so contains is false only for null, which is what name returns for
         * an unknown string; EnumSet.contains(null) returns false rather than throwing.
         */
        private static final EnumSet<Feature> FEATURES_SET = EnumSet.allOf(Feature.class);

        public static boolean contains(Feature f) {
            return FEATURES_SET.contains(f);
        }

        /**
         * Case-insensitive lookup that returns null instead of throwing. For example, "crl" gives
         * CRL, while "txt" or a null name gives null because the IllegalArgumentException or
         * NullPointerException is swallowed.
         */
        public static Feature name(String name) {
            Feature feature = null;
            try {
                feature = Feature.valueOf(name.toUpperCase());
            } catch (Exception e) {
            }
            return feature;
        }
    }

    /**
     * Syncs a sideloaded file. The update checker decides whether the file
     * is sideloaded, downloaded or left alone; after a sideload or download
     * the sync task for the feature is run.
     */
    public static boolean syncSideloadedFiles(Data data){
        boolean isSyncSuccess = false;
        UpdateChecker updateChecker = UpdateCheckerFactory.getUpdateChecker(data.getFeature());

        // First, remove anything left in the external files directory
        FileUtils.deleteDirectory(data.getContext().getExternalFilesDir(null));

        data.getDeviceInfo().getLastAvailableVersionInDevice(data);

        Action action = updateChecker.isSideloadNeeded(data);
        Log.i(TAG, "syncSideloadedFiles Action: " + action);
        boolean isActionSuccess = false;
        // Only SIDELOAD and UPDATE can set isActionSuccess. NONE reports success without running a
        // sync task, and a failed sideload or download leaves both flags false, so the method
        // returns false.
        switch (action) {
            case SIDELOAD: {
                Sideload sideload = SideloadFactory.getSideload(data.getFeature());
                isActionSuccess = sideload.sideload(data);
            }break;
            case UPDATE: {
                Download download = DownloadFactory.getDownload(data.getFeature());
                isActionSuccess = download.downloadUrl(data);
            }break;
            case NONE: {
                isSyncSuccess = true;
                Log.i(TAG, "No action taken");
            } break;
            default: {
                isSyncSuccess = true;
                Log.w(TAG, "No action matched");
            }
        }

        // The sync task runs only after a file was actually sideloaded or downloaded, and its
        // result replaces the overall outcome.
        if (isActionSuccess) {
            LogUtils.logd(TAG, "Start sync task");
            SecuritySyncTask task = SyncTaskFactory.getSyncTask(data.getContext(), data.getFeature());
            isSyncSuccess = SecuritySyncManager.startSyncTask(task, data);
        }
        return isSyncSuccess;
    }


    /**
     * Downloads an update for the feature when one is available and runs
     * the sync task for it.
     */
    public static boolean syncFile(Context context, Feature feature) {
        // Builds a fresh Data on each call from the feature's device and server info, so nothing
        // carries over between syncs.
        Data data = DataFactory.getData(
                context,
                DeviceInfoFactory.getDeviceInfo(feature),
                ServerInfoFactory.getServerInfo(feature),
                feature);
        UpdateChecker updateChecker = UpdateCheckerFactory.getUpdateChecker(feature);

        // First, remove anything left in the external files directory
        FileUtils.deleteDirectory(context.getExternalFilesDir(null));

        boolean isSyncSuccess = false;
        // An unavailable update is treated as success. A failed download returns false without
        // running the sync task.
        if (updateChecker.isUpdateAvailable(data)) {
            Download download = DownloadFactory.getDownload(feature);
            boolean isDownloadSucceded = download.downloadUrl(data);
            Log.i(TAG, "Service " + feature +  "is download Succeded"  + isDownloadSucceded);
            if(isDownloadSucceded) {
                SecuritySyncTask task = SyncTaskFactory.getSyncTask(context, feature);
                isSyncSuccess = SecuritySyncManager.startSyncTask(task, data);
            }
        } else {
            isSyncSuccess = true;
        }
        return isSyncSuccess;
    }

    /**
     * Run a {@link SecuritySyncTask} and record its metrics.
     */
    private static boolean startSyncTask(SecuritySyncTask task,
                                         Data data) {
        // elapsedRealtime is monotonic, so the measured time ignores wall-clock changes. It covers
        // the task plus the version store below; for example, a start of 1000 ms and an end of
        // 1450 ms records 450.
        long startTime = SystemClock.elapsedRealtime();
        SecuritySyncTask.TaskResult result = task.execute(data);
        // Any result other than SUCCESS counts as failure. A SYNC_FAILED counter is recorded and
        // the task's files are deleted before returning false.
        if (result != SecuritySyncTask.TaskResult.SUCCESS) {
            Log.e(TAG, "Sync failed : " + result.name());
            MetricsManager.recordCounterMetric(
                    data.getContext(),
                    data.getFeature().toString(),
                    "SYNC_FAILED");
            cleanUpFiles(data);
            return false;
        }
        else {
            // Store the version now present on the device.
            DeviceInfo deviceInfo = data.getDeviceInfo();
            deviceInfo.setFrameworkVersion(
                    data, deviceInfo.recalculateVersionInDevice(data));
            LogUtils.logd(TAG, "Sync successed");
            long totalTime = SystemClock.elapsedRealtime() - startTime;

            MetricsManager.recordCounterMetric(
                    data.getContext(),
                    data.getFeature().toString(),
                    "SYNC_FINISHED");
            MetricsManager.recordTimeSpentMetric(
                    data.getContext(),
                    data.getFeature().toString(),
                    "SYNC_TOTAL_TIME",
                    totalTime);
            return true;
        }
    }

    /*
     * Deletes the files left behind by a failed sync task.
     */
    private static void cleanUpFiles(Data data) {
        // Each of the three paths is fetched twice, once for the null check and once for the
        // delete. A null path is skipped, so the remaining paths are still deleted.
        DeviceInfo deviceInfo = data.getDeviceInfo();
        if (deviceInfo.getAmazonFilePath(data) != null)
            FileUtils.deleteFile(deviceInfo.getAmazonFilePath(data));
        if (deviceInfo.getFinalFilePath(data) != null)
            FileUtils.deleteFile(deviceInfo.getFinalFilePath(data));
        if (deviceInfo.getInflatedFilePath(data) != null)
            FileUtils.deleteFile(deviceInfo.getInflatedFilePath(data));
    }
}
