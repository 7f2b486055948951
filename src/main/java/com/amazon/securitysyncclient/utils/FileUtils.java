package com.amazon.securitysyncclient.utils;

import android.content.Context;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * All methods are static synchronized, so file operations across threads serialize on the class
 * lock.
 */
public class FileUtils {
    private static final String TAG = LogUtils.getTag(FileUtils.class);

    /**
     * Deletes the file in the location specified
     */
    public synchronized static void deleteFile(final String filePath) {
        File file = new File(filePath);
        if (file.exists()) {
            LogUtils.logd(TAG, "Deleting file : " + file.getAbsolutePath());
            // The delete result is ignored; a failed delete leaves the file without notice.
            file.delete();
        }
    }

    /**
     * Deletes entire directory
     */
    public synchronized static void deleteDirectory(final File fileOrDirectory) {
        // A null or missing path is a no-op.
        if (fileOrDirectory != null && fileOrDirectory.exists()) {
            if (fileOrDirectory.isDirectory()) {
                // listFiles() returns null on an I/O error; the children are then skipped and the
                // parent delete below fails.
                File[] files = fileOrDirectory.listFiles();
                if (files != null) {
                    for (File child : files) {
                        deleteDirectory(child);
                    }
                }
            }
            // Runs after the children, because File.delete() fails on a non-empty directory.
            fileOrDirectory.delete();
        }
    }

    /**
     * Read the entire file from asset directory and return to the
     * caller.
     * @param context the application context.
     * @param fileName the asset from which file need to read.
     * @return byte array.
     */
    public synchronized static byte[] readFileFromAsset(Context context, String fileName) {
        byte[] buffer = null;
        try (InputStream raw = context.getResources().getAssets().open(fileName)) {
            DataInputStream dis = new DataInputStream(raw);
            // The buffer size is whatever available() reports when the asset is opened.
            int len = dis.available();
            buffer = new byte[len];
            dis.readFully(buffer);
        } catch (IOException e) {
            Log.e(TAG, "IOException: Unable to read from file.");
            // On any read error the caller gets null, never a partial buffer.
            buffer = null;
        }
        return buffer;
    }

    /**
     * Read the entire file and return to the caller.
     * @param context the application context.
     * @param filePath location of the file on device.
     * @return byte array.
     */
    public synchronized static byte[] readFromFile(Context context, String filePath) {
        File inputFile = new File(filePath);
        DataInputStream dis = null;
        byte[] buffer = null;

        try {
            dis = new DataInputStream(new BufferedInputStream(new FileInputStream(inputFile)));
            // The buffer size comes from available() at open time, e.g. 0 for an empty file,
            // giving an empty array.
            int len = dis.available();
            buffer = new byte[len];
            dis.readFully(buffer);
        } catch (IOException e) {
            Log.e(TAG, "IOException: Unable to read from file.");
            buffer = null;
        } finally {
            if (dis != null) {
                try {
                    dis.close();
                } catch (IOException e) {
                    Log.e(TAG, "IOException: Unable to close stream.");
                }
            }
        }
        return buffer;
    }

    /**
     * Writes a byte array to specified filepath
     */
    public synchronized static boolean writeBytesToFile(String filePath, byte[] buffer) {
        FileOutputStream fos = null;
        try {
            // Opening truncates an existing file before writing.
            fos = new FileOutputStream(filePath);
            fos.write(buffer);
            // finally still runs; if close() throws, its return false replaces this true.
            return true;
        } catch (FileNotFoundException e) {
            Log.e(TAG, "FileNotFoundException: file path cannot be opened for writing.");
        } catch (IOException e) {
            Log.e(TAG, "IOException: Unable to write to file.");
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    Log.e(TAG, "IOException: Unable to write to file.");
                    // A failed close means the write did not succeed.
                    return false;
                }
            }
        }
        // Reached only after an open or write error.
        return false;
    }
}
