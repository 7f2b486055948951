package com.amazon.securitysyncclient.metrics;

/**
 * This class is to store all the names of the metric to be used throughout the Security Sync Client
 */
public class MetricNames {
    // Metric names
    public static final String SYNC_FAILED = "SYNC_FAILED";
    public static final String DOWNLOADED = "DOWNLOADED";
    public static final String DOWNLOAD_FAILED = "DOWNLOAD_FAILED";
    public static final String VALIDATED = "VALIDATED";
    public static final String VALIDATION_FAILED = "VALIDATION_FAILED";
    /**
     * The recorded string is SIDELOAD_SUCESS, which differs from the constant's name. Queries must
     * use the string value, and changing it splits this counter's data.
     */
    public static final String SIDELOAD_SUCCEEDED = "SIDELOAD_SUCESS";
    public static final String SIDELOAD_FAILED = "SIDELOAD_FAILED";
    public static final String SEQUENCE_VALIDATION_FAILED = "SEQUENCE_VALIDATION_FAILED";
    public static final String SYNC_FINISHED = "SYNC_FINISHED";
    public static final String SYNC_TOTAL_TIME = "SYNC_TOTAL_TIME";
}
