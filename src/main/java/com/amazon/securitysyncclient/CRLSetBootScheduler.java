package com.amazon.securitysyncclient;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.amazon.certsync.CertSyncManager;
import com.amazon.certsync.Utils;

/**
 * This is boot time receiver. On device boot it sets the alarm that
 * later triggers the CRLSet sync.
 * 
 */
public class CRLSetBootScheduler extends BroadcastReceiver {

	public static final String TAG = Utils.getTag(CRLSetBootScheduler.class);

	CertSyncManager certSyncMgr;

	public CRLSetBootScheduler() {
		certSyncMgr = new CertSyncManager();
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		// No sync runs at boot. This only schedules the alarm that later triggers it.
		Log.d(TAG, "Inside onReceive");
		// Set a polling timer based on the X hours
		Utils.setAlarm(context);
	}
}
