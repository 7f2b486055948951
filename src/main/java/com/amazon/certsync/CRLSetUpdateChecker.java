/*
 * Decides whether the device needs a new CRL set by comparing three versions. These are the latest
 * one named in the server's metadata JSON, the highest numbered file on the device, and the one
 * recorded in global settings for the framework. Both public checks first fetch the server version
 * and then write the chosen version into the shared ServerInfo, which the device path builders
 * read afterwards. isSideloadNeeded also weighs a locally supplied file against the last sideload
 * remembered in shared preferences.
 */
package com.amazon.certsync;

import android.provider.Settings;
import android.util.Log;

import com.amazon.securitysyncclient.SecuritySyncManager;
import com.amazon.securitysyncclient.interfaces.Data;
import com.amazon.securitysyncclient.interfaces.UpdateChecker;
import com.amazon.securitysyncclient.utils.DownloadUtils;
import com.amazon.securitysyncclient.utils.FileUtils;
import com.amazon.securitysyncclient.utils.LogUtils;
import com.amazon.securitysyncclient.utils.SharedPrefUtil;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This is the UpdateChecker implementation class for CRLset feature.
 * 
 */
public class CRLSetUpdateChecker implements UpdateChecker {

	private static final String TAG = LogUtils
			.getTag(CRLSetUpdateChecker.class);

	/**
	 * Returned when the metadata can't be downloaded or has no integer latest field.
	 */
	private static final int UNABLE_TO_GET_SERVER_VERSION = -1;

	@Override
	public boolean isUpdateAvailable(Data data) {
		boolean result;
		int latestversionInServer = getLatestVersionInServer(data);

		if (latestversionInServer == UNABLE_TO_GET_SERVER_VERSION) {
			result = false;
		} else {
			// Must be stored before isDownloadNeeded runs, because that method reads the server
			// version back from ServerInfo.
			data.getServerInfo().setLatestVersionInServer(
					latestversionInServer);
			result = isDownloadNeeded(data);
		}
		return result;
	}

	@Override
	public SecuritySyncManager.Action isSideloadNeeded(Data data) {
		SecuritySyncManager.Action resultAction;
		int latestversionInServer = getLatestVersionInServer(data);

		int frameworkVersion = data.getDeviceInfo().getFrameworkVersion(data);
		String sideLoadFileName = data.getDeviceInfo().getSideLoadFileName();
		int sideLoadFileVersion = 0;
		try {
			// Expects a non-null name such as 42.crl, which gives 42; a name with no dot is used
			// whole. A non-numeric stem leaves the version at 0.
			int dot = sideLoadFileName.lastIndexOf(".");
			sideLoadFileVersion = Integer.parseInt(
					dot < 0 ? sideLoadFileName : sideLoadFileName.substring(0, dot));
		} catch (NumberFormatException e) {
			Log.e(TAG, "SideloadFileVersion: Number format exception");
		}

		int lastSuccessfullSideloadVersion = SharedPrefUtil.getInt(
				data.getContext(),
				data.getFeature() + "_last_successfull_sideload_version", 0);

		// Example: server 40, sideload file 42.crl and last successful sideload 0 give SIDELOAD,
		// with the server version set to 42. A failed metadata fetch also gives SIDELOAD.
		if (latestversionInServer == UNABLE_TO_GET_SERVER_VERSION
				|| (latestversionInServer < sideLoadFileVersion && (sideLoadFileVersion != lastSuccessfullSideloadVersion))) {
			data.getServerInfo().setLatestVersionInServer(sideLoadFileVersion);
			resultAction = SecuritySyncManager.Action.SIDELOAD;
		} else {
			data.getServerInfo().setLatestVersionInServer(
					latestversionInServer);
			// Otherwise, server 42 with framework 42 needs nothing, and any other framework
			// version asks for an update.
			if (latestversionInServer == frameworkVersion) {
				resultAction = SecuritySyncManager.Action.NONE;
			} else {
				resultAction = SecuritySyncManager.Action.UPDATE;
			}
		}
		return resultAction;
	}

	private int getLatestVersionInServer(Data data) {
		int latestVersionInServer = UNABLE_TO_GET_SERVER_VERSION;
		String metaData = DownloadUtils
				.downloadUrl(data.getServerInfo().getUpdateUrl());
		if (metaData == null) {
			Log.e(TAG, "Meta data is null.");
		} else {
			try {
				latestVersionInServer = new JSONObject(metaData)
						.getInt(CertSyncConstants.META_DATA_LATEST);
			} catch (JSONException e) {
				Log.e(TAG, "Error while parsing meta data");
			}
		}
		return latestVersionInServer;
	}

	private boolean isDownloadNeeded(Data data) {
		boolean isDownloadNeeded = false;

		long frameworkVersion = Settings.Global.getInt(data.getContext()
				.getContentResolver(),
				CertSyncConstants.CRLSET_FRAMEWORK_VERSION, 0);
		int deviceVersion = data.getDeviceInfo()
				.getLastAvailableVersionInDevice(data);
		int serverVersion = data.getServerInfo().getLatestVersionInServer();
		Log.i(TAG, "FW version: " + frameworkVersion + " server version: "
				+ serverVersion + " Device version: " + deviceVersion);

		// Example: device 41 and server 42 lead to a download. Device 42, server 42 and framework
		// 40 delete 42.crl, rescan and download again. Device 43 and server 42 do nothing.
		if (deviceVersion < serverVersion) {
			Log.d(TAG, "New version available in server.");
			isDownloadNeeded = true;
		} else if (deviceVersion != frameworkVersion
				&& deviceVersion == serverVersion) {
			Log.i(TAG, "Inconsistency in Framework and SecuritySyncClient Crl file versions. ");
			cleanup(data);
			isDownloadNeeded = true;
		}
		return isDownloadNeeded;
	}

	private void cleanup(Data data) {
		FileUtils.deleteFile(data.getDeviceInfo().getFinalFilePath(data));
		// The rescan refreshes the cached device version, so later checks don't count the deleted
		// file.
		data.getDeviceInfo().recalculateVersionInDevice(data);
	}
}
