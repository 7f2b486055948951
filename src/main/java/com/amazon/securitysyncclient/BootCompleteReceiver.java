/*
 * On boot, clears the stored flag that says a sideload alarm is set, then starts the Scheduler
 * service with the CRL update-check action.
 */
package com.amazon.securitysyncclient;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.amazon.securitysyncclient.scheduler.Scheduler;
import com.amazon.securitysyncclient.utils.LogUtils;
import com.amazon.securitysyncclient.utils.SharedPrefUtil;

/**
 *
 * Receiver for boot complete notification. This would launch the Scheduler service which will do
 * the needful.
 */
public class BootCompleteReceiver extends BroadcastReceiver {

    public static final String TAG = LogUtils.getTag(BootCompleteReceiver.class);

    @Override
    public void onReceive(Context context, Intent intent) {
        LogUtils.logd(TAG, "Inside onReceive");

        // Alarms do not survive a reboot, so the flag is cleared to let a new alarm be set.
        SharedPrefUtil.putBoolean(context, SecuritySyncConstants.IS_SIDELOAD_ALARM_SET, false);

        final Intent startIntent = Scheduler.newLaunchIntent(context);
        startIntent.putExtra(SecuritySyncConstants.SCHEDULER_ACTION, SecuritySyncConstants.MSG_CRL_UPDATE_CHECK);
        context.startService(startIntent);
    }
}
