/*
 * Runs as an IntentService on a worker thread. It copies each regular file from the shared secured
 * storage directory into the app's files directory and deletes each source after writing it. It
 * then records in shared preferences that the migration is complete. The application starts it
 * after an app update only while that flag is unset.
 */
package com.amazon.securitysyncclient;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import com.amazon.android.os.SharedAssetStorage;
import com.amazon.securitysyncclient.utils.FileUtils;
import com.amazon.securitysyncclient.utils.LogUtils;
import com.amazon.securitysyncclient.utils.SharedPrefUtil;

import java.io.File;

/**
 * Service for moving the content from the fos4 directory to the fos5 directory location.
 */
public class OtaHandler extends IntentService {

    private static final String TAG = LogUtils.getTag(OtaHandler.class);

    public static final String IS_FOS4_FOS5_OTA_MIGRATION_COMPLETE = "fos4_fos5_migration";

    public OtaHandler() {
        super(TAG);
    }

    /**
     * Use this factory method to get a properly initialized intent for launching
     * the OTA handler service.
     *
     * @param context
     *            Used on creation of the intent.
     * @return The initialized intent.
     */
    public static Intent newLaunchIntent(Context context) {
        return new Intent(context, OtaHandler.class);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        LogUtils.logd(TAG, "Ota Handler triggered.");
        moveFile();
        SharedPrefUtil.putBoolean(getApplicationContext(), IS_FOS4_FOS5_OTA_MIGRATION_COMPLETE, true);
    }

    private void moveFile() {
        File fos4FileLocation = new File(getFos4FileLocation());
        File fos5FileLocation;

        // listFiles is null when the directory is missing or unreadable. Then nothing is moved,
        // yet the caller still sets the completion flag.
        if (fos4FileLocation.listFiles() != null) {
            for (final File fileEntry : fos4FileLocation.listFiles()) {
                if (!fileEntry.isDirectory()) {
                    byte[] content = FileUtils.readFromFile(getApplicationContext(), fileEntry.getPath());
                    fos5FileLocation = getFos5FileLocation();
                    String content5Path = fos5FileLocation + "/" + fileEntry.getName();
                    // The copy keeps the file name, so a 12.pins in the old folder becomes <files
                    // dir>/12.pins, where the PINS version scan looks.
                    FileUtils.writeBytesToFile(content5Path, content);
                    FileUtils.deleteFile(fileEntry.getPath());
                }
            }
        }
    }

    private String getFos4FileLocation() {
        File fos4FileLocation = SharedAssetStorage.getSecuredStorageDirectory(getApplicationContext());
        SharedAssetStorage.shareFileOrDirectory(fos4FileLocation.getAbsolutePath(), true, true, true);
        return fos4FileLocation.getPath();
    }

    private File getFos5FileLocation() {
        return getApplicationContext().getFilesDir();
    }
}
