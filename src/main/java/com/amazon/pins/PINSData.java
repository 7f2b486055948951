/*
 * Bundles the application context, the device-side info, the server-side info and the feature tag
 * into one Data object. The sync flow passes it to each checker and task, and they reach shared
 * state through its getters.
 */
package com.amazon.pins;

import android.content.Context;

import com.amazon.securitysyncclient.SecuritySyncManager;
import com.amazon.securitysyncclient.interfaces.Data;
import com.amazon.securitysyncclient.interfaces.DeviceInfo;
import com.amazon.securitysyncclient.interfaces.ServerInfo;

/**
 *
 * Entity which holds PINS specific entities which is passed around in the flow.
 */
public class PINSData implements Data {

    private final Context mContext;

    private final ServerInfo mServerInfo;

    private final DeviceInfo mDeviceInfo;

    private final SecuritySyncManager.Feature mFeature;

    /**
     * References are stored as given, with no null checks. The server info stays mutable, so a
     * value one step sets on it, such as a sideloaded version, is seen by every later step holding
     * this object.
     */
    public PINSData(final Context context, final DeviceInfo deviceInfo, final ServerInfo serverInfo,
            final SecuritySyncManager.Feature feature) {
        mContext = context;
        mDeviceInfo = deviceInfo;
        mServerInfo = serverInfo;
        mFeature = feature;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Context getContext() {
        return mContext;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public ServerInfo getServerInfo() {
        return mServerInfo;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public DeviceInfo getDeviceInfo() {
        return mDeviceInfo;
    }

    /** {@inheritDoc}
     */
    @Override
    public SecuritySyncManager.Feature getFeature() {
        return mFeature;
    }
}
