package com.amazon.securitysyncclient;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.amazon.certsync.Utils;

/**
 * Receives the sync alarm. If the device is connected to wifi, the sync
 * service is started; otherwise the alarm is set again.
 * 
 */
public class CRLSetAlarmReceiver extends BroadcastReceiver {

	public static final String TAG = Utils.getTag(CRLSetAlarmReceiver.class);

	@Override
	public void onReceive(Context context, Intent intent) {
		Log.d(TAG, "Inside onReceive");

		// Only wifi starts a sync. Without wifi the alarm is set again, so the check repeats
		// later.
		if (Utils.isDeviceConnectedToWifi(context)) {
			Intent startServiceIntent = new Intent(context, CertSyncService.class);
			// False selects the CRLSet sync path. With true, CertSyncService does nothing.
			startServiceIntent.putExtra(CertSyncService.INTENT_EXTRA_CERT_PIN, false);
			context.startService(startServiceIntent);
		} else {
			// Wake up only when wifi enabled and connected.
			Utils.setAlarm(context);
			Log.d(TAG, "Network connection not available");
		}
	}
}
