package com.amazon.securitysyncclient.utils;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Context;

import com.amazon.securitysyncclient.scheduler.SecuritySyncSchedulerService;

public class JobSchedulerUtil {

    /**
     * Sets one time job which will be scheduled with JobSchedular API
     * @param context context of application.
     */
    public static void setOneTimeJob(final Context context, final int id, final long delay) {
        JobScheduler jobScheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        JobInfo.Builder jobInfoBuilder = new JobInfo.Builder(id,
                SecuritySyncSchedulerService.getComponentName(context));
        // Both job kinds wait for an unmetered network.
        jobInfoBuilder.setRequiredNetworkType(JobInfo.NETWORK_TYPE_UNMETERED);
        // 0 means no minimum latency, so the job runs once unmetered network is available.
        if (delay != 0) {
            jobInfoBuilder.setMinimumLatency(delay);
        }
        jobScheduler.schedule(jobInfoBuilder.build());
    }

    /**
     * Sets periodic job which will be scheduled with JobSchedular API
     * @param context context of application.
     */
    public static void setPeriodicJob(final Context context, final int id, final long duration) {
        JobScheduler jobScheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        JobInfo.Builder jobInfoBuilder = new JobInfo.Builder(id,
                SecuritySyncSchedulerService.getComponentName(context));
        jobInfoBuilder.setRequiredNetworkType(JobInfo.NETWORK_TYPE_UNMETERED);
        // The interval is in milliseconds; the platform enforces its own minimum period.
        jobInfoBuilder.setPeriodic(duration);
        // Scheduling an ID that already exists replaces the pending job.
        jobScheduler.schedule(jobInfoBuilder.build());
    }
}
