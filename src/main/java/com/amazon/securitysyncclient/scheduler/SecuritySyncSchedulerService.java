/*
 * Runs the jobs that JobScheduler starts for this app on one background HandlerThread, which
 * routes each job by its ID to a service started with an Intent. onStartJob posts a message whose
 * what is the job ID and whose obj is the JobParameters. The handler then starts the matching
 * service and passes it a Messenger to the same handler along with the parameters. The job stays
 * open until a MSG_PUBLISH_RESULT reply arrives, which calls jobFinished and, for the CRL job,
 * re-registers the periodic job if its wake-up time has changed.
 */
package com.amazon.securitysyncclient.scheduler;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.os.Messenger;
import android.util.Log;

import com.amazon.securitysyncclient.SecuritySyncConstants;
import com.amazon.securitysyncclient.SecuritySyncManager;
import com.amazon.securitysyncclient.SecuritySyncService;
import com.amazon.securitysyncclient.SideloadEventService;
import com.amazon.securitysyncclient.factory.DeviceInfoFactory;
import com.amazon.securitysyncclient.interfaces.DeviceInfo;
import com.amazon.securitysyncclient.utils.JobSchedulerUtil;
import com.amazon.securitysyncclient.utils.LogUtils;
import com.amazon.securitysyncclient.utils.SharedPrefUtil;

/**
 * Main security sync scheduler class. Runs the jobs scheduled with JobScheduler.
 */
public class SecuritySyncSchedulerService extends JobService {
    private static final String TAG = LogUtils.getTag(SecuritySyncSchedulerService.class);

    /**
     * Bound to mHandlerThread's looper; stays null until initializeHandler runs for the first job.
     */
    private Handler mHandler;
    private HandlerThread mHandlerThread = null;


    /**
     * Return the ComponentName for this JobScheduler service.
     */
    public static ComponentName getComponentName(Context context) {
        return new ComponentName(context, SecuritySyncSchedulerService.class);
    }

    /**
     * Adds the messenger and the job parameters to the intent.
     * @param intent intent object which needs some extra parameters to be added.
     * @param msg msg object.
     * @return intent intrnt object
     */
    private Intent addSyncParmetrs(Intent intent, final Message msg) {
        // A reply sent through this Messenger runs handleMessage on the worker thread.
        Messenger messenger = new Messenger(mHandler);
        intent.putExtra("MESSENGER", messenger);
        intent.putExtra("job_params", (JobParameters) msg.obj);
        return intent;
    }

    @Override
    public synchronized boolean onStartJob(final JobParameters params) {
        //initialize thread and handler.
        initializeHandler();
        Log.i(TAG, "SecuritySyncScheduler started jobID:" + params.getJobId());

        //Set message params.
        Message msg = Message.obtain();
        // A job is handled only if its ID equals one of the message constants in handleMessage;
        // other IDs just log a warning.
        msg.what = params.getJobId();
        msg.obj = params;
        //Send msg to handler thread to start the task.
        mHandler.sendMessage(msg);
        // Returning true tells JobScheduler the work continues after this returns, so the job is
        // held until jobFinished runs for MSG_PUBLISH_RESULT.
        return true;
    }

    /**
     * Called from onStartJob so that services are started on a separate thread.
     */
    private synchronized void initializeHandler() {
        // One worker thread serves every job of this service; onDestroy quits it.
        if (mHandlerThread != null) {
            return;
        }
        mHandlerThread = new HandlerThread(TAG);
        mHandlerThread.start();

        mHandler = new Handler(mHandlerThread.getLooper()) {
            @Override
            public void handleMessage(final Message msg) {
                Context context = getApplicationContext();
                switch (msg.what) {
                    case SecuritySyncConstants.MSG_PUBLISH_RESULT:
                        // The reply must carry the JobParameters in obj, or this cast and getJobId
                        // fail.
                        JobParameters jobParams = (JobParameters) msg.obj;
                        //0 == success , 1 == failure.
                        boolean status = true;
                        // Any arg1 other than TASK_SUCCEEDED counts as failure; status is only
                        // logged.
                        if (msg.arg1 != SecuritySyncConstants.TASK_SUCCEEDED) {
                            status = false;
                        }
                        int jobID = jobParams.getJobId();
                        Log.i(TAG, "Publish result for " + jobID + " Status: " + status);
                        updatePeriodicJobIfNeeded(jobID);
                        // Passing false requests no retry, whatever the status.
                        jobFinished(jobParams, false);
                        break;
                    case SecuritySyncConstants.MSG_SIDELOAD: {
                        LogUtils.logd(TAG, "Start sideload task.");
                        Intent intent = addSyncParmetrs(SideloadEventService.newLaunchIntent(context), msg);
                        intent.putExtra(SideloadEventService.ACTION, SideloadEventService.MSG_SIDELOAD);
                        context.startService(intent);
                    }
                    break;
                    case SecuritySyncConstants.MSG_CRL_UPDATE_CHECK: {
                        LogUtils.logd(TAG, "Check CRL update.");
                        context.startService(addSyncParmetrs(SecuritySyncService.newLaunchIntent(getApplicationContext()),msg));
                    }
                    break;
                    default:
                        Log.w(TAG, "No message to handle");
                        break;
                }
            }
        };
    }

    /**
     * Re-registers a periodic job when the device's wake-up interval differs from the one last
     * stored; only the CRL job is checked, and every other ID returns early.
     */
    private void updatePeriodicJobIfNeeded(final int msgId) {
        long prevAlarmTime = 0;
        long currentAlarmTime = 0;
        DeviceInfo deviceInfo;

        switch (msgId) {
            case SecuritySyncConstants.MSG_CRL_UPDATE_CHECK:
                deviceInfo = DeviceInfoFactory.getDeviceInfo(SecuritySyncManager.Feature.CRL);
                // Scheduler writes this same key when it first sets the CRL job; if the key is
                // missing, prev is 0, so any non-zero current time triggers a reschedule and is
                // then saved.
                prevAlarmTime = SharedPrefUtil.getLong(getApplicationContext(), SecuritySyncManager.Feature.CRL + "alarm_time", 0);
                currentAlarmTime = deviceInfo.getAlarmWakeUpTime();
                break;
            default:
                Log.w(TAG, "DEFAULT: No need to update Alarm.");
                return;
        }
        // Create alarm with updated time.
        if (prevAlarmTime != currentAlarmTime) {
            JobSchedulerUtil.setPeriodicJob(getApplicationContext(), msgId, currentAlarmTime);
            SharedPrefUtil.putLong(getApplicationContext(), SecuritySyncManager.Feature.CRL + "alarm_time", currentAlarmTime);
        }
    }

    @Override
    public boolean onStopJob(final JobParameters params) {
        // Returning true asks JobScheduler to reschedule a job that is stopped before jobFinished.
        return true;
    }

    @Override
    public void onDestroy() {
        if (mHandlerThread != null) {
            // quitSafely handles messages that are already due before the looper stops.
            mHandlerThread.quitSafely();
        }
        super.onDestroy();
    }
}
