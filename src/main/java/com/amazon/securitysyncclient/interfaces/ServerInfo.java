package com.amazon.securitysyncclient.interfaces;

/**
 * Holds a feature's server settings and update state. Only the latest server version and the
 * signature have setters, so they are the only values this interface lets callers change. Every
 * other value is fixed by the implementation.
 */
public interface ServerInfo {

    /**
     * This field specifies the url used to check for updates.
     */
    String getUpdateUrl();

    /**
     * This field specifies the latest version available on the server.
     */
    int getLatestVersionInServer();


    void setLatestVersionInServer(int version);


    /**
     * This field specifies the download url for the latest version of the feature file
     * @return url
     */
    String getLatestDownloadUrl();

    /**
     *  This field is used to set the signature string
     */
    void setSignature(String signature);

    /**
     * This field gets the Signature string from the metadata of the file.
     */
    String getSignature();

    /**
     *  This field specifies the string used to check if the file is correctly decrypted or not.
     */
    String getMagicString();

    /**
     * This field specifies the algorithm used for encryption and decryption.
     * @return algorithm to be used
     */
    String getEncrptionAlgorithm();

    /**
     * This field used to get the Endpoint API version.The API version decides the Endpoint URL.
     */
    int getEndPointAPIVersion();

    /**
     * This field is used to save the length of the header-length.
     */
    int getHeaderLength();

    /**
     * This field is used to save the length of the signature.
     */
    int getSignatureLength();
}
