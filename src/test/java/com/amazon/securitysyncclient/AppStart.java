/*
 * Boots the whole app under Robolectric against a local update server that offers CRL set 2, then
 * plays the system's part and prints what a user and the framework would see. startServer writes
 * the payload and starts the server once for the class. start points the crlset_url setting at it,
 * runs the app's services and jobs, then builds the launcher screen and prints its buttons, its
 * message, the broadcasts carrying a VERSION extra and the files folder. stopServer shuts the
 * server down after the test.
 */
package com.amazon.securitysyncclient;

import android.app.Application;
import android.content.Intent;
import android.provider.Settings;
import android.widget.Button;
import android.widget.TextView;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.io.File;
import java.nio.file.Files;

import host.UpdateServer;

/**
 * The start: runs the app in Robolectric, its host, against the stand-in update server, and prints
 * the launcher screen and what the app broadcast. Run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    private static UpdateServer sServer;
    private static String sUrl;

    @BeforeClass
    public static void startServer() throws Exception {
        // Payload files are named by version number alone, so the single file "2" makes 2 the
        // latest version the server offers.
        File payloads = Files.createTempDirectory("crlsets").toFile();
        Files.write(new File(payloads, "2").toPath(), "CRL set 2: no revoked certificates\n".getBytes());
        sServer = new UpdateServer(payloads);
        sUrl = sServer.start();
        System.out.println("Update server: " + sUrl + " (latest CRL set: 2)");
    }

    @AfterClass
    public static void stopServer() {
        sServer.stop();
    }

    @Test
    public void start() {
        // The host has created the application from the manifest; the settings point at the server.
        Application app = RuntimeEnvironment.getApplication();
        Settings.Global.putString(app.getContentResolver(), "crlset_url", sUrl);
        System.out.println("Application: " + app.getClass().getName());

        // Services run first, because starting the app only queues services. The jobs those
        // services scheduled run next, and a second pass runs the services those jobs started.
        Host.runStartedServices();
        Host.runScheduledJobs();
        Host.runStartedServices();

        CertSyncTestActivity screen = Robolectric.buildActivity(CertSyncTestActivity.class).setup().get();
        System.out.println("Screen " + screen.getTitle() + ":");
        System.out.println("  [" + ((Button) screen.findViewById(R.id.btnStart)).getText() + "]");
        System.out.println("  [" + ((Button) screen.findViewById(R.id.btnStartService)).getText() + "]");
        System.out.println("  " + ((TextView) screen.findViewById(R.id.txtMessage)).getText());
        System.out.println("Broadcast to the framework:");
        for (Intent intent : Shadows.shadowOf(app).getBroadcastIntents()) {
            if (intent.hasExtra("VERSION")) {
                System.out.println("  " + intent.getAction() + " VERSION " + intent.getStringExtra("VERSION")
                        + " " + intent.getData());
            }
        }
        System.out.println("Files folder: " + String.join(", ", app.getFilesDir().list()));
    }
}
