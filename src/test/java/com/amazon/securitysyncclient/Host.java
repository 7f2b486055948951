package com.amazon.securitysyncclient;

import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Messenger;
import android.os.PersistableBundle;
import android.provider.Settings;
import android.support.v4.content.FileProvider;

import com.amazon.securitysyncclient.factory.DataFactory;
import com.amazon.securitysyncclient.factory.DeviceInfoFactory;
import com.amazon.securitysyncclient.factory.ServerInfoFactory;
import com.amazon.securitysyncclient.interfaces.Data;
import com.amazon.securitysyncclient.scheduler.SecuritySyncSchedulerService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.util.List;
import java.util.function.BooleanSupplier;

import host.UpdateServer;

/**
 * Does the system's part on the Robolectric host: runs the services that the app started and the
 * jobs that it scheduled, delivering main-thread work (broadcasts, replies) while they run.
 */
final class Host {

    private static final long TIMEOUT_MS = 30000;

    private Host() {
    }

    /**
     * Starts the stand-in update server with a payload for each version, signed with key, and
     * points the crlset_url setting at it.
     */
    static UpdateServer serve(PrivateKey key, int... versions) throws IOException {
        File payloads = Files.createTempDirectory("crlsets").toFile();
        for (int version : versions) {
            Files.write(new File(payloads, "" + version).toPath(), ("CRL set " + version).getBytes());
        }
        UpdateServer server = new UpdateServer(payloads, key);
        Settings.Global.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                "crlset_url", server.start());
        return server;
    }

    /**
     * FileProvider keeps the roots of its paths in a static cache; each test has files folders of
     * its own, so the cache is emptied before each test that shares a file.
     */
    static void forgetFileProviderRoots() {
        ((java.util.Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
    }

    /** A Messenger, as the job service hands one on, that adds each result (arg1) to results. */
    static Messenger recordingMessenger(List<Integer> results) {
        return new Messenger(new Handler(Looper.getMainLooper(), msg -> results.add(msg.arg1)));
    }

    /** Runs each service started so far, and those that they start, to the end. */
    static void runStartedServices() {
        Intent intent;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            runService(intent);
        }
    }

    /** Creates the service of the intent, hands it the intent and waits until it stops itself. */
    static void runService(Intent intent) {
        try {
            Class<? extends Service> type =
                    Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
            ServiceController<? extends Service> service =
                    Robolectric.buildService(type, intent).create().startCommand(0, 1);
            waitFor(() -> shadowOf(service.get()).isStoppedBySelf());
            service.destroy();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Runs each job that the app scheduled once. */
    static void runScheduledJobs() {
        JobScheduler scheduler = (JobScheduler) RuntimeEnvironment.getApplication()
                .getSystemService(Context.JOB_SCHEDULER_SERVICE);
        for (JobInfo job : scheduler.getAllPendingJobs()) {
            runJob(job.getId());
        }
    }

    /** Starts the job with this id in the app's job service and waits until it is finished. */
    static SecuritySyncSchedulerService runJob(int jobId) {
        ServiceController<SecuritySyncSchedulerService> service =
                Robolectric.buildService(SecuritySyncSchedulerService.class).create();
        service.get().onStartJob(jobParameters(jobId));
        waitFor(() -> {
            runStartedServices();
            return shadowOf(service.get()).getIsJobFinished();
        });
        return service.get();
    }

    /** The parameters that the system hands a job service for the job with this id. */
    static JobParameters jobParameters(int jobId) {
        return new JobParameters(null, null, jobId, new PersistableBundle(),
                null, null, 0, false, false, false, null, null, null);
    }

    /** A fresh feature Data, built as the app builds one. */
    static Data newData(SecuritySyncManager.Feature feature) {
        return DataFactory.getData(RuntimeEnvironment.getApplication(), DeviceInfoFactory.getDeviceInfo(feature),
                ServerInfoFactory.getServerInfo(feature), feature);
    }

    /** A private key other than the project's. */
    static PrivateKey otherKey() throws GeneralSecurityException {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        return generator.generateKeyPair().getPrivate();
    }

    /** Delivers main-thread work until done holds. */
    static void waitFor(BooleanSupplier done) {
        long end = System.currentTimeMillis() + TIMEOUT_MS;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
