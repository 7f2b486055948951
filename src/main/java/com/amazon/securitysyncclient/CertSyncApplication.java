package com.amazon.securitysyncclient;

import android.app.Application;

import com.amazon.dcp.settings.SettingsCache;

/**
 * Application class that initializes the settings cache.
 */
public class CertSyncApplication extends Application {

    @Override
    public void onCreate() {
        // Application onCreate runs before any activity, service or receiver starts, so settings
        // such as alarm_time are ready when read. The context is set before waiting.
        super.onCreate();
        
        // Set the app context into cache.
        SettingsCache.setContext(getApplicationContext());
        
        // Wait until the initial settings sync has finished.
        SettingsCache.waitForInitialSync();
    }
}
