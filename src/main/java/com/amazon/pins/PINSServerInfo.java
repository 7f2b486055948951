/*
 * Holds the server-side values the PINS flow compares against: a mutable latest version and
 * signature set by other steps, plus fixed header parameters for a PINS file (magic text, header
 * length, signature length, API version and signature algorithm). Both URL getters return null, in
 * line with the update checker, which reports only sideloads and never a download.
 */
package com.amazon.pins;

import com.amazon.securitysyncclient.interfaces.ServerInfo;

/**
 *
 * Info provided by server such as latest version etc available in server.
 */
public class PINSServerInfo implements ServerInfo {

    /**
     * PINS File related string constants.
     */
    public static final String HASH_ENCRYPTION_ALGORITHM = "SHA512withRSA";

    private static final String HEADER_MAGIC = "PINS";

    private static final int API_VERSION = 1;

    private static final int HEADER_TOTAL_LENGTH = 261;

    // Signature length 2048 bits
    private static final int SIGNATURE_LENGTH = 256;

    /**
     * Latest version available in server.
     */
    private int mLastAvailableVersionInServer;

    /**
     * Signature representing the file.
     */
    private String mSignature;

    /**
     * {@inheritDoc}
     */
    @Override
    public String getUpdateUrl() {
        return null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getLatestDownloadUrl() {
        return null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getLatestVersionInServer() {
        // Stays 0 until setLatestVersionInServer is called. The device path builders and the
        // sequence validator all read this value, so they depend on it being set first.
        return mLastAvailableVersionInServer;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setLatestVersionInServer(int latestVersion) {
        // The sideload check sets this from the sideload file's name when that version is newer
        // than the last successful one.
        mLastAvailableVersionInServer = latestVersion;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setSignature(String signature) {
        mSignature = signature;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getSignature() {
        return mSignature;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getEndPointAPIVersion() {
        return API_VERSION;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getMagicString() {
        return HEADER_MAGIC;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getHeaderLength() {
        return HEADER_TOTAL_LENGTH;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getSignatureLength() {
        return SIGNATURE_LENGTH;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getEncrptionAlgorithm() {
        return HASH_ENCRYPTION_ALGORITHM;
    }
}
