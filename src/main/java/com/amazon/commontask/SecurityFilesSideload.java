/*
 * Copies a bundled asset, named by the device info's sideload file name, to the same internal path
 * the download writes, so the validator reads either source alike. Returns false when the asset
 * can't be read, otherwise the write's result.
 */
package com.amazon.commontask;

import com.amazon.securitysyncclient.interfaces.Data;
import com.amazon.securitysyncclient.interfaces.Sideload;
import com.amazon.securitysyncclient.utils.FileUtils;
import com.amazon.securitysyncclient.utils.LogUtils;

public class SecurityFilesSideload implements Sideload {
    private static final String TAG = LogUtils.getTag(SecurityFilesSideload.class);

    @Override
    public boolean sideload(Data data) {
        String sideloadFileName =
                data.getDeviceInfo().getSideLoadFileName();
        final byte[] bytes = FileUtils.readFileFromAsset(data.getContext(), sideloadFileName);
        if (bytes != null) {
            // Write the Security files to the internal storage
            return FileUtils.writeBytesToFile(data.getDeviceInfo().getAmazonFilePath(data), bytes);
        } else {
            return false;
        }
    }
}
