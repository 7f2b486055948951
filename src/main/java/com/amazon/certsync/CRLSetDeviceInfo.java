/*
 * Handles the device side of CRL set sync. It scans the app's files directory for versioned .crl
 * files and builds the paths for downloaded, inflated and final files from the server version held
 * in Data. It also reads and writes the version the framework has recorded in global settings. The
 * highest numeric file name is cached in mLastAvailableVersionInDevice, which
 * getLastAvailableVersionInDevice fills on demand and recalculateVersionInDevice resets and
 * refills.
 */
package com.amazon.certsync;

import android.provider.Settings;

import com.amazon.dcp.settings.SettingLong;
import com.amazon.securitysyncclient.interfaces.Data;
import com.amazon.securitysyncclient.interfaces.DeviceInfo;
import com.amazon.securitysyncclient.utils.FileUtils;
import com.amazon.securitysyncclient.utils.LogUtils;

import java.io.File;
import java.io.FileFilter;

/**
 * This is the DeviceInfo implementation for CRLset feature.
 * 
 */
public class CRLSetDeviceInfo implements DeviceInfo {

	public static final String DCP_KEY_ALARM_TIME = "alarm_time";

	private static final String TAG = LogUtils.getTag(CRLSetDeviceInfo.class);

	private static final int DEFAULT_FRAMEWORK_VERSION = 0;

	/**
	 * Zero also means "not yet scanned", so a directory with no numbered files is scanned again on
	 * every getLastAvailableVersionInDevice call.
	 */
	private int mLastAvailableVersionInDevice = 0;

	private String mSideLoadFileName;

	public FileFilter mFileFilter = new FileFilter() {
		@Override
		public boolean accept(File file) {
			return file.getName().endsWith(CertSyncConstants.CRL_EXTENSION);
		}
	};

	@Override
	public int getLastAvailableVersionInDevice(Data data) {
		if (mLastAvailableVersionInDevice == 0) {
			mLastAvailableVersionInDevice = recalculateVersionInDevice(data);
		}
		return mLastAvailableVersionInDevice;
	}

	@Override
	public int recalculateVersionInDevice(Data data) {
		// Reset first so that a rescan after files were deleted can lower the cached version
		// instead of keeping the old maximum.
		mLastAvailableVersionInDevice = 0;
		File folder = getStorageLocation(data);
		if (folder == null || folder.listFiles(mFileFilter) == null) {
			LogUtils.logd(TAG, "Folder is null or I/O exception");
		} else {
			for (final File fileEntry : folder.listFiles(mFileFilter)) {
				if (!fileEntry.isDirectory()) {
					String fileName = fileEntry.getName();
					LogUtils.logd(TAG, "Available CRL File : " + fileName);
					// For 42.crl the stem is 42; a name that starts with the dot, such as .crl,
					// keeps its whole name and fails to parse.
					int pos = fileName.lastIndexOf(".");
					if (pos > 0)
						fileName = fileName.substring(0, pos);
					try {
						int latestVersion = Integer.parseInt(fileName);
						if (mLastAvailableVersionInDevice < latestVersion)
							mLastAvailableVersionInDevice = latestVersion;
					} catch (NumberFormatException nfe) {
						LogUtils.logd(TAG, "Unknown/unwanted file : "
								+ fileEntry.getName());
						FileUtils.deleteFile(fileEntry.getAbsolutePath());
					}
				}
			}
		}
		return mLastAvailableVersionInDevice;
	}

	@Override
	public File getStorageLocation(Data data) {
		return data.getContext().getFilesDir();
	}

	@Override
	public String getAmazonFilePath(Data data) {
		// For server version 42 this gives the files directory followed by /amzncrl_42.crl.
		// getInflatedFilePath gives inflate_42.crl and getFinalFilePath gives 42.crl, the only one
		// of the three names the directory scan counts as a version.
		return getStorageLocation(data) + CertSyncConstants.URL_SEPARATOR
				+ CertSyncConstants.AMAZON_CRL_FILEPATH_PREFIX
				+ Integer.toString(data.getServerInfo()
						.getLatestVersionInServer())
				+ CertSyncConstants.CRL_EXTENSION;
	}

	@Override
	public String getFinalFilePath(Data data) {
		return data.getContext().getFilesDir() + CertSyncConstants.URL_SEPARATOR
				+ Integer.toString(data.getServerInfo()
						.getLatestVersionInServer())
				+ CertSyncConstants.CRL_EXTENSION;
	}

	@Override
	public String getInflatedFilePath(Data data) {
		return getStorageLocation(data) + CertSyncConstants.URL_SEPARATOR
				+ CertSyncConstants.INFLATE
				+ Integer.toString(data.getServerInfo()
						.getLatestVersionInServer())
				+ CertSyncConstants.CRL_EXTENSION;
	}

	@Override
	public FileFilter getFileFilter() {
		return this.mFileFilter;
	}

	@Override
	public String getSideLoadFileName() {
		return mSideLoadFileName;
	}

	@Override
	public void setSideLoadFileName(String sideLoadFileName) {
		this.mSideLoadFileName = sideLoadFileName;
	}

	@Override
	public int getFrameworkVersion(Data data) {
		// Reads the same global setting key that CRLSetUpdateChecker.isDownloadNeeded reads, and
		// returns 0 when the key is unset.
		return Settings.Global.getInt(data.getContext().getContentResolver(),
				CertSyncConstants.CRLSET_FRAMEWORK_VERSION, DEFAULT_FRAMEWORK_VERSION);
	}

	@Override
	public void setFrameworkVersion(Data data, int frameworkVersion) {
		Settings.Global.putInt(data.getContext().getContentResolver(),
				CertSyncConstants.CRLSET_FRAMEWORK_VERSION, frameworkVersion);
	}

	@Override
	public String getSdcardFileName(Data data) {
		// Has no directory and no extension, so version 42 gives amzncrl_42.
		return CertSyncConstants.AMAZON_CRL_FILEPATH_PREFIX
				+ data.getServerInfo().getLatestVersionInServer();
	}

	@Override
	public long getAlarmWakeUpTime() {
		// The key has the same value as CertSyncConstants.DCP_KEY_ALARM_TIME, and ALARM_TIME holds
		// 12 hours in milliseconds.
		SettingLong settingLong = new SettingLong(DCP_KEY_ALARM_TIME,
				CertSyncConstants.ALARM_TIME);
		long alarmTime = settingLong.getValue();
		LogUtils.logd(TAG, "Alarm wakeup time (ms) : " + alarmTime);
		return alarmTime;
	}

	@Override
	public String getFrameworkIntent() {
		return CertSyncConstants.CRLSET_INTENT_ACTION;
	}

	@Override
	public boolean isFeatureEnabled() {
		return true;
	}
}
