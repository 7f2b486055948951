package com.amazon.securitysyncclient;

public final class BuildConfig { 
    public final static boolean DEBUG = false; 
}
