/*
 * Holds the server side of CRL set sync. It builds the metadata and download URLs from a base URL
 * and an API version, each read from settings once. It keeps the latest server version and the
 * signature that other code sets, and returns fixed header and signature parameters.
 */
package com.amazon.certsync;

import com.amazon.dcp.settings.SettingInteger;
import com.amazon.dcp.settings.SettingString;
import com.amazon.securitysyncclient.interfaces.ServerInfo;

/**
 * This is the ServerInfo implementation for CRLset feature.
 * 
 * 
 */
public class CRLSetServerInfo implements ServerInfo {

	/**
	 * Set by CRLSetUpdateChecker, either from the metadata or from a sideload file name; the
	 * device path builders read it.
	 */
	private int mLastAvailableVersionInServer;

	private String mUrl = "";

	public static final String HASH_ENCRYPTION_ALGORITHM = "SHA256withRSA";

	private static final String HEADER_MAGIC = "CRL";

	private int mEndPointAPIVersion = 0;

	private static final int HEADER_TOTAL_LENGTH = 260;

	private static final int SIGNATURE_LENGTH = 256;

	private String mSignature;

	@Override
	public String getUpdateUrl() {
		// With API version 1 this yields the base URL followed by /1/meta.json, and
		// getLatestDownloadUrl yields the base URL followed by /1/LATEST.
		return getUrl() + CertSyncConstants.URL_SEPARATOR
				+ getEndPointAPIVersion() + CertSyncConstants.URL_SEPARATOR
				+ CertSyncConstants.END_POINT_META_DATA;
	}

	@Override
	public String getLatestDownloadUrl() {
		return getUrl() + CertSyncConstants.URL_SEPARATOR
				+ getEndPointAPIVersion() + CertSyncConstants.URL_SEPARATOR
				+ CertSyncConstants.END_POINT_LATEST;
	}

	@Override
	public int getEndPointAPIVersion() {
		// Zero marks the value as not loaded, so a setting value of 0 would be read again on each
		// call.
		if (mEndPointAPIVersion == 0) {
			SettingInteger settingInteger = new SettingInteger(
					CertSyncConstants.DCP_KEY_CRLSET_API_VERSION,
					CertSyncConstants.API_VERSION);
			mEndPointAPIVersion = settingInteger.getValue();
		}
		return mEndPointAPIVersion;
	}

	private String getUrl() {
		// The empty string plays the same role for the base URL.
		if (mUrl.equals("")) {
			SettingString settingString = new SettingString(
					CertSyncConstants.DCP_KEY_CRLSET_URL,
					CertSyncConstants.URL);
			mUrl = settingString.getValue();
		}
		return mUrl;
	}

	@Override
	public int getLatestVersionInServer() {
		return this.mLastAvailableVersionInServer;
	}

	@Override
	public void setLatestVersionInServer(int latestVersionInServer) {
		mLastAvailableVersionInServer = latestVersionInServer;
	}

	@Override
	public void setSignature(String signature) {
		this.mSignature = signature;
	}

	@Override
	public String getSignature() {
		return this.mSignature;
	}

	@Override
	public String getMagicString() {
		return HEADER_MAGIC;
	}

	@Override
	public int getHeaderLength() {
		return HEADER_TOTAL_LENGTH;
	}

	@Override
	public int getSignatureLength() {
		return SIGNATURE_LENGTH;
	}

	@Override
	public String getEncrptionAlgorithm() {
		return HASH_ENCRYPTION_ALGORITHM;
	}
}
