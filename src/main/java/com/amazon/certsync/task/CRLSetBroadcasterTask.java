package com.amazon.certsync.task;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.amazon.android.os.SharedAssetStorage;
import com.amazon.certsync.CRLSetConfig;
import com.amazon.certsync.Utils;

/**
 * Task used for broadcasting crlset update that is available locally. A intent is sent with the
 * crlset file path as extras for its consumers to consume and update crlset.
 */
public class CRLSetBroadcasterTask extends CertSyncTask {

    public static final String TAG = Utils.getTag(CRLSetBroadcasterTask.class);

    /**
     * Executes the task
     */
    @Override
    public TaskResult execute(CRLSetConfig data) {
        Log.d(TAG, "Inside CRLSetBroadcasterTask");

        String path = data.getDeflatedCrlFilePath();
        // Runs before the broadcast is sent, so sharing is done by the time receivers get the
        // path.
        SharedAssetStorage.shareFileOrDirectory(path, true, true, true);
        final Intent intent = new Intent("android.intent.action.UPDATE_CRLSET");
        intent.putExtra("CONTENT_PATH", path);
        Log.d(TAG, "Extra Path : " + path);
        // The literal NONE is sent as the hash. SIGNATURE carries the Base64 signature stored by
        // the validator.
        intent.putExtra("REQUIRED_HASH", "NONE");
        Log.d(TAG, "Extra HASH : NONE");
        intent.putExtra("SIGNATURE", data.getSignature());
        Log.d(TAG, "Extra Signature : " + data.getSignature());
        // Sent as a string, taken from the server version stored by the metadata task.
        intent.putExtra("VERSION", String.valueOf(data.getLastAvailableVersionInServer()));
        Log.d(TAG, "Extra Version : " + data.getLastAvailableVersionInServer());

        Context context = data.getContext();
        context.sendBroadcast(intent);

        return super.executeNextTask(data);

    }
}
