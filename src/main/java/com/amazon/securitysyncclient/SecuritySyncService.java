/*
 * IntentService that runs a scheduled CRL sync on its worker thread and reports the outcome to
 * whoever launched it. onHandleIntent reads a Messenger and JobParameters from the extras, and
 * syncFile maps the job id to a SecuritySyncManager call. sendResult then posts MSG_PUBLISH_RESULT
 * with the job parameters attached, so the receiver can tell which job finished.
 */
package com.amazon.securitysyncclient;

import android.app.IntentService;
import android.app.job.JobParameters;
import android.content.Context;
import android.content.Intent;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

import com.amazon.securitysyncclient.utils.LogUtils;

public class SecuritySyncService extends IntentService {

    public static final String RESULT = "result";

    public static final String TAG = LogUtils.getTag(SecuritySyncService.class);

    private Messenger mMessenger;

    private JobParameters mJobParameters;

    public SecuritySyncService() {
        super(TAG);
    }

    public static Intent newLaunchIntent(Context context) {
        return new Intent(context, SecuritySyncService.class);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        LogUtils.logd(TAG, "CertSyncService started");

        // The fields are only overwritten when extras exist, so an intent without extras reuses
        // the previous intent's values. Without job parameters, nothing is synced or sent.
        if (intent.getExtras() != null) {
            mMessenger = (Messenger) intent.getExtras().get("MESSENGER");
            mJobParameters = (JobParameters) intent.getExtras().get("job_params");
        }

        if (mJobParameters != null) {
            syncFile(mJobParameters);
        }
    }

    private void syncFile(JobParameters mJobParameters) {
        boolean isSyncSuccess = false;
        switch (mJobParameters.getJobId()) {
            case SecuritySyncConstants.MSG_CRL_UPDATE_CHECK:
                isSyncSuccess = SecuritySyncManager.syncFile(getApplicationContext(), SecuritySyncManager.Feature.CRL);
                break;
            // Unknown job ids perform no sync and are reported as failed, because isSyncSuccess
            // stays false.
            default:
                Log.w(TAG, "DEFAULT: No Sync happened.");
                break;
        }
        sendResult(isSyncSuccess);
    }

    /**
     * Send a message to the requester who called us.
     */
    private void sendResult(boolean isSyncSuccess) {
        Log.i(TAG, "Sync result" + isSyncSuccess);
        // 0 on success, 1 on failure
        int result = isSyncSuccess ? SecuritySyncConstants.TASK_SUCCEEDED
                : SecuritySyncConstants.TASK_FAILED;
        // Without a Messenger, the result is only logged.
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
    }
}
