/*
 * Tests the CRL update path: the sync service fetching and checking a signed file, the update
 * checkers choosing between update, sideload and nothing, and the clean-up tasks. Each test that
 * needs a server starts its own through Host.serve, which also points crlset_url at it, and
 * stopServer shuts it after the test. setUp empties FileProvider's root cache so that content URIs
 * are built from this test's files folder. Versions live in file names such as "3.crl", so most
 * setups only write tiny files with those names.
 */
package com.amazon.securitysyncclient;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Intent;
import android.provider.Settings;

import com.amazon.certsync.CRLSetConfig;
import com.amazon.certsync.CRLSetUpdateChecker;
import com.amazon.certsync.task.CRLSetCleanUpTask;
import com.amazon.commontask.CleanUpTask;
import com.amazon.pins.PINSUpdateChecker;
import com.amazon.securitysyncclient.interfaces.Data;
import com.amazon.securitysyncclient.utils.SharedPrefUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import host.UpdateServer;

/** Job 5, the CRL update from the server, and the update checkers' decisions. */
@RunWith(RobolectricTestRunner.class)
public class CrlUpdateTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Collects arg1 of each reply sent to the recording messenger. The passing sync expects 0 and
     * the run with the wrong key expects 1.
     */
    private final List<Integer> results = new ArrayList<>();
    /**
     * Null when a test starts no server or has already stopped it itself, so stopServer skips it.
     */
    private UpdateServer server;

    @Before
    public void setUp() {
        Host.forgetFileProviderRoots();
    }

    @After
    public void stopServer() {
        if (server != null) {
            server.stop();
        }
    }

    /**
     * Starts the sync service as job 1 would, with a messenger for its reply and job parameters
     * for id 1. It returns only once the service has stopped itself, so the assertions after it
     * see the finished work.
     */
    private void runSyncService() {
        Intent intent = SecuritySyncService.newLaunchIntent(app)
                .putExtra("MESSENGER", Host.recordingMessenger(results))
                .putExtra("job_params", Host.jobParameters(1));
        Host.runService(intent);
    }

    private File file(String name) {
        return new File(app.getFilesDir(), name);
    }

    /**
     * A fresh CRL Data. A non-null name sets the bundled file whose leading number the sideload
     * check compares.
     */
    private static Data crlData(String sideloadFileName) {
        Data data = Host.newData(SecuritySyncManager.Feature.CRL);
        data.getDeviceInfo().setSideLoadFileName(sideloadFileName);
        return data;
    }

    private static void setFrameworkVersion(Application app, int version) {
        Settings.Global.putInt(app.getContentResolver(), "crlset_framework_version", version);
    }

    @Test
    public void syncServiceDownloadsValidatesBroadcastsAndCleansUp() throws Exception {
        // Server offers 2 and 3, and the device holds 1 and 2. Expected: 3 is downloaded and kept,
        // 1 (below both) is removed, 2 stays, the temporary amzncrl_3.crl is gone, the framework
        // version becomes 3, and the broadcast carries "3" and a content URI for 3.crl.
        server = Host.serve(UpdateServer.projectKey(), 2, 3);
        Files.write(file("1.crl").toPath(), new byte[] {1});
        Files.write(file("2.crl").toPath(), new byte[] {2});

        runSyncService();

        assertEquals(List.of(0), results);
        assertArrayEquals("CRL set 3".getBytes(), Files.readAllBytes(file("3.crl").toPath()));
        assertFalse("older than device and server", file("1.crl").exists());
        assertTrue("the device version stays", file("2.crl").exists());
        assertFalse(file("amzncrl_3.crl").exists());
        assertEquals(3, Settings.Global.getInt(app.getContentResolver(), "crlset_framework_version", 0));
        Intent broadcast = shadowOf(app).getBroadcastIntents().stream()
                .filter(i -> "android.intent.action.UPDATE_CRLSET".equals(i.getAction())).findFirst().get();
        assertEquals("3", broadcast.getStringExtra("VERSION"));
        assertEquals("content://com.amazon.securitysyncclient/security_files/3.crl", broadcast.getDataString());
    }

    @Test
    public void fileSignedWithAnotherKeyFailsAndIsDeleted() throws Exception {
        // Signed with a freshly generated key, so the signature check fails. The reply is 1,
        // neither the final nor the temporary file is left, and the framework version stays at the
        // default 0.
        server = Host.serve(Host.otherKey(), 4);

        runSyncService();

        assertEquals(List.of(1), results);
        assertFalse(file("4.crl").exists());
        assertFalse(file("amzncrl_4.crl").exists());
        assertEquals(0, Settings.Global.getInt(app.getContentResolver(), "crlset_framework_version", 0));
    }

    @Test
    public void updateCheckerDownloadsOnlyWhatTheDeviceLacks() throws Exception {
        server = Host.serve(UpdateServer.projectKey(), 5);
        CRLSetUpdateChecker checker = new CRLSetUpdateChecker();

        // No file on the device and 5 on the server, so an update is due.
        assertTrue("newer on server", checker.isUpdateAvailable(crlData(null)));

        Files.write(file("5.crl").toPath(), new byte[] {5});
        // File and framework version both at 5, equal to the server, so nothing is due.
        setFrameworkVersion(app, 5);
        assertFalse("same as framework", checker.isUpdateAvailable(crlData(null)));

        // Framework at 4 while the file says 5: the checker treats the pair as out of step,
        // reports an update and removes 5.crl.
        setFrameworkVersion(app, 4);
        assertTrue("framework out of step", checker.isUpdateAvailable(crlData(null)));
        assertFalse("the inconsistent file is dropped", file("5.crl").exists());

        // With the server gone the version lookup fails, and the checker must answer false rather
        // than throw.
        server.stop();
        server = null;
        assertFalse("server unreachable", checker.isUpdateAvailable(crlData(null)));
    }

    @Test
    public void sideloadDecisionWeighsBundledFileAgainstServerAndFramework() throws Exception {
        CRLSetUpdateChecker checker = new CRLSetUpdateChecker();
        server = Host.serve(UpdateServer.projectKey(), 3);

        // Bundled 7 beats server 3 when nothing has been sideloaded yet. The checker also writes 7
        // into the data's server version.
        Data data = crlData("7.crl");
        assertEquals("sideload newer than server", SecuritySyncManager.Action.SIDELOAD, checker.isSideloadNeeded(data));
        assertEquals(7, data.getServerInfo().getLatestVersionInServer());

        // Once 7 is recorded as sideloaded, the answer turns to UPDATE and the data keeps the
        // server's 3. A fresh Data is built because the previous call overwrote that value.
        SharedPrefUtil.putInt(app, "CRL_last_successfull_sideload_version", 7);
        data = crlData("7.crl");
        assertEquals("already sideloaded", SecuritySyncManager.Action.UPDATE, checker.isSideloadNeeded(data));
        assertEquals(3, data.getServerInfo().getLatestVersionInServer());

        // Framework already at the server's 3 and bundle 1 older gives NONE. A name with no
        // leading number also gives NONE.
        setFrameworkVersion(app, 3);
        assertEquals(SecuritySyncManager.Action.NONE, checker.isSideloadNeeded(crlData("1.crl")));
        assertEquals("no version in the name", SecuritySyncManager.Action.NONE, checker.isSideloadNeeded(crlData("crl")));

        // When the server is unreachable, a bundled 1 is still sideloaded even though the
        // framework holds 3.
        server.stop();
        server = null;
        assertEquals("server unreachable", SecuritySyncManager.Action.SIDELOAD,
                checker.isSideloadNeeded(crlData("1.crl")));
    }

    @Test
    public void pinsSideloadOnlyWhenNewerThanLastSideload() {
        // No server is started here; only the sideload record decides. Bundle 3 with no record
        // gives SIDELOAD and writes 3 as the server version, while a record of 3 or 4 gives NONE.
        PINSUpdateChecker checker = new PINSUpdateChecker();
        Data data = Host.newData(SecuritySyncManager.Feature.PINS);
        data.getDeviceInfo().setSideLoadFileName("3.pins");

        assertEquals(SecuritySyncManager.Action.SIDELOAD, checker.isSideloadNeeded(data));
        assertEquals(3, data.getServerInfo().getLatestVersionInServer());
        SharedPrefUtil.putInt(app, "PINS_last_successfull_sideload_version", 3);
        assertEquals(SecuritySyncManager.Action.NONE, checker.isSideloadNeeded(data));
        SharedPrefUtil.putInt(app, "PINS_last_successfull_sideload_version", 4);
        assertEquals("older", SecuritySyncManager.Action.NONE, checker.isSideloadNeeded(data));
        data.getDeviceInfo().setSideLoadFileName("emptypins");
        assertEquals("no version in the name", SecuritySyncManager.Action.NONE, checker.isSideloadNeeded(data));
    }

    @Test
    public void cleanUpKeepsDeviceAndServerVersionsAndOtherNames() throws Exception {
        // The device holds 1, 2 and 6 plus names that carry no CRL version, and the server says 2.
        // Only 1.crl is expected to go: 2 is the server version, 6 is the newest on the device,
        // and 1.pins belongs to the other feature.
        for (String name : new String[] {"1.crl", "2.crl", "6.crl", "notes.crl", "1.pins"}) {
            Files.write(file(name).toPath(), new byte[] {0});
        }
        Data data = crlData(null);
        data.getServerInfo().setLatestVersionInServer(2);
        // Called before the clean-up runs so that the data holds the device side of the
        // comparison. Its return value is not used.
        data.getDeviceInfo().getLastAvailableVersionInDevice(data);

        new CleanUpTask().execute(data);

        assertFalse(file("1.crl").exists());
        assertTrue(file("2.crl").exists());
        assertTrue(file("6.crl").exists());
        assertTrue("other feature's file", file("1.pins").exists());
    }

    @Test
    public void olderCleanUpFindsNoVersionAndSetsNextAlarmWhenStorageIsMissing() {
        // The storage folder is deleted first. The task must still return SUCCESS, set the next
        // alarm, and report 0 as the device version.
        CRLSetConfig config = new CRLSetConfig(app);
        assertTrue(new File(config.getStorageLocation()).delete());

        assertEquals(CRLSetCleanUpTask.TaskResult.SUCCESS, new CRLSetCleanUpTask().execute(config));
        assertNotNull(shadowOf(app.getSystemService(AlarmManager.class)).getNextScheduledAlarm());
        assertEquals(0, config.getLastAvailableVersionInDevice());
    }
}
