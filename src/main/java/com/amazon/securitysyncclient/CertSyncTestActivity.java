/*
 * Runs the CRL sync in one of two ways: directly on a new worker thread, or by starting
 * CertSyncService and waiting for its broadcast. Both paths report through updateResult, which
 * appends a line to the message view.
 */
package com.amazon.securitysyncclient;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.amazon.certsync.CertSyncManager;
import com.amazon.certsync.Utils;

/**
 * This is a test activity which will initiate the sync on click of button.
 * 
 */
public class CertSyncTestActivity extends Activity {

	public static final String TAG = Utils.getTag(CertSyncTestActivity.class);

	TextView txtMessage;

	CertSyncManager mgr;

	// This broadcast receiver shows the result of the sync service.
	private BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			Bundle bundle = intent.getExtras();
			if (bundle != null) {
				// A missing extra reads as 0, which is RESULT_CANCELED, so it is reported as not
				// success.
				int resultCode = bundle.getInt(CertSyncService.RESULT);
				if (resultCode == RESULT_OK) {
					updateResult("Finished and Success");
				} else {
					updateResult("Finished and not success");
				}
			}
		}
	};

	public CertSyncTestActivity() {
		mgr = new CertSyncManager();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.d(TAG, "Inside onCreate");
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.cert_sync_activity_layout);

		txtMessage = findViewById(R.id.txtMessage);
	}

	@Override
	public void onStart() {
		Log.d(TAG, "Inside onStart");
		
		super.onStart();
	}

	@Override
	protected void onResume() {
		super.onResume();
		IntentFilter filter = new IntentFilter(
				CertSyncService.NOTIFICATION);
		// The receiver is only registered while resumed, so a result that arrives while paused is
		// never shown.
		registerReceiver(receiver, filter);
	}

	@Override
	protected void onPause() {
		super.onPause();
		unregisterReceiver(receiver);
	}

	public void onStartClicked(View view) {
		// Calls syncFile directly, bypassing the service's last-sync interval check, and runs it
		// off the UI thread.
		new Thread(new SyncTask()).start();
	}

	/**
	 * This will start the Service to initiate the sync with Sync Server.
	 * It will return the result via BroadcastReceiver.
	 * 
	 * @param view
	 */
	public void onStartServiceClicked(View view) {
		Intent intent = new Intent(this, CertSyncService.class);
		// False selects the service's sync path; if the interval has not elapsed, it still
		// broadcasts RESULT_CANCELED.
		intent.putExtra(CertSyncService.INTENT_EXTRA_CERT_PIN, false);
		startService(intent);
		txtMessage.setText("Service started");
	}

	class SyncTask implements Runnable {
		@Override
		public void run() {
			if (SecuritySyncManager.syncFile(getApplicationContext(), SecuritySyncManager.Feature.CRL)) {
				updateResult("Finished and Success");
			} else {
				updateResult("Finished and not success");
			}
		}
	}

	public void updateResult(final String result) {
		// Called from worker threads and the receiver, so the view update is posted to the UI
		// thread; the text accumulates across runs.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				String status = txtMessage.getText().toString();
				txtMessage.setText(status + " \n " + result);
			}
		});
	}
}
