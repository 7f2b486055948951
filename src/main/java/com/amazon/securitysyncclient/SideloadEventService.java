/*
 * IntentService that applies security files bundled in the app's assets, driven by an action code
 * in the launching intent. For MSG_SIDELOAD it scans the asset root, maps each file's extension to
 * a Feature, and sideloads files for enabled features through
 * SecuritySyncManager.syncSideloadedFiles. It then reports one combined result through the
 * caller's Messenger. For MSG_DISABLE_PINS it sideloads the emptypins asset when PINS is not
 * enabled and stores false for PINS, without sending a result.
 */
package com.amazon.securitysyncclient;

import android.app.IntentService;
import android.app.job.JobParameters;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

import com.amazon.securitysyncclient.factory.DataFactory;
import com.amazon.securitysyncclient.factory.DeviceInfoFactory;
import com.amazon.securitysyncclient.factory.ServerInfoFactory;
import com.amazon.securitysyncclient.interfaces.Data;
import com.amazon.securitysyncclient.metrics.MetricsManager;
import com.amazon.securitysyncclient.utils.LogUtils;
import com.amazon.securitysyncclient.utils.SharedPrefUtil;
import com.amazon.securitysyncclient.utils.Utils;

import java.io.IOException;

public class SideloadEventService extends IntentService {
    private static final String TAG = LogUtils.getTag(SideloadEventService.class);

    public static final String ACTION = "action";

    public static final int MSG_SIDELOAD = 1;
    public static final int MSG_DISABLE_PINS = 2;

    private Messenger mMessenger;

    private JobParameters mJobParameters;

    /**
     * getInt yields 0 when the extra is missing, and 0 matches no case in enforce, so such an
     * intent does nothing.
     */
    private int mAction = 0;

    public SideloadEventService() {
        super(TAG);
    }

    public static Intent newLaunchIntent(Context context) {
        return new Intent(context, SideloadEventService.class);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        LogUtils.logd(TAG, "SideloadEvent Service started");
        // The three fields are only replaced when extras exist; otherwise enforce runs with the
        // values left by the previous intent.
        if (intent.getExtras() != null) {
            mMessenger = (Messenger) intent.getExtras().get("MESSENGER");
            mJobParameters = (JobParameters) intent.getExtras().get("job_params");
            mAction = intent.getExtras().getInt(ACTION);
        }
        enforce();
    }

    private void enforce() {
        switch (mAction) {
            case MSG_SIDELOAD:
                sideloadFilesFromAsset();
                break;
            case MSG_DISABLE_PINS:
                disablePins();
                // Stored after disablePins returns, whether or not any file was found or
                // sideloaded.
                SharedPrefUtil.putBoolean(getApplicationContext(), SecuritySyncManager.Feature.PINS.toString(), false);
                break;
            default:
                break;
        }
    }

    /*
    1. Look through file names in asset
    2. if file name is in the format .emptypins then we update pins file from the format with empty pins
     */
    private static final String EMPTY_STRING = "";

    private static final String DISABLE_PINS_FILE = "emptypins";

    private void disablePins() {
        AssetManager assetManager = getApplicationContext().getAssets();
        try {
            String[] files = assetManager.list(EMPTY_STRING);
            for (String fileName : files) {
                // Takes the text after the last dot, so "3.emptypins" gives "emptypins". A name
                // without a dot yields the whole name, since lastIndexOf returns -1 and the
                // substring starts at 0.
                String type = fileName.substring(fileName.lastIndexOf(".") + 1);
                if (DISABLE_PINS_FILE.equals(type)) {
                    Data data = DataFactory.getData(
                            getApplicationContext(),
                            DeviceInfoFactory.getDeviceInfo(SecuritySyncManager.Feature.PINS),
                            ServerInfoFactory.getServerInfo(SecuritySyncManager.Feature.PINS),
                            SecuritySyncManager.Feature.PINS);
                    data.getDeviceInfo().setSideLoadFileName(fileName);
                    // The file is sideloaded only when isFeatureEnabled is false; otherwise it is
                    // just logged.
                    if (!data.getDeviceInfo().isFeatureEnabled()) {
                        sideloadFile(data);
                    } else {
                        Log.i(TAG, SecuritySyncManager.Feature.PINS + " enabled");
                    }
                }
            }
        } catch (IOException e) {
        }
    }


