package com.amazon.securitysyncclient;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import com.amazon.certsync.Utils;

/**
 * This is broadcast receiver for network change event. When the network is
 * connected, it starts the sync service.
 * 
 */
public class CRLSetNetworkChangeReceiver extends BroadcastReceiver {

	public static final String TAG = Utils.getTag(CRLSetNetworkChangeReceiver.class);

	public CRLSetNetworkChangeReceiver() {

	}

	@Override
	public void onReceive(final Context context, final Intent intent) {
		Log.d(TAG, "Inside onReceive");
		// Check for mode of connectivity and based on it start the CRLSetSync. 

		NetworkInfo networkInfo = intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);

		if (networkInfo != null) {
			// Any connected network starts the service, unlike the alarm path, which requires
			// wifi. The service still skips the sync if the interval has not passed.
			if (networkInfo.isConnected()) {
				Intent startServiceIntent = new Intent(context, CertSyncService.class);
				startServiceIntent.putExtra(CertSyncService.INTENT_EXTRA_CERT_PIN, false);
				context.startService(startServiceIntent);
			} else {
				Log.d(TAG, "Network connection not available");
			}
		} else {
			Log.d(TAG, "Network info is null");
		}
	}
}
