package com.amazon.securitysyncclient.scheduler;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import com.amazon.securitysyncclient.SecuritySyncConstants;
import com.amazon.securitysyncclient.SecuritySyncManager;
import com.amazon.securitysyncclient.factory.DeviceInfoFactory;
import com.amazon.securitysyncclient.interfaces.DeviceInfo;
import com.amazon.securitysyncclient.utils.JobSchedulerUtil;
import com.amazon.securitysyncclient.utils.LogUtils;
import com.amazon.securitysyncclient.utils.SharedPrefUtil;

/**
 * An {@link IntentService} sub-class for handling scheduling asynchronous
 * alaram requests to trigger any background task which needs to run
 * every few hours.
 *
 * <p>Actual task to be executed will be sent by caller in the intent.
 */
public class Scheduler extends IntentService {
    /** Log tag*/
    private static final String TAG = LogUtils.getTag(Scheduler.class);
    public static final int SIDELOAD_JOB_ID = 1;
    public static final int CRL = 2;

    /**
     * Creates an intent that starts this service.
     *
     * @see IntentService
     */
    public static Intent newLaunchIntent(Context context) {
        // The intent carries no action extra, so schedule() reads -1 and does nothing unless the
        // caller adds "scheduler_action".
        return new Intent(context, Scheduler.class);
    }

    public Scheduler() {
        // IntentService needs this no-arg constructor; the name is used for its worker thread.
        super(TAG);
    }

    /**
     * Handles the scheduler action passed in the intent.
     * @param intent intent holding the scheduler action.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        LogUtils.logd(TAG, "Schduler service triggered.");
        schedule(intent);
    }

    /**
     * Schedule the future alarm triggering for the taskID passed in intent.
     * @param intent
     */
    private void schedule(final Intent intent) {
        // A missing extra gives -1, which matches no case, so nothing is scheduled.
        int action = intent.getIntExtra(SecuritySyncConstants.SCHEDULER_ACTION,
                SecuritySyncConstants.MSG_NO_ACTION);
        LogUtils.logd(TAG, "schduler action:" + action);
        switch (action) {
            //First time the application scheduled side load download service to run immediately.
            case SecuritySyncConstants.MSG_SIDELOAD:
                //Check is the alarm is already set , if not then set JobSchedular
                if (!SharedPrefUtil.getBoolean(getApplicationContext(),"is_sideload_alarm_set", false)){
                    // Job ID 0 with no delay; the scheduler service maps job ID 0 to the sideload
                    // task.
                    JobSchedulerUtil.setOneTimeJob(getApplicationContext(), SecuritySyncConstants.MSG_SIDELOAD,
                            SecuritySyncConstants.SIDELOAD_JOB_SCHEDULER_TIME);
                    // The flag is set only after scheduling, so the one-time job is queued at most
                    // once per data install.
                    SharedPrefUtil.putBoolean(getApplicationContext(), "is_sideload_alarm_set", true);
                }
            break;
            case SecuritySyncConstants.MSG_CRL_UPDATE_CHECK:
                // Job ID 1 is the CRL job in SecuritySyncSchedulerService, which compares its
                // wake-up time against the value stored below.
                DeviceInfo deviceInfo = DeviceInfoFactory.getDeviceInfo(SecuritySyncManager.Feature.CRL);
                //Schedule periodic job.
                JobSchedulerUtil.setPeriodicJob(getApplicationContext(), SecuritySyncConstants.MSG_CRL_UPDATE_CHECK,
                        deviceInfo.getAlarmWakeUpTime());
                //put the alarm time in shared preference.
                SharedPrefUtil.putLong(getApplicationContext(),SecuritySyncManager.Feature.CRL + "alarm_time", deviceInfo.getAlarmWakeUpTime());
            break;
        }

    }
}
