/*
 * Holds the settings and derived locations for one CRL-set sync. The API version and base URL are
 * read lazily from settings and cached, and every remote URL is built as
 * "<url>/<apiVersion>/<name>". Local file paths sit in a shared secured storage directory chosen
 * in the constructor, and most are named after the server version, so
 * setLastAvailableVersionInServer must be called before getDeltaURL or the file-path getters;
 * until then they use 0. The device version comes from scanning that directory for .crl files
 * whose base name is an integer.
 */
package com.amazon.certsync;

import android.content.Context;
import android.util.Log;

import com.amazon.android.os.SharedAssetStorage;
import com.amazon.dcp.settings.SettingInteger;
import com.amazon.dcp.settings.SettingString;

import java.io.File;
import java.io.FileFilter;

/**
 * This is the class used to store Configuration
 */
public class CRLSetConfig {

    /** Log tag. */
    public static final String TAG = Utils.getTag(CRLSetConfig.class);

    /**
     * 0 means "not read yet"; if the setting itself yields 0, getEndPointAPIVersion rereads it on
     * every call.
     */
    private int endPointAPIVersion = 0;
    /**
     * An empty string means "not read yet", so getUrl fetches the setting once and then reuses it.
     */
    private String URL = "";

    private String storageLocation;

    /**
     * 0 is treated as unknown by getLastAvailableVersionInDevice, which then rescans the storage
     * directory.
     */
    private int lastAvailableVersionInDevice;
    private int lastAvailableVersionInServer;

    private String signature;
    private Context context;

    public CRLSetConfig(Context context){
        this.context = context;
        // The storage location is resolved here, so the path getters work right after
        // construction.
        setUpStorageLocation();
        lastAvailableVersionInDevice = 0;
        lastAvailableVersionInServer = 0;
    }

    public Context getContext() {
        return context;
    }

    public int getEndPointAPIVersion() {
        if(endPointAPIVersion == 0) {
            // The second argument, 1, is passed as the default for the setting.
            endPointAPIVersion = new SettingInteger("crlset_api_version", 1).getValue();
        }
        return endPointAPIVersion;
    }

    public String getUrl() {
        if(URL.equals("")) {
            URL = new SettingString("crlset_url", "http://revocation-list.example").getValue();
        }
        return URL;
    }

    public String getMetaDataURL() {
        // With base URL U and API version 1 this gives "U/1/meta.json".
        return this.getUrl()+"/"+this.getEndPointAPIVersion()+"/"+"meta.json";
    }

    public String getLatestURL() {
        return this.getUrl()+"/"+this.getEndPointAPIVersion()+"/"+"LATEST";
    }

    public String getDeltaURL() {
        // The delta is named one below the server version: with server version 5 and API version 1
        // the result is "U/1/4".
        int deltaVersion = this.getLastAvailableVersionInServer() - 1;
        return this.getUrl()+"/"+this.getEndPointAPIVersion()+"/"+Integer.toString(deltaVersion);
    }

    public String getAmazonCrlFilePath(){
        // With storage /d and server version 7 this gives "/d/amzncrl_7.crl". Because the name
        // ends in .crl but its base is not an integer, a later recalculateVersionInDevice deletes
        // it.
        return this.getStorageLocation() + "/" + "amzncrl_" + Integer.toString(this.getLastAvailableVersionInServer()) + ".crl";
    }

    public String getInflateFilePath(){
        return this.getStorageLocation() + "/" + "inflate_" + Integer.toString(this.getLastAvailableVersionInServer()) + ".crl";
    }

    public String getDeflatedCrlFilePath(){
        return this.getDeflatedCrlFilePath(this.getLastAvailableVersionInServer());
    }

    public String getDeflatedCrlFilePath(int version) {
        // Only these plain "<version>.crl" names, such as "/d/7.crl", are counted by
        // recalculateVersionInDevice.
        return this.getStorageLocation() + "/" + Integer.toString(version) + ".crl";
    }

    public String getStorageLocation() {
        return storageLocation;
    }

    /**
     * Method receive the SharedAssetStorage and set up the storage location
     */
    private void setUpStorageLocation() {
        File dir = SharedAssetStorage.getSecuredStorageDirectory(this.getContext());
        SharedAssetStorage.shareFileOrDirectory(dir.getAbsolutePath(), true, true, true);
        Log.d(TAG, "Dir path = " + dir.getPath());
        this.storageLocation = dir.getPath();
    }

    /**
     * Matches on the name suffix alone, so a directory ending in ".crl" also passes, which is why
     * the scan checks isDirectory.
     */
    public FileFilter fileFilter = new FileFilter() {
        @Override
        public boolean accept(File file) {
            return file.getName().endsWith(".crl");
        }
    };

    public int recalculateVersionInDevice(){
         // Reset first so the result is the maximum of this scan only, never a value left over
         // from an earlier one.
         lastAvailableVersionInDevice = 0;
         File folder = new File(getStorageLocation());
         File[] files = folder.listFiles(fileFilter);
         // listFiles gives null when the folder is missing or cannot be read; no version is found.
         if (files == null) {
             return lastAvailableVersionInDevice;
         }
            for (final File fileEntry : files) {
                if (!fileEntry.isDirectory()) {
                    String fileName = fileEntry.getName();
                    Log.d(TAG, "Available CRL File : " + fileName);
                    // "12.crl" becomes "12". The pos > 0 test leaves a name that starts with its
                    // only dot, such as ".crl", unchanged, so it fails to parse.
                    int pos = fileName.lastIndexOf(".");
                    if (pos > 0) {
                        fileName = fileName.substring(0, pos);
                    }
                    try {
                        // "-3.crl" parses to -3 and never beats the starting 0, so it is kept but
                        // not counted.
                        int version = Integer.parseInt(fileName);
                        if (lastAvailableVersionInDevice < version) {
                            lastAvailableVersionInDevice = version;
                        }
                    } catch (NumberFormatException e) {
                        Log.e(TAG, "Unknown/unwanted file : " + fileEntry.getName());
                        // Any .crl file whose base name is not an integer, for example an inflate_
                        // or amzncrl_ file, is deleted.
                        Utils.deleteFile(fileEntry.getAbsolutePath());
                    }
                }
            }
            return lastAvailableVersionInDevice;
    }

    /**
     * The calcualted CRL version on device
     */
    public int getLastAvailableVersionInDevice() {
        // Rescans only while the value is 0, so a directory with no versioned files is rescanned
        // on every call.
        if (lastAvailableVersionInDevice == 0) {
            lastAvailableVersionInDevice = recalculateVersionInDevice();
        }
        return lastAvailableVersionInDevice;
    }

    /**
     * Overrides the cached value without touching disk; a later recalculateVersionInDevice
     * replaces it.
     */
    public void setLastAvailableVersionInDevice(int lastAvailableVersionInDevice) {
        this.lastAvailableVersionInDevice = lastAvailableVersionInDevice;
    }

    public int getLastAvailableVersionInServer() {
        return lastAvailableVersionInServer;
    }

    public void setLastAvailableVersionInServer(int lastAvailableVersionInServer) {
        this.lastAvailableVersionInServer = lastAvailableVersionInServer;
    }

    public String getSignature() {
        return signature;
    }

    public void setSignature(String signature) {
        this.signature = signature;
    }

}
