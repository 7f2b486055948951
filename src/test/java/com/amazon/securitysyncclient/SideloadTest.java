/*
 * Tests the sideload service's handling of bundled files, the disabling of pins, and the move of
 * files out of the secured storage. Each run goes through Host.runService, which waits until the
 * service stops itself; sideload runs carry a recording messenger, so their replies land in
 * results. frameworkBroadcasts keeps only the broadcasts with a VERSION extra, keyed by action, so
 * it expects at most one such broadcast per action. setUp clears FileProvider's root cache, and
 * stopServer shuts down a server when a test started one.
 */
package com.amazon.securitysyncclient;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.provider.Settings;

import com.amazon.android.os.SharedAssetStorage;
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
import java.util.Map;
import java.util.stream.Collectors;

import host.UpdateServer;

/** Jobs 6 to 8: sideload of the bundled files, disabling pins, the migration. */
@RunWith(RobolectricTestRunner.class)
public class SideloadTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Integer> results = new ArrayList<>();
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
     * action picks the work, MSG_SIDELOAD or MSG_DISABLE_PINS.
     */
    private void runSideloadService(int action) {
        Host.runService(SideloadEventService.newLaunchIntent(app)
                .putExtra(SideloadEventService.ACTION, action)
                .putExtra("MESSENGER", Host.recordingMessenger(results)));
    }

    private Map<String, String> frameworkBroadcasts() {
        return shadowOf(app).getBroadcastIntents().stream().filter(i -> i.hasExtra("VERSION"))
                .collect(Collectors.toMap(Intent::getAction, i -> i.getStringExtra("VERSION")));
    }

    @Test
    public void sideloadAppliesBundledFilesAndStoresVersions() throws Exception {
        // A server with no versions. The bundled version 1 files are applied: the pins file must
        // start with bytes 1, 0, 0, 0, both broadcasts carry "1", both sideload records and the
        // pins framework version are 1, and the app version setting reads "1.0".
        server = Host.serve(UpdateServer.projectKey());

        runSideloadService(SideloadEventService.MSG_SIDELOAD);

        assertEquals(List.of(0), results);
        assertTrue(new File(app.getFilesDir(), "1.crl").exists());
        byte[] pins = Files.readAllBytes(new File(app.getFilesDir(), "1.pins").toPath());
        assertArrayEquals(new byte[] {1, 0, 0, 0}, java.util.Arrays.copyOf(pins, 4));
        assertEquals(Map.of("android.intent.action.UPDATE_CRLSET", "1", "android.intent.action.UPDATE_PINS", "1"),
                frameworkBroadcasts());
        assertEquals(1, SharedPrefUtil.getInt(app, "CRL_last_successfull_sideload_version", 0));
        assertEquals(1, SharedPrefUtil.getInt(app, "PINS_last_successfull_sideload_version", 0));
        assertEquals(1, Settings.Global.getInt(app.getContentResolver(), "pins_framework_version", 0));
        assertEquals("1.0", Settings.Global.getString(app.getContentResolver(), "security_sync_client_app_version"));
    }

    @Test
    public void disablePinsAppliesEmptyPinsOnlyWhenPinningUpdatesAreOff() throws Exception {
        // With the pinning-update setting unset, disabling does nothing. Once it is "false", a
        // 2.pins of bytes 2, 0, 0, 0 is written, only UPDATE_PINS is broadcast, and the PINS flag
        // is stored as false.
        runSideloadService(SideloadEventService.MSG_DISABLE_PINS);
        assertFalse("pinning updates on", new File(app.getFilesDir(), "2.pins").exists());

        Settings.Global.putString(app.getContentResolver(), "is_cert_pinning_update_enabled", "false");
        runSideloadService(SideloadEventService.MSG_DISABLE_PINS);

        assertArrayEquals(new byte[] {2, 0, 0, 0},
                Files.readAllBytes(new File(app.getFilesDir(), "2.pins").toPath()));
        assertEquals(Map.of("android.intent.action.UPDATE_PINS", "2"), frameworkBroadcasts());
        assertFalse(SharedPrefUtil.getBoolean(app, SecuritySyncManager.Feature.PINS.toString(), true));
    }

    @Test
    public void migrationMovesSecuredStorageFilesIntoFilesFolder() throws Exception {
        // A pins file is planted in the secured storage. OtaHandler must move it byte for byte
        // into the files folder and record the migration as complete.
        File storage = SharedAssetStorage.getSecuredStorageDirectory(app);
        Files.write(new File(storage, "3.pins").toPath(), new byte[] {3, 0, 0, 0});

        Host.runService(OtaHandler.newLaunchIntent(app));

        assertFalse(new File(storage, "3.pins").exists());
        assertArrayEquals(new byte[] {3, 0, 0, 0},
                Files.readAllBytes(new File(app.getFilesDir(), "3.pins").toPath()));
        assertTrue(SharedPrefUtil.getBoolean(app, OtaHandler.IS_FOS4_FOS5_OTA_MIGRATION_COMPLETE, false));
    }
}
