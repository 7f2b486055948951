/*
 * Fetches the latest security file with the system DownloadManager, over Wi-Fi only, into the
 * app's external files directory, then copies its bytes to the internal path from the device info.
 * downloadUrl registers a completion receiver, enqueues the request and blocks on a one-shot
 * latch. The receiver matches the download id and queries the final status on a new thread.
 * onDownload records a metric, and processDownloadedFile sets the result flag and releases the
 * latch. When the wait ends, the external files directory is deleted and the receiver
 * unregistered.
 */
package com.amazon.commontask;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import com.amazon.securitysyncclient.interfaces.Data;
import com.amazon.securitysyncclient.interfaces.Download;
import com.amazon.securitysyncclient.metrics.MetricsManager;
import com.amazon.securitysyncclient.utils.FileUtils;
import com.amazon.securitysyncclient.utils.LogUtils;

import java.io.File;
import java.util.concurrent.CountDownLatch;

public class SecurityFilesDownload implements Download {
    private static final String TAG = LogUtils.getTag(SecurityFilesDownload.class);
    /**
     * Starts at one and is never reset, so only the first downloadUrl call on an instance blocks
     * for completion.
     */
    private final CountDownLatch mCountDownLatch = new CountDownLatch(1);
    private DownloadManager mDownloadManager;
    /**
     * Written by the worker thread and read by downloadUrl after await returns; countDown before
     * await's return makes that write visible to the waiting thread.
     */
    private boolean mIsDownloadSuccessfull = false;
    /**
     * Id returned by enqueue; completion broadcasts for any other download are ignored.
     */
    private long mDownloadId;
    private Data mData;

    @Override
    public boolean downloadUrl(Data data) {
        LogUtils.logd(TAG, "Security File Download");
        mData = data;
        data.getContext()
                .registerReceiver(mBroadcastReceiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
        // If enqueueing fails no completion broadcast will come, so the receiver is unregistered
        // at once and the still-false flag is returned instead of waiting.
        if (!scheduleDownload(data)){
            data.getContext().unregisterReceiver(mBroadcastReceiver);
            return mIsDownloadSuccessfull;
        }
        try {
            // Blocks the caller until processDownloadedFile counts down; an interrupt ends the
            // wait early and the method returns whatever the flag holds then.
            mCountDownLatch.await();
        } catch (InterruptedException e){
                Log.e(TAG, "InterruptedException while downloading");
        } finally {
            // Removes the whole external files directory, downloaded copy included, whether the
            // wait ended normally or by interrupt.
            FileUtils.deleteDirectory(data.getContext().getExternalFilesDir(null));
            data.getContext().unregisterReceiver(mBroadcastReceiver);
        }
        return mIsDownloadSuccessfull;
    }

    private final BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // -1 is the fallback when the broadcast carries no download id.
            if (mDownloadId == intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1)) {
                // onReceive runs on the main thread, so the status query and file copy are moved
                // to a separate thread.
                Thread t = new Thread() {
                    @Override
                    public void run() {
                        // Stays failed when the cursor is null or empty, so a vanished download
                        // counts as a failure.
                        int status = DownloadManager.STATUS_FAILED;
                        // The status filter ORs every status, so in effect only the id narrows the
                        // query.
                        DownloadManager.Query query =
                                new DownloadManager.Query().setFilterById(
                                        mDownloadId).setFilterByStatus(DownloadManager.STATUS_FAILED
                                                | DownloadManager.STATUS_PAUSED
                                                | DownloadManager.STATUS_PENDING
                                                | DownloadManager.STATUS_RUNNING
                                                | DownloadManager.STATUS_SUCCESSFUL);
                        Cursor c = mDownloadManager.query(query);
                        if (null != c && c.moveToFirst()) {
                            status = c.getInt(c
                                    .getColumnIndex(DownloadManager.COLUMN_STATUS));
                        }
                        if (null != c) {
                            c.close();
                        }
                        onDownload(status);
                    }

                };
                t.start();
            }
        }
    };

    /**
     * Only STATUS_SUCCESSFUL counts as success; paused, pending, running or failed all record
     * DOWNLOAD_FAILED.
     */
    private void onDownload(final int status) {
        if (DownloadManager.STATUS_SUCCESSFUL == status) {
            MetricsManager.recordCounterMetric(mData.getContext(), mData.getFeature().toString(),
                    "DOWNLOADED");
            processDownloadedFile(true);
        } else {
            MetricsManager.recordCounterMetric(mData.getContext(), mData.getFeature().toString(),
                    "DOWNLOAD_FAILED");
            processDownloadedFile(false);
        }
    }
    /**
     * Gives externalFilesDir + "/" + sdcard file name, the same place scheduleDownload targets
     * with a null type directory.
     */
    private String getSdcardFilePath(Context context) {
        File filesDir = context.getExternalFilesDir(null);
        String filePath = filesDir.getAbsolutePath();
        filePath = filePath + "/" + mData.getDeviceInfo().getSdcardFileName(mData);
        return filePath;
    }

    /**
     * Reads the downloaded copy and writes it to the internal path; a null read, a failed write or
     * a failed download leaves the flag false. Both the success and failure branches end at
     * countDown.
     */
    private void processDownloadedFile(boolean isDownloadSucceded) {
        if (isDownloadSucceded) {
            final Context context = mData.getContext();
            LogUtils.logd(TAG, "Downloaded file" + getSdcardFilePath(context));
            final byte[] bytes = FileUtils.readFromFile(context, getSdcardFilePath(context));
            if (bytes != null) {
                // Write the Security files to the internal storage
                mIsDownloadSuccessfull = FileUtils.writeBytesToFile(mData.getDeviceInfo().getAmazonFilePath(mData), bytes);
            } else {
                mIsDownloadSuccessfull = false;
            }
        } else {
            mIsDownloadSuccessfull = false;
        }
        // release the thread waiting in downloadUrl()
        mCountDownLatch.countDown();

    }

    /**
     * Returns false only when the DownloadManager calls throw IllegalStateException or
     * IllegalArgumentException, for example a URL that isn't http or https; otherwise the enqueued
     * id is kept for the receiver.
     */
    private boolean scheduleDownload(Data data) {
        try {
            mDownloadManager = (DownloadManager) data.getContext()
                .getSystemService(Context.DOWNLOAD_SERVICE);
            Context context = data.getContext();
            DownloadManager.Request request = new DownloadManager.Request(
                    Uri.parse(data.getServerInfo().getLatestDownloadUrl()));

            // Restricts transfer to Wi-Fi and hides it from notifications and the Downloads UI.
            request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI);
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_HIDDEN);
            request.setVisibleInDownloadsUi(false);
            request.setDestinationInExternalFilesDir(context, null, data.getDeviceInfo().getSdcardFileName(data));
            mDownloadId = mDownloadManager.enqueue(request);
        } catch (IllegalStateException e){
            Log.e(TAG, "Exception due to accessing download Manager", e);
            return false;
        } catch (IllegalArgumentException e){
            Log.e(TAG, "Exception due to accessing download Manager", e);
            return false;
        }
        return true;
    }
}
