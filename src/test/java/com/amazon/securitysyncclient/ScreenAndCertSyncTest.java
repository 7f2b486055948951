/*
 * Tests the launcher screen, CertSyncService and the three CRLSet receivers under Robolectric.
 * setUp empties FileProvider's root cache, drops the services queued by the app's own start, and
 * starts a local server offering version 2; stopServer shuts it after each test. The helpers set
 * the network that ConnectivityManager reports, pop the next started service and check that it is
 * CertSyncService, and read the next alarm from AlarmManager's shadow. Services run through Host,
 * which delivers main-thread work until the service stops itself.
 */
package com.amazon.securitysyncclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;

import host.UpdateServer;

/** Jobs 9 to 13: the screen, CertSyncService and the three CRLSet receivers. */
@RunWith(RobolectricTestRunner.class)
public class ScreenAndCertSyncTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private UpdateServer server;

    @Before
    public void setUp() throws Exception {
        Host.forgetFileProviderRoots();
        // Without this, getNextStartedService would first return the services queued when the
        // application was created, not those the test triggers.
        shadowOf(app).clearStartedServices();
        server = Host.serve(UpdateServer.projectKey(), 2);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /**
     * type picks wifi or mobile, and connected sets both the detailed and the plain state to
     * match.
     */
    private static void connect(Context context, int type, boolean connected) {
        NetworkInfo info = ShadowNetworkInfo.newInstance(
                connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                type, 0, true, connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE))
                .setActiveNetworkInfo(info);
    }

    private Intent nextCertSyncService() {
        Intent intent = shadowOf(app).getNextStartedService();
        assertEquals(CertSyncService.class.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /**
     * Null when no alarm is pending.
     */
    private static ShadowAlarmManager.ScheduledAlarm crlAlarm(Context context) {
        return shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
    }

    @Test
    public void startSyncButtonAppendsResultOfSync() {
        CertSyncTestActivity screen = Robolectric.buildActivity(CertSyncTestActivity.class).setup().get();
        TextView message = screen.findViewById(R.id.txtMessage);

        // The sync runs after the click and updates the message later. The test therefore delivers
        // main-thread work until "Finished" appears, within the 30 second limit of Host.waitFor.
        screen.findViewById(R.id.btnStart).performClick();
        Host.waitFor(() -> message.getText().toString().contains("Finished"));

        assertEquals("Sync status: \n Finished and Success", message.getText().toString());
        assertTrue(new File(app.getFilesDir(), "2.crl").exists());
    }

    @Test
    public void startServiceSyncButtonShowsServiceResult() {
        CertSyncTestActivity screen = Robolectric.buildActivity(CertSyncTestActivity.class).setup().get();
        TextView message = screen.findViewById(R.id.txtMessage);

        // The message changes at once on click. The result is appended only after the queued
        // service has been run.
        screen.findViewById(R.id.btnStartService).performClick();
        assertEquals("Service started", message.getText().toString());
        Host.runStartedServices();

        assertEquals("Service started \n Finished and Success", message.getText().toString());
    }

    @Test
    public void certSyncServiceSyncsOnlyAfterAlarmTimeAndBroadcastsToOwnPackage() throws Exception {
        // First run: the result broadcast is addressed to this package with RESULT_OK, and a
        // positive last-sync time is stored.
        Host.runService(new Intent(app, CertSyncService.class));
        Intent result = shadowOf(app).getBroadcastIntents().stream()
                .filter(i -> CertSyncService.NOTIFICATION.equals(i.getAction())).findFirst().get();
        assertEquals(app.getPackageName(), result.getPackage());
        assertEquals(Activity.RESULT_OK, result.getIntExtra(CertSyncService.RESULT, 0));
        long lastSync = Settings.Global.getLong(app.getContentResolver(), "lastCRLSetSyncTime");
        assertTrue(lastSync > 0);

        // Second run straight after the first: it must answer RESULT_CANCELED and leave the stored
        // time unchanged. 2.crl is deleted so the third run can show a fresh download.
        shadowOf(app).clearBroadcastIntents();
        new File(app.getFilesDir(), "2.crl").delete();
        Host.runService(new Intent(app, CertSyncService.class));
        assertEquals("too soon: skipped", Activity.RESULT_CANCELED,
                shadowOf(app).getBroadcastIntents().get(0).getIntExtra(CertSyncService.RESULT, -1));
        assertEquals(lastSync, Settings.Global.getLong(app.getContentResolver(), "lastCRLSetSyncTime"));

        // An alarm_time of "0" lets any elapsed time through. The 2 ms sleep makes sure the clock
        // has moved past the stored sync time before the third run downloads 2.crl again.
        Settings.Global.putString(app.getContentResolver(), "alarm_time", "0");
        Thread.sleep(2);
        Host.runService(new Intent(app, CertSyncService.class));
        assertTrue("alarm time passed: synced again", new File(app.getFilesDir(), "2.crl").exists());
    }

    @Test
    public void alarmReceiverStartsServiceOnWifiElseSetsAlarmAgain() {
        // On wifi the alarm receiver starts CertSyncService and sets no alarm. On mobile it starts
        // nothing and sets the CRLSET_ALARM alarm again.
        connect(app, ConnectivityManager.TYPE_WIFI, true);
        new CRLSetAlarmReceiver().onReceive(app, new Intent("com.amazon.certsyncclient.CRLSET_ALARM"));
        nextCertSyncService();
        assertNull(crlAlarm(app));

        connect(app, ConnectivityManager.TYPE_MOBILE, true);
        new CRLSetAlarmReceiver().onReceive(app, new Intent("com.amazon.certsyncclient.CRLSET_ALARM"));
        assertNull(shadowOf(app).getNextStartedService());
        assertEquals("com.amazon.certsyncclient.CRLSET_ALARM",
                shadowOf(crlAlarm(app).operation).getSavedIntent().getAction());
    }

    @Test
    public void bootSchedulerSetsCrlAlarm() {
        long before = System.currentTimeMillis();
        // Boot must schedule CRLSET_ALARM at least 12 hours after the time read before the call:
        // 12 * 60 * 60 * 1000 = 43,200,000 ms.
        new CRLSetBootScheduler().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        ShadowAlarmManager.ScheduledAlarm alarm = crlAlarm(app);
        assertEquals("com.amazon.certsyncclient.CRLSET_ALARM",
                shadowOf(alarm.operation).getSavedIntent().getAction());
        assertTrue(alarm.getTriggerAtMs() >= before + 12 * 60 * 60 * 1000L);
    }

    @Test
    public void networkChangeStartsServiceOnlyWhenConnected() {
        // Disconnected network info starts nothing. Connected info of the same type then starts
        // CertSyncService.
        NetworkInfo down = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.DISCONNECTED);
        new CRLSetNetworkChangeReceiver().onReceive(app, new Intent(ConnectivityManager.CONNECTIVITY_ACTION)
                .putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, down));
        assertNull(shadowOf(app).getNextStartedService());

        NetworkInfo up = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED);
        new CRLSetNetworkChangeReceiver().onReceive(app, new Intent(ConnectivityManager.CONNECTIVITY_ACTION)
                .putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, up));
        nextCertSyncService();
    }
}
