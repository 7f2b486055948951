/*
 * Holds the string keys, default values and file name parts shared by the CRL set classes.
 */
package com.amazon.certsync;

/**
 * Constants used with CRLset feature
 * 
 */
public class CertSyncConstants {

	public static final String CRLSET_INTENT_ACTION = "android.intent.action.UPDATE_CRLSET";

	
	/**
	 * Global settings key for the framework's CRL set version; CRLSetDeviceInfo and
	 * CRLSetUpdateChecker read it and setFrameworkVersion writes it.
	 */
	public static final String CRLSET_FRAMEWORK_VERSION = "crlset_framework_version";
	
	/**
	 * Passed with DCP_KEY_CRLSET_URL to build the base URL setting in CRLSetServerInfo.
	 */
	public static final String URL = "http://updates.example";
	
	public static final String URL_SEPARATOR = "/";
	
	public static final String END_POINT_META_DATA = "meta.json";
	
	public static final String END_POINT_LATEST = "LATEST";

	/**
	 * Integer field read from the metadata JSON as the latest server version.
	 */
	public static final String META_DATA_LATEST = "latest";

	public static final int API_VERSION = 1;

	public static final String DCP_KEY_CRLSET_URL = "crlset_url";
	
	public static final String DCP_KEY_CRLSET_API_VERSION = "crlset_api_version";
	
	public static final String DCP_KEY_ALARM_TIME = "alarm_time";

	/**
	 * 1000 * 60 * 60 * 12 = 43,200,000 ms, which is 12 hours.
	 */
	public static final long ALARM_TIME = 1000 * 60 * 60 * 12;

	public static final String LAST_CRLSET_SYNC_TIME = "lastCRLSetSyncTime";
	
	public static final String INFLATE = "inflate_";
	
	public static final String CRL_EXTENSION = ".crl";
	
	public static final String AMAZON_CRL_FILEPATH_PREFIX = "amzncrl_";

	public static final String EXTRA_CONTENT_PATH = "CONTENT_PATH";
	public static final String EXTRA_VERSION = "VERSION";
	public static final String EXTRA_SIGNATURE = "SIGNATURE";
	public static final String EXTRA_REQUIRED_HASH = "REQUIRED_HASH";
	
	public static final String ENCRYPTION_ALGORITHM = "RSA";
	
}
