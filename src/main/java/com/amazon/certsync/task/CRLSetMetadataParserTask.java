/*
 * Fetches the metadata JSON and reads its integer "latest" field as the server's CRL set version.
 * It compares that version with the device's stored version and with the framework version kept in
 * Settings.Global. When neither version lets the chain go on, it returns NO_NEW_VERSION. Otherwise
 * it stores the server version on the shared config, where the cleanup and broadcaster tasks read
 * it, and runs the next task. A failed fetch or unparsable JSON stops the chain with
 * META_DATA_PARSER_FAILED.
 */
package com.amazon.certsync.task;

import android.provider.Settings;
import android.util.Log;

import com.amazon.certsync.CRLSetConfig;
import com.amazon.certsync.Utils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Task used for getting meta data response from the server
 */
public class CRLSetMetadataParserTask extends CertSyncTask {
    public static final String TAG = Utils.getTag(CRLSetMetadataParserTask.class);

    /**
     * Executes the task
     *
     * @param data The crlset config
     * @return The task result
     */
    @Override
    public TaskResult execute(CRLSetConfig data) {
        Log.d(TAG, "Inside meta data parser");
        String response = getMetaData(data.getMetaDataURL());
        if (response == null) {
            // getMetaData returns null both for a non-200 status and for any IOException,
            // including a malformed URL.
            return TaskResult.META_DATA_PARSER_FAILED;
        }
        int version = -1;
        try {
            JSONObject jObject = new JSONObject(response);
            // getInt throws JSONException when "latest" is missing or is not numeric, and that
            // exception is handled as a parse failure. An empty body also fails here, because an
            // empty string is not a JSON object.
            version = jObject.getInt("latest");
        } catch (JSONException jex) {
            Log.e(TAG, "Error while parsing meta data");
            return TaskResult.META_DATA_PARSER_FAILED;
        }
        Log.d(TAG, "Latest Version : " + version);
        if (!isDownloadNeeded(version, data)) {
            Log.d(TAG, "No new version");
            return TaskResult.NO_NEW_VERSION;
        }

        // The server version is set only after the download decision, so the later tasks see it
        // only when a download is going ahead.
        data.setLastAvailableVersionInServer(version);

        Log.d(TAG, "Meta data task completed");
        return super.executeNextTask(data);
    }

    private boolean isDownloadNeeded(int serverVersion, CRLSetConfig data) {
        boolean downloadFlag = false;
        // If the setting is absent the framework version defaults to 0.
        long frameworkVersion = Settings.Global.getInt(data.getContext()
                .getContentResolver(), "crlset_framework_version", 0);
        int deviceVersion = data.getLastAvailableVersionInDevice();
        // There are three cases. When device < server (device 4, server 5), a download is needed.
        // When device == server but the framework differs (5, 5, framework 4), the stored file is
        // discarded and nothing is downloaded in this run. Any other case, including device >
        // server, returns false.
        if (deviceVersion < serverVersion) {
            downloadFlag = true;
            Log.d(TAG, "New version available in server.");
        } else if (deviceVersion != frameworkVersion && deviceVersion == serverVersion) {
            Log.i(TAG, "Inconsistency in Framework and SecuritySyncClient Crl file versions. ");
            // This branch leaves downloadFlag false, so this run ends with NO_NEW_VERSION. The
            // recalculated device version is only compared again on a later run.
            cleanup(data);
        } else {
            downloadFlag = false;
        }
        return downloadFlag;
    }

    /**
     * Discard the current CRLSet version that is available in the device. This will act as a
     * recovery method when framework and SecuritySyncClient version information is inconsistent.
     */
    private void cleanup(CRLSetConfig data) {
        // The file for the device's current version is deleted before that version is
        // recalculated, so the path is built from the old value.
        Utils.deleteFile(data.getDeflatedCrlFilePath(data.getLastAvailableVersionInDevice()));
        data.recalculateVersionInDevice();
    }

    /**
     * Get the data from the given URL
     *
     * @param urlStr - The URL string
     * @return meta data response
     */
    private String getMetaData(String urlStr) {
        InputStream is = null;
        StringBuilder sb = new StringBuilder();
        try {
            URL url = new URL(urlStr);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            // The read timeout here is 1 s, against 10 s in the download task. A stalled read
            // throws SocketTimeoutException and returns null.
            conn.setReadTimeout(1000 /* milliseconds */);
            conn.setConnectTimeout(15000 /* milliseconds */);
            conn.setRequestMethod("GET");

            conn.connect();
            int response = conn.getResponseCode();
            if (HttpURLConnection.HTTP_OK == response) {
                Log.d(TAG, "The meta data response is: " + response);
                is = conn.getInputStream();
                BufferedReader reader = new BufferedReader(new InputStreamReader(is));
                String line;
                // readLine drops line terminators, so a multi-line body is concatenated into one
                // string. JSON parsing is unaffected by this.
                while ((line = reader.readLine()) != null) {
                    sb.append(line);
                }
            } else {
                Log.d(TAG, "Invalid response while downloading meta data : " + response);
                return null;
            }
        } catch (IOException e) {
            Log.e(TAG, "Error while getting meta data : " + e.toString());
            return null;
        } finally {
            try {
                if (is != null)
                    is.close();
            } catch (Exception ex) {
                Log.e(TAG, "Error while closing the stream : " + ex.toString());
            }

        }
        return sb.toString();
    }

}
