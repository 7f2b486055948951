package com.amazon.securitysyncclient;

/**
 *
 * Constants common across plugins and features are added here.
 */
public class SecuritySyncConstants {

    /**
     * Backoff period in between trial period is 5 hours. Let it not be configurble.
     */
    public static final long BACKOFF_TIME = 5 * 60 * 60 * 1000;

    /**
     * Feature name literals.
     */
    public static final String PINS = "pins";
    public static final String CRL = "crl";

    public static final String SECURITY_SYNC_VERSION = "security_sync_client_app_version";

    /**
     * One byte, the 1 in PINSServerInfo's 261-byte header length.
     */
    public static final int HEADER_VERSION_LENGTH = 1;

    public static final String HEADER_SEQUENCE = "Sequence";

    /**
     * BootCompleteReceiver resets this to false on every boot.
     */
    public static final String IS_SIDELOAD_ALARM_SET = "is_sideload_alarm_set";
    
    public static final String EXTRA_JOB_PARAMS = "job_params";

    /**
     * Values to indicate what third party has to do.
     */
    public static final int MSG_NO_ACTION = -1;

    public static final int MSG_SIDELOAD = 0;

    /**
     * Sent by BootCompleteReceiver; the app update path sends MSG_SIDELOAD instead.
     */
    public static final int MSG_CRL_UPDATE_CHECK = 1;

    public static final int MSG_PUBLISH_RESULT = 1000;

    public static final String EXTRA_MESSENGER = "MESSENGER";

    public static final String EXTRA_VALUE_REQUIRED_HASH = "NONE";

    public static final String URL_SEPARATOR = "/";

    /**
     * Values to indicate what task succeeded or what task failed.
     */
    public static final int TASK_SUCCEEDED = 0;

    public static final int TASK_FAILED = 1;

    /**
     * Constant time at which the sideload alarm has to wake up.
     */
    public static final long SIDELOAD_JOB_SCHEDULER_TIME = 0;

    public static final String KEY_ALARM_TIME_SUFFIX = "alarm_time";

    /**
     * Appended to the feature's string form, giving one stored key per feature.
     */
    public static final String LAST_SUCCESSFULL_SIDELOAD_VERSION = "_last_successfull_sideload_version";

    public static final String SCHEDULER_ACTION = "scheduler_action";
}
