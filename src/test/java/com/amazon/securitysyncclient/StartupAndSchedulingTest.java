/*
 * Tests the app's start, boot handling, the scheduler and the job service. Robolectric creates the
 * application before each test, so its start has already queued services; the first test reads
 * that queue as left, and the later tests clear it first. jobs is the host's JobScheduler, where
 * the tests read job 0 (the one-off sideload) and job 1 (the periodic CRL check). Services and
 * jobs run through Host, and stopServer shuts down a server when a test started one.
 */
package com.amazon.securitysyncclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;

import com.amazon.securitysyncclient.scheduler.Scheduler;
import com.amazon.securitysyncclient.scheduler.SecuritySyncSchedulerService;
import com.amazon.securitysyncclient.utils.SharedPrefUtil;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

import host.UpdateServer;

/** Jobs 1 to 4: app start, boot, the scheduler and the job service. */
@RunWith(RobolectricTestRunner.class)
public class StartupAndSchedulingTest {

    /**
     * 60 * 60 * 1000 = 3,600,000 ms. It is written to alarm_time as text and compared with the job
     * interval.
     */
    private static final long ONE_HOUR = 60 * 60 * 1000L;

    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowApplication shadowApp = shadowOf(app);
    private final JobScheduler jobs = (JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE);
    private UpdateServer server;

    @After
    public void stopServer() {
        if (server != null) {
            server.stop();
        }
    }

    @Test
    public void appStartAsksForSideloadAndStartsMigration() {
        // The queue must hold exactly the Scheduler, asked for a sideload, then OtaHandler, and
        // nothing after them.
        assertTrue(app instanceof SecuritySyncApplication);
        Intent scheduler = shadowApp.getNextStartedService();
        assertEquals(Scheduler.class.getName(), scheduler.getComponent().getClassName());
        assertEquals(SecuritySyncConstants.MSG_SIDELOAD,
                scheduler.getIntExtra(SecuritySyncConstants.SCHEDULER_ACTION, -1));
        assertEquals(OtaHandler.class.getName(), shadowApp.getNextStartedService().getComponent().getClassName());
        assertNull(shadowApp.getNextStartedService());
    }

    @Test
    public void appStartDisablesPinsOnlyWhenTurnedOffSinceLastRunAndSchedulesOnlyAfterUpdate() {
        shadowApp.clearStartedServices();
        // The stored version equals the package's "1.0" and pinning updates are off. onCreate must
        // only ask to disable pins and schedule nothing.
        Settings.Global.putString(app.getContentResolver(), "security_sync_client_app_version", "1.0");
        Settings.Global.putString(app.getContentResolver(), "is_cert_pinning_update_enabled", "false");
        app.onCreate();
        Intent disable = shadowApp.getNextStartedService();
        assertEquals(SideloadEventService.class.getName(), disable.getComponent().getClassName());
        assertEquals(SideloadEventService.MSG_DISABLE_PINS, disable.getIntExtra(SideloadEventService.ACTION, 0));
        assertNull("same version: nothing scheduled", shadowApp.getNextStartedService());

        // With the PINS flag already false from the last run, nothing is started again.
        SharedPrefUtil.putBoolean(app, SecuritySyncManager.Feature.PINS.toString(), false);
        app.onCreate();
        assertNull("already off at the last run", shadowApp.getNextStartedService());

        // An older stored "0.9" makes onCreate start the Scheduler. With the migration marked
        // complete, OtaHandler is not started.
        Settings.Global.putString(app.getContentResolver(), "security_sync_client_app_version", "0.9");
        SharedPrefUtil.putBoolean(app, OtaHandler.IS_FOS4_FOS5_OTA_MIGRATION_COMPLETE, true);
        app.onCreate();
        assertEquals(Scheduler.class.getName(), shadowApp.getNextStartedService().getComponent().getClassName());
        assertNull("migrated: no OtaHandler", shadowApp.getNextStartedService());

        // Compared as text, "1.10" sorts below "1.9". The test expects 1.9 to 1.10 to count as an
        // update, so the versions must be compared by their number parts.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionName = "1.10";
        Settings.Global.putString(app.getContentResolver(), "security_sync_client_app_version", "1.9");
        app.onCreate();
        assertEquals("1.9 to 1.10", Scheduler.class.getName(), shadowApp.getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void bootClearsSideloadFlagAndSchedulesPeriodicCrlCheck() {
        shadowApp.clearStartedServices();
        // Boot must clear this flag and ask the Scheduler for a CRL check. Running the Scheduler
        // then schedules job 1 as periodic, with the one hour from alarm_time as its interval, and
        // stores that interval in CRLalarm_time.
        SharedPrefUtil.putBoolean(app, SecuritySyncConstants.IS_SIDELOAD_ALARM_SET, true);
        Settings.Global.putString(app.getContentResolver(), "alarm_time", "" + ONE_HOUR);

        new BootCompleteReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));

        assertFalse(SharedPrefUtil.getBoolean(app, SecuritySyncConstants.IS_SIDELOAD_ALARM_SET, true));
        Intent scheduler = shadowApp.getNextStartedService();
        assertEquals(SecuritySyncConstants.MSG_CRL_UPDATE_CHECK,
                scheduler.getIntExtra(SecuritySyncConstants.SCHEDULER_ACTION, -1));
        Host.runService(scheduler);
        JobInfo job = jobs.getPendingJob(1);
        assertTrue(job.isPeriodic());
        assertEquals(ONE_HOUR, job.getIntervalMillis());
        assertEquals(ONE_HOUR, SharedPrefUtil.getLong(app, "CRLalarm_time", 0));
    }

