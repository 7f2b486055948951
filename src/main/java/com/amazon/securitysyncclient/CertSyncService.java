package com.amazon.securitysyncclient;

import android.app.Activity;
import android.app.IntentService;
import android.content.Intent;
import android.provider.Settings;
import android.util.Log;

import com.amazon.certsync.CertSyncConstants;
import com.amazon.certsync.CertSyncManager;
import com.amazon.certsync.Utils;
import com.amazon.dcp.settings.SettingLong;

/**
 * Intent service that runs the CRLSet sync in a background thread and
 * broadcasts the result.
 * 
 */
public class CertSyncService extends IntentService {

    public static final String TAG = Utils.getTag(CertSyncService.class);
    public static final String INTENT_EXTRA_CERT_PIN = "cert_pin";
    public static final String NOTIFICATION = "com.amazon.certsyncservice.receiver";
    public static final String RESULT = "result";
    /**
     * Reset for each request; becomes RESULT_OK only after a successful sync.
     */
    private int result = Activity.RESULT_CANCELED; 

    CertSyncManager certSyncMgr;

    public CertSyncService() {
        super("CertSyncService");
        certSyncMgr = new CertSyncManager();
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }
    
    @Override
    protected void onHandleIntent(Intent intent) {
        // Sync only if the configured interval has passed since the last sync.
        boolean isCertPin = intent.getBooleanExtra(INTENT_EXTRA_CERT_PIN, false);
        
        // A true cert_pin extra is ignored entirely, with no sync and no broadcast.
        if (!isCertPin) {
            result = Activity.RESULT_CANCELED;
            // With no stored time the last sync counts as 0, so the gap is the full epoch time and
            // a first request passes the check.
            long timeSinceLastSync = System.currentTimeMillis() - getLastCRLSetSyncTime();

            // The comparison is strict. With the default 43200000 ms (12 h), a request 11 h after
            // the last sync is skipped and one at 12 h 1 min runs.
            if (timeSinceLastSync > getAlarmManagerWakeUpTime()) {
                if (SecuritySyncManager.syncFile(getApplicationContext(), SecuritySyncManager.Feature.CRL)) {
                    // The time is stored only after a successful sync, so a failed sync is tried
                    // again on the next request.
                    setLastCRLSetSyncTime();
                    result = Activity.RESULT_OK;   
                }
            } else {
                Log.d(TAG, "Time since last sync : "+timeSinceLastSync);	
            }
            
            // Broadcast the result of this request.
            broadcastResult();
        }   
    }

    /**
     * Broadcast the result with the extra data as result.
     */
    private void broadcastResult() {
        Intent intent = new Intent(NOTIFICATION);
        intent.putExtra(RESULT, result);
        // Delivery is limited to this app's own package, where CertSyncTestActivity listens.
        intent.setPackage(getPackageName());
        sendBroadcast(intent);
    }
    
    /**
     * Get the last CRLSetSyncTime from Settings global.
     * 
     * @return time in milliseconds. 
     * Defaults to 0.
     */
    private long getLastCRLSetSyncTime() {
        long lastCRLSetSyncTime = 0;  
        try {
            lastCRLSetSyncTime = Settings.Global.getLong(getContentResolver(), "lastCRLSetSyncTime");
        } catch (Settings.SettingNotFoundException e) {
            Log.i(TAG, "LAST_CRLSET_SYNC_TIME not found");
        }
        return lastCRLSetSyncTime;
    }
    
    /**
     * Set the System Settings Global for 'last CRLSet Sync' time.
     */
    private void setLastCRLSetSyncTime() {
        long epoch = System.currentTimeMillis();
        // Kept in Settings.Global, so the value outlasts the process. Writing there needs a
        // system-level permission.
        Settings.Global.putLong(getContentResolver(), "lastCRLSetSyncTime", epoch);
    }
    
    /**
     * Get the Alarm Manager Wake-up time. It is 12 hours by default. It can be changed via DCP settings.
     */
    private long getAlarmManagerWakeUpTime() {
        // 43200000 ms is 12 hours, used when alarm_time is not set.
        return new SettingLong("alarm_time", CertSyncConstants.ALARM_TIME).getValue();
    }
}
