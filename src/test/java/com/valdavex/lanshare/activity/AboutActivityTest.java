/*
 * Tests the about screen's two network actions against local HTTP servers on system-chosen ports:
 * uploading logs and downloading an update. Each test points an AppConfig server URL at
 * LogServerStub or UpdateServerStub, clicks the matching button, and then polls the main looper
 * with short real sleeps. Polling is needed because the responses arrive from other threads, and
 * only their posted results reach the looper. The @Rule folder holds the log directory, the
 * received uploads and the served file. tearDown destroys the LANService that the upload test
 * creates.
 */
package com.valdavex.lanshare.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.valdavex.lanshare.R;
import com.valdavex.lanshare.service.LANService;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Random;

import app.config.AppConfig;
import app.dialog.AddressDialog;
import standin.LogServerStub;
import standin.UpdateServerStub;

/** The about screen against the stand-ins of the log and update servers. */
@RunWith(RobolectricTestRunner.class)
public class AboutActivityTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    ServiceController<LANService> service;

    @After
    public void tearDown() {
        if (service != null) service.destroy();
    }

    static int freePort() throws IOException {
        // The system picks a free port, and the socket closes before the number is returned, so
        // the caller can bind it.
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    /** Runs the main looper until the latest toast is text (or the test's timeout ends it). */
    static void awaitToast(String text) throws InterruptedException {
        // The latest toast text is null until a toast is shown; calling equals on the expected
        // text avoids a null dereference. The loop ends only on a match.
        while (!text.equals(ShadowToast.getTextOfLatestToast())) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    @Test(timeout = 20000)
    public void logUploadReachesTheStandInWithTheDescriptionAndBothFiles() throws Exception {
        AppConfig.tcpPort = freePort();
        AppConfig.udpPort = freePort();
        // A fresh log folder means the files the server receives come only from this test.
        AppConfig.logDir = tmp.newFolder("logs").getPath();
        service = Robolectric.buildService(LANService.class).create();
        File received = tmp.newFolder("received");
        // The server binds port 0, and port() reports the port it actually got, which is used to
        // build the URL.
        LogServerStub server = new LogServerStub(0, received).start();
        AppConfig.logServer = "http://127.0.0.1:" + server.port();
        try {
            AboutActivity activity = Robolectric.buildActivity(AboutActivity.class).setup().get();
            activity.findViewById(R.id.about_upload_logs).performClick();
            AddressDialog dialog = (AddressDialog) ShadowDialog.getLatestDialog();
            dialog.addressEdit.setText("the chat froze");
            // The positive button sends the text typed into addressEdit as the upload's
            // description.
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

            // The wait ends only when the app shows the toast for a finished upload, so the
            // received files exist before they are read.
            awaitToast("\u4e0a\u4f20\u6210\u529f");
            String day = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
            // upload_1 is the folder for the first upload this server received in the test.
            File upload = new File(received, "upload_1");
            String info = new String(Files.readAllBytes(new File(upload, "info_" + day + ".txt").toPath()), StandardCharsets.UTF_8);
            assertTrue(info, info.contains("Description: the chat froze"));
            assertTrue(new File(upload, "error_" + day + ".txt").isFile());
            String query = new String(Files.readAllBytes(new File(upload, "query.txt").toPath()), StandardCharsets.UTF_8);
            // The query must begin with the upload path and its type parameter.
            assertTrue(query, query.startsWith("/uploadLogs?type="));
            // the manifest's version, shown on the screen and sent with the logs
            assertTrue(query, query.contains("&versionCode=1&versionName=1.0&"));
            assertEquals("Version 1.0 (1)", ((TextView) activity.findViewById(R.id.about_version)).getText().toString());
        } finally {
            server.close();
        }
    }

    @Test(timeout = 20000)
    public void updateDownloadWritesTheServedFileAndOpensTheInstaller() throws Exception {
        // 100 000 bytes from Random seeded with 7 give fixed content, so a truncated or altered
        // download fails assertArrayEquals.
        byte[] apk = new byte[100_000];
        new Random(7).nextBytes(apk);
        File served = tmp.newFile("app.apk");
        Files.write(served.toPath(), apk);
        UpdateServerStub server = new UpdateServerStub(0, served).start();
        AppConfig.updateServer = "http://127.0.0.1:" + server.port();
        try {
            AboutActivity activity = Robolectric.buildActivity(AboutActivity.class).setup().get();
            activity.findViewById(R.id.about_update).performClick();
            Intent install = null;
            // Each pass runs posted tasks and then checks for a started activity; the loop ends
            // once the app fires the install Intent.
            while (install == null) {
                shadowOf(Looper.getMainLooper()).idle();
                install = shadowOf(activity).getNextStartedActivity();
                Thread.sleep(20);
            }
            assertEquals(Intent.ACTION_VIEW, install.getAction());
            assertEquals("application/vnd.android.package-archive", install.getType());
            // The download is written as update.apk in the activity's external cache directory.
            File written = new File(activity.getExternalCacheDir(), "update.apk");
            assertArrayEquals(apk, Files.readAllBytes(written.toPath()));
        } finally {
            server.close();
        }
    }
}
