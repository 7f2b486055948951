/*
 * Downloads the CRL set from the URL held in the config with an HTTP GET and streams the body into
 * the file at getAmazonCrlFilePath. On success it records CRLSET_DOWNLOADED and hands the same
 * config to the next task in the chain. On a non-200 status or an IOException it records
 * CRLSET_DOWNLOAD_FAILED, deletes the target file and returns DOWNLOAD_ERROR.
 */
package com.amazon.certsync.task;

import android.util.Log;

import com.amazon.certsync.CRLSetConfig;
import com.amazon.certsync.Utils;
import com.amazon.certsync.metrics.MetricNames;
import com.amazon.certsync.metrics.MetricsManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Task used for downloading the CRLSet from the URL specified in the Meta Data response
 */
public class CRLSetDownloaderTask extends CertSyncTask {
    public static final String TAG = Utils.getTag(CRLSetDownloaderTask.class);

    /**
     * Executes the task
     */
    @Override
    public TaskResult execute(CRLSetConfig data) {
        Log.d(TAG, "Inside CRLSetDownloaderTask");
        // Each read() overwrites this value, and the copy loop stops when read() returns -1 at end
        // of stream.
        int bytesRead = -1;
        InputStream is = null;
        OutputStream fileout = null;
        try {
            URL url = new URL(data.getLatestURL());
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            // A connect or read timeout throws a SocketTimeoutException, which is an IOException,
            // so it ends in the failure path at the bottom of the method.
            conn.setReadTimeout(10000 /* milliseconds */);
            conn.setConnectTimeout(15000 /* milliseconds */);
            conn.setRequestMethod("GET");

            conn.connect();
            int responseCode = conn.getResponseCode();
            if (HttpURLConnection.HTTP_OK != responseCode) {
                Log.e(TAG, "Response is not http ok : " + responseCode);
                MetricsManager.recordCounterMetric(data.getContext(),
                        MetricNames.CRLSET_DOWNLOAD_FAILED);
                // The target file is deleted so that no file left from an earlier attempt remains
                // at this path.
                Utils.deleteFile(data.getAmazonCrlFilePath());
                return TaskResult.DOWNLOAD_ERROR;
            }

            Log.d(TAG, "Latest CRLSet response is: " + responseCode);
            is = conn.getInputStream();
            byte[] buffer = new byte[1024];
            File f = new File(data.getAmazonCrlFilePath());
            // createNewFile returns false when the file already exists, and the result is ignored.
            // FileOutputStream then truncates any existing content.
            f.createNewFile();
            fileout = new FileOutputStream(f);
            while ((bytesRead = is.read(buffer)) != -1) {
                // With a 1024-byte buffer a zero-byte read does not end the loop; it is simply
                // skipped.
                if (bytesRead > 0) {
                    fileout.write(buffer, 0, bytesRead);
                }
            }
            MetricsManager.recordCounterMetric(data.getContext(),
                    MetricNames.CRLSET_DOWNLOADED);
            // The chained tasks run before the finally block, so both streams are closed only
            // after they return.
            return super.executeNextTask(data);
        } catch (IOException ex) {
            Log.e(TAG, "Error while getting CRLSet : " + ex.toString());
        } finally {
            try {
                if (fileout != null)
                    fileout.close();
                if (is != null)
                    is.close();
            } catch (Exception ex) {
                Log.e(TAG, "Error while closing the stream : " + ex.toString());
            }

        }
        // Only an IOException caught above reaches this point; the successful and non-200 paths
        // have already returned.
        MetricsManager.recordCounterMetric(data.getContext(),
                MetricNames.CRLSET_DOWNLOAD_FAILED);
        Utils.deleteFile(data.getAmazonCrlFilePath());
        return TaskResult.DOWNLOAD_ERROR;
    }
}
