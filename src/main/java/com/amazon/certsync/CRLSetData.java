/*
 * Bundles the context, device info, server info and feature into the single Data argument that the
 * CRLSetDeviceInfo, CRLSetServerInfo and CRLSetUpdateChecker methods receive, so each can reach
 * the others through it.
 */
package com.amazon.certsync;

import android.content.Context;

import com.amazon.securitysyncclient.SecuritySyncManager;
import com.amazon.securitysyncclient.interfaces.Data;
import com.amazon.securitysyncclient.interfaces.DeviceInfo;
import com.amazon.securitysyncclient.interfaces.ServerInfo;

/**
 * This is the Data implementation for CRLset feature.
 * 
 * 
 */
public class CRLSetData implements Data {

	private final Context mContext;
	private final DeviceInfo mDeviceInfo;
	private final ServerInfo mServerInfo;
	private final SecuritySyncManager.Feature mFeature;

	/**
	 * Stores the four references as given, with no null checks; the fields are final, so any
	 * changing state, such as the server version, is held inside the DeviceInfo and ServerInfo
	 * objects.
	 */
	public CRLSetData(Context context, DeviceInfo deviceInfo,
			ServerInfo serverInfo, SecuritySyncManager.Feature feature) {
		this.mContext = context;
		this.mDeviceInfo = deviceInfo;
		this.mServerInfo = serverInfo;
		this.mFeature = feature;
	}

	@Override
	public Context getContext() {
		return this.mContext;
	}

	@Override
	public ServerInfo getServerInfo() {
		return this.mServerInfo;
	}

	@Override
	public DeviceInfo getDeviceInfo() {
		return this.mDeviceInfo;
	}

	@Override
	public SecuritySyncManager.Feature getFeature() {
		return this.mFeature;
	}

}
