package com.amazon.commontask;

import android.content.Intent;
import android.net.Uri;
import android.support.v4.content.FileProvider;

import com.amazon.android.os.SharedAssetStorage;
import com.amazon.securitysyncclient.interfaces.Data;
import com.amazon.securitysyncclient.utils.LogUtils;

import java.io.File;

/**
 * The {@code BroadcasterTask} broadcasts an intent to the framework with the
 * following information.
 * 1. File URI
 * 2. Version of security file
 * 3. Signature of the Security file
 * 4. Required Hash of the security file (NONE by default)
 *
 */

public class BroadcasterTask extends SecuritySyncTask {

    /** The FileProvider authority used to build the content URI of the security file */
    public static final String AUTHORITY = "com.amazon.securitysyncclient";

    public final static String TAG = LogUtils.getTag(BroadcasterTask.class);

    /**
     * {@inheritDoc}
     */
    @Override
    public TaskResult execute(final Data data) {
        LogUtils.logd(TAG, "Inside BroadcasterTask");
        String sourcePath = data.getDeviceInfo().getFinalFilePath(data);

        // Sharing happens before the content URI is built and the broadcast sent, so it is in
        // place when the framework opens the file.
        SharedAssetStorage.shareFileOrDirectory(sourcePath, true, true,
                true);

        File file = new File(sourcePath);

        // AUTHORITY must match the FileProvider declared for this app, and the file must sit under
        // one of its configured paths, or getUriForFile throws IllegalArgumentException.
        Uri contentUri = FileProvider.getUriForFile(data.getContext(), AUTHORITY,
                file);
        LogUtils.logd(TAG, "EXTRA File URI" + contentUri.toString());

        Intent intent = new Intent(data.getDeviceInfo().getFrameworkIntent());

        intent.setData(contentUri);         // to access the file.
        // granting permission to the fwk to read from this file
        intent.setFlags(intent.getFlags() | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // No hash is computed; the framework always receives "NONE".
        String hash = "NONE";
        intent.putExtra("REQUIRED_HASH", hash);
        LogUtils.logd(TAG,"Extra HASH : " + hash);
        String signature = data.getServerInfo().getSignature();
        intent.putExtra("SIGNATURE", signature);
        LogUtils.logd(TAG,"Extra Signature : " + signature);
        int version = data.getServerInfo().getLatestVersionInServer();
        // The version goes out as a String extra, so the receiver must read it as a string, not an
        // int.
        intent.putExtra("VERSION", String.valueOf(version));
        LogUtils.logd(TAG, "Extra Version : " + version);

        // send it to the fwk to get the file loaded.
        data.getContext().sendBroadcast(intent);
        LogUtils.logd(TAG, "Successfully sent intent" + intent);

        // sendBroadcast returns at once, so the chain continues whether or not the framework loads
        // the file.
        return super.executeNextTask(data);


    }

}