    private boolean sideloadFile(Data data) {
        // A failed sync records SIDELOAD_FAILED and writes no version, so the stored last-sideload
        // version keeps the value from the previous success.
        boolean isSyncSuccess = SecuritySyncManager.syncSideloadedFiles(data);
        if (!isSyncSuccess){
            MetricsManager.recordCounterMetric(
                    getApplicationContext(),
                    data.getFeature().toString(),
                    "SIDELOAD_FAILED");
        } else {
            String fileName = data.getDeviceInfo().getSideLoadFileName();
            // The part before the last dot is the version, so "12.crl" stores 12 under
            // "CRL_last_successfull_sideload_version". A name with no dot is used whole. A
            // non-numeric part is only logged: the method still returns true, but SIDELOAD_SUCESS
            // is not recorded.
            int dot = fileName.lastIndexOf(".");
            String versionInFileName = dot < 0 ? fileName : fileName.substring(0, dot);
            try {
                int sideloadVersion = Integer.parseInt(versionInFileName);
                SharedPrefUtil.putInt(
                        getApplicationContext(), data.getFeature() + "_last_successfull_sideload_version", sideloadVersion);

                MetricsManager.recordCounterMetric(
                        getApplicationContext(),
                        data.getFeature().toString(),
                        "SIDELOAD_SUCESS");

            } catch (NumberFormatException e) {
                Log.e(TAG, "Sideload file NumberFormatException.");
            }
        }
        return isSyncSuccess;
    }

    /**
     * Starts as true, so an asset folder with no matching files reports success. Any failed
     * sideload, or an IOException while listing, turns the whole batch false.
     */
    private void sideloadFilesFromAsset() {
        boolean isSideloadSuccessful = true;
        AssetManager assetManager = getApplicationContext().getAssets();
        try {
            String[] files = assetManager.list(EMPTY_STRING);
            for (String fileName : files) {
                String type = fileName.substring(fileName.lastIndexOf(".") + 1);
                // An unknown extension gives null from Feature.name and fails contains. For
                // example, "12.crl" is handled as CRL while "readme.txt" is skipped.
                SecuritySyncManager.Feature feature = SecuritySyncManager.Feature.name(type);
                if (SecuritySyncManager.Feature.contains(feature)) {
                    Log.i(TAG, "Sideload file type " + type + "found.");
                    Data data = DataFactory.getData(
                            getApplicationContext(),
                            DeviceInfoFactory.getDeviceInfo(feature),
                            ServerInfoFactory.getServerInfo(feature),
                            feature);

                    data.getDeviceInfo().setSideLoadFileName(fileName);
                    if (data.getDeviceInfo().isFeatureEnabled()) {
                        boolean isSyncSuccess = sideloadFile(data);
                        if(!isSyncSuccess) {
                            isSideloadSuccessful = false;
                        }
                        // Written after every attempt on an enabled feature, whether the sideload
                        // succeeded or not.
                        SharedPrefUtil.putBoolean(getApplicationContext(), feature.toString(), true);
                    } else {
                        Log.i(TAG, feature + " not enabled");
                    }
                }
            }
        } catch (IOException e) {
            isSideloadSuccessful = false;
        } finally {
            // Placed in finally so the caller still gets a result when listing the assets throws.
            sendResult(isSideloadSuccessful);
        }
    }

    private void sendResult(boolean isSideloadSuccessful) {
        Log.i(TAG, "Sideload Result" + isSideloadSuccessful);
        // 0 on success, 1 on failure
        int result = isSideloadSuccessful ? SecuritySyncConstants.TASK_SUCCEEDED
                : SecuritySyncConstants.TASK_FAILED;
        if (mMessenger != null) {
            Message m = Message.obtain();
            m.what = SecuritySyncConstants.MSG_PUBLISH_RESULT;
            m.arg1 = result;
            m.obj = mJobParameters;
            try {
                mMessenger.send(m);
            } catch (RemoteException e) {
                Log.e(TAG, "Error in sending message via Messenger");
            }
        }
        // Only a fully successful batch updates the stored application version and clears
        // is_sideload_alarm_set; on failure the flag keeps its current value.
        if(isSideloadSuccessful) {
            Utils.updateApplicationVersion(getApplicationContext());
            SharedPrefUtil.putBoolean(getApplicationContext(), "is_sideload_alarm_set", false);
        }
    }
}