    @Test
    public void schedulerSchedulesSideloadJobOnce() {
        // The first queued service is the Scheduler from app start, and it schedules the one-off
        // job 0. A second run after cancelAll schedules nothing.
        Intent first = shadowApp.getNextStartedService();
        Host.runService(first);
        assertNotNull(jobs.getPendingJob(0));
        assertFalse(jobs.getPendingJob(0).isPeriodic());
        jobs.cancelAll();
        Host.runService(first);
        assertTrue("the flag keeps it from being scheduled again", jobs.getAllPendingJobs().isEmpty());
    }

    @Test
    public void sideloadJobStartsSideloadServiceWithMessenger() {
        shadowApp.clearStartedServices();
        SecuritySyncSchedulerService service =
                Robolectric.buildService(SecuritySyncSchedulerService.class).create().get();
        // onStartJob returning true means the work goes on after the call. The sideload service is
        // started later, so the test waits for it, then checks its action, its messenger and job
        // parameters with id 0.
        assertTrue(service.onStartJob(Host.jobParameters(0)));
        Intent[] started = new Intent[1];
        Host.waitFor(() -> (started[0] = shadowApp.getNextStartedService()) != null);
        assertEquals(SideloadEventService.class.getName(), started[0].getComponent().getClassName());
        assertEquals(SideloadEventService.MSG_SIDELOAD, started[0].getIntExtra("action", 0));
        assertNotNull(started[0].getParcelableExtra("MESSENGER"));
        assertEquals(0, ((JobParameters) started[0].getParcelableExtra("job_params")).getJobId());
    }

    @Test
    public void crlJobRunsSyncServiceFinishesAndReschedulesWhenAlarmTimeChanged() throws Exception {
        shadowApp.clearStartedServices();
        server = Host.serve(host.UpdateServer.projectKey());
        // Stored interval one hour, setting two hours. After job 1 runs it is rescheduled at 2 *
        // 3,600,000 = 7,200,000 ms, and the stored value follows.
        SharedPrefUtil.putLong(app, "CRLalarm_time", ONE_HOUR);
        Settings.Global.putString(app.getContentResolver(), "alarm_time", "" + 2 * ONE_HOUR);
        // Counted before the job so that, after onDestroy, the test can wait for the count to
        // return to this value.
        long threads = workerThreads();

        SecuritySyncSchedulerService service = Host.runJob(1);

        assertTrue(shadowOf(service).getIsJobFinished());
        assertEquals(2 * ONE_HOUR, jobs.getPendingJob(1).getIntervalMillis());
        assertEquals(2 * ONE_HOUR, SharedPrefUtil.getLong(app, "CRLalarm_time", 0));

        service.onDestroy();
        Host.waitFor(() -> workerThreads() == threads);
    }

    /** The job service's live worker threads. */
    private static long workerThreads() {
        // Counts the live threads whose names end with the job service's simple class name.
        return Thread.getAllStackTraces().keySet().stream()
                .filter(t -> t.getName().endsWith(SecuritySyncSchedulerService.class.getSimpleName())).count();
    }
}
