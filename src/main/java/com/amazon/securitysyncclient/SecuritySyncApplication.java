/*
 * At process start, sets up the settings cache and waits for it to sync. It then compares the
 * stored state of the PINS update switch with the current setting to decide whether to send the
 * disable-PINS message to the sideload service. After an app update it also asks the Scheduler for
 * a sideload run and, while the migration flag is unset, starts the OTA file migration.
 */
package com.amazon.securitysyncclient;

import android.app.Application;
import android.content.Context;
import android.content.Intent;

import com.amazon.dcp.settings.SettingBoolean;
import com.amazon.dcp.settings.SettingsCache;
import com.amazon.pins.PINSDeviceInfo;
import com.amazon.securitysyncclient.scheduler.Scheduler;
import com.amazon.securitysyncclient.utils.LogUtils;
import com.amazon.securitysyncclient.utils.SharedPrefUtil;
import com.amazon.securitysyncclient.utils.Utils;

/**
 *
 * Driver for the crl sync job.
 */
public class SecuritySyncApplication extends Application {

    private static final String TAG = LogUtils.getTag(SecuritySyncApplication.class);

    @Override
    public void onCreate() {
        LogUtils.logd(TAG, "Application is created.");
        super.onCreate();

        Context context = getApplicationContext();
        SettingsCache.setContext(context);

        // Blocks until the initial sync, so the setting read below reflects stored values rather
        // than only its default.
        SettingsCache.waitForInitialSync();

        // Stored under the PINS feature name; reads as true when never saved.
        boolean wasPinsUpdateEnabled = SharedPrefUtil.getBoolean(context,
                SecuritySyncManager.Feature.PINS.toString(), true);

        // The cert pinning update setting, which defaults to true.
        boolean isPinsUpdateEnabled = new SettingBoolean(PINSDeviceInfo.IS_CERT_PINNING_UPDATE_ENABLED,
                true).getValue();

        LogUtils.logd(TAG, "wasPinsUpdateEnabled " + wasPinsUpdateEnabled
                + " isPinsUpdateEnabled" + isPinsUpdateEnabled);

        // Acts only when the setting is now off while the stored value still says on, that is, on
        // a switch from enabled to disabled.
        if (!isPinsUpdateEnabled && wasPinsUpdateEnabled) {
            Intent messageIntent = SideloadEventService.newLaunchIntent(getApplicationContext());
            // The sideload service applies the bundled empty pins file.
            messageIntent.putExtra(SideloadEventService.ACTION, SideloadEventService.MSG_DISABLE_PINS);
            context.startService(messageIntent);
        }

        if (Utils.isApplicationUpdated(this)) {
            LogUtils.logd(TAG, "Schedule sideload service");
            final Intent startIntent = Scheduler.newLaunchIntent(this);
            startIntent.putExtra(SecuritySyncConstants.SCHEDULER_ACTION, SecuritySyncConstants.MSG_SIDELOAD);
            startService(startIntent);

            // OtaHandler sets this flag after it runs, so later app updates skip the migration
            // once it has run.
            if (!SharedPrefUtil.getBoolean(this, OtaHandler.IS_FOS4_FOS5_OTA_MIGRATION_COMPLETE, false)) {
                final Intent otaMigrationIntent = OtaHandler.newLaunchIntent(this);
                startService(otaMigrationIntent);
            }
        }
    }
}
