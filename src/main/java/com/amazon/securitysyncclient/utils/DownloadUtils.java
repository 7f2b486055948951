package com.amazon.securitysyncclient.utils;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Small HTTP helpers.
 */
public class DownloadUtils {
    private static final String TAG = LogUtils.getTag(DownloadUtils.class);

    /**
     * Gets the body of the url as text.
     * @param url address to get.
     * @return the body, or null when the status is not 200 or the request fails.
     */
    public static String downloadUrl(String url) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setReadTimeout(10000 /* milliseconds */);
            conn.setConnectTimeout(15000 /* milliseconds */);
            conn.setRequestMethod("GET");
            int response = conn.getResponseCode();
            if (HttpURLConnection.HTTP_OK != response) {
                Log.e(TAG, "Response is not http ok : " + response);
                return null;
            }
            try (InputStream is = conn.getInputStream()) {
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                byte[] buffer = new byte[1024];
                int read;
                while ((read = is.read(buffer)) != -1) {
                    body.write(buffer, 0, read);
                }
                return body.toString("UTF-8");
            }
        } catch (IOException e) {
            Log.e(TAG, "Error while downloading " + url + " : " + e);
            return null;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }
}
