package com.amazon.certsync.metrics;

/**
 * Defines the metric names used in SecuritySyncClient
 */
public class MetricNames {

    /* CRL set download related metric names */
    public static final String CRLSET_DOWNLOADED = "CRLSET_DOWNLOADED";

    /**
     * Counted when the status is not HTTP OK or the download throws an IOException.
     */
    public static final String CRLSET_DOWNLOAD_FAILED = "CRLSET_DOWNLOAD_FAILED";

    /* CRL set sequenceVerification related metric names */
    public static final String CRLSET_SEQUENCE_VALIDATION_FAILED =
            "CRLSET_SEQUENCE_VALIDATION_FAILED";

    /* CRL set validation related metric names */
    public static final String CRLSET_VALIDATION_FAILED = "CRLSET_VALIDATION_FAILED";

    /**
     * Counted only after the signature is verified and the payload is written.
     */
    public static final String CRLSET_VALIDATED = "CRLSET_VALIDATED";

    /* CRL set sync related metric names */
    public static final String CRLSET_SYNC_TOTAL_TIME = "CRLSET_SYNC_TOTAL_TIME";

    /* certSync metrics */
    public static final String CERT_SYNC_FINISHED = "CERT_SYNC_FINISHED";
    public static final String CERT_SYNC_FAILED = "CERT_SYNC_FAILED";

}
