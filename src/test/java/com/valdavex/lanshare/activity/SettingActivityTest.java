/*
 * Checks that the settings screen stores what the user types or picks in the default preferences,
 * and that the stored values take effect. A new TCP port moves the service's listener once the
 * user returns to the main screen. Out-of-range or empty ports are refused with a toast. Ticked
 * search file types survive a reload of AppConfig. A theme pick is stored and pushed to a
 * connected WebSocket client. setUp writes free ports and reloads AppConfig from AppPreferences so
 * that each test starts from them. tearDown destroys whichever service exists: the one a test
 * built, or the one StartApp started.
 */
package com.valdavex.lanshare.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.valdavex.lanshare.R;
import com.valdavex.lanshare.service.LANService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import android.app.Activity;

import com.valdavex.lanshare.StartApp;

import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;

import app.config.AppConfig;
import app.dialog.InfoDialog;
import share.ClientRegistry;
import app.dialog.InputDialog;
import app.io.AppPreferences;

/** The settings screen: a port typed there is where the service listens after the restart. */
@RunWith(RobolectricTestRunner.class)
public class SettingActivityTest {
    SharedPreferences prefs;
    ServiceController<LANService> service;

    static int freePort() throws IOException {
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    @Before
    public void setUp() throws IOException {
        prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        // commit writes synchronously, so the init on the next line reads both new ports.
        prefs.edit().putInt("tcpPort", freePort()).putInt("udpPort", freePort()).commit();
        AppConfig.init(new AppPreferences(RuntimeEnvironment.getApplication()));
    }

    @After
    public void tearDown() {
        AppConfig.openFreePassword = false;
        if (service != null) {
            service.destroy();
        } else if (LANService.instance != null) {
            LANService.instance.onDestroy();
        }
    }

    /** Opens a row's input dialog, types value and presses OK. */
    static InputDialog type(SettingActivity activity, int row, String value) {
        // Clicking the row opens its InputDialog; the dialog is returned so callers can check
        // whether it stayed open after OK.
        activity.findViewById(row).performClick();
        InputDialog dialog = (InputDialog) ShadowDialog.getLatestDialog();
        dialog.editText.setText(value);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs work posted by the OK click, such as dismissing the dialog, before the caller
        // checks it.
        shadowOf(Looper.getMainLooper()).idle();
        return dialog;
    }

    static boolean accepts(int port) {
        // A completed connect means something is listening on the port; a refused one throws
        // IOException and yields false.
        try (Socket socket = new Socket("127.0.0.1", port)) {
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    @Test(timeout = 30000)
    public void changedTcpPortIsWhereTheServiceListensAfterTheRestart() throws Exception {
        int oldPort = AppConfig.tcpPort;
        DataCenterActivity main = StartApp.startFirstRun();
        // Before the change, the service listens on the port written in setUp.
        assertTrue(accepts(oldPort));

        // Settings opened from the main screen's menu; the port typed there, then back
        main.onMenuItemClick(new RoboMenuItem(R.id.menu_settings));
        // Settings is started for a result; the queued Intent is popped and used to build the
        // screen as Android would.
        ShadowActivity.IntentForResult opened = shadowOf(main).getNextStartedActivityForResult();
        ActivityController<SettingActivity> screen = Robolectric.buildActivity(SettingActivity.class, opened.intent).setup();
        int newPort = freePort();
        type(screen.get(), R.id.setting_tcp_port, String.valueOf(newPort));
        // Pressing OK writes the new port to preferences immediately.
        assertEquals(newPort, prefs.getInt("tcpPort", 0));
        screen.get().finish();
        // This delivers the return to the main screen; the new port is already stored, and the
        // result code carries no data.
        shadowOf(main).receiveResult(opened.intent, Activity.RESULT_CANCELED, null);
        screen.pause().stop().destroy();

        boolean moved = false;
        // The restart happens on its own schedule, so the loop polls up to 100 times at 100 ms,
        // about 10 seconds, until the new port accepts and the old one refuses.
        for (int i = 0; i < 100 && !moved; i++) {
            moved = accepts(newPort) && !accepts(oldPort);
            if (!moved) Thread.sleep(100);
        }
        assertTrue(moved);
        assertEquals(newPort, AppConfig.tcpPort);
    }

    @Test(timeout = 20000)
    public void outOfRangePortIsRefused() {
        int before = prefs.getInt("udpPort", 0);
        SettingActivity activity = Robolectric.buildActivity(SettingActivity.class).setup().get();
        // 80 is below 1000, so it is outside the allowed range.
        AlertDialog dialog = type(activity, R.id.setting_udp_port, "80");
        // The dialog stays open after a refusal, so the user can correct the value.
        assertTrue(dialog.isShowing());
        assertEquals(before, prefs.getInt("udpPort", 0));
        assertEquals(activity.getString(R.string.number_between_1000_and_65535), ShadowToast.getTextOfLatestToast());
        assertTrue(!activity.portChanged);

        // an empty field gets the same message
        ShadowToast.reset();
        assertTrue(type(activity, R.id.setting_udp_port, "").isShowing());
        assertEquals(activity.getString(R.string.number_between_1000_and_65535), ShadowToast.getTextOfLatestToast());
    }

    @Test(timeout = 20000)
    public void tickedSearchFileTypesAreSaved() {
        // All six file types start unticked, so only the click below can set one.
        AppConfig.fileTypes = new boolean[6];
        SettingActivity activity = Robolectric.buildActivity(SettingActivity.class).setup().get();
        activity.findViewById(R.id.setting_search_file_types).performClick();
        InfoDialog dialog = (InfoDialog) ShadowDialog.getLatestDialog();
        // The RecyclerView creates no item views until it is measured and laid out; a 1000 by 1000
        // layout gives the positions used below their view holders.
        dialog.listView.measure(0, 0);
        dialog.listView.layout(0, 0, 1000, 1000);
        dialog.listView.findViewHolderForAdapterPosition(2).itemView.performClick(); // Audio
        dialog.rightButtonLayout.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Reading the preferences again proves the tick was saved, not just kept in memory: index
        // 2 is now true and index 0 is still false.
        AppConfig.init(new AppPreferences(RuntimeEnvironment.getApplication())); // read back, as at the next start
        assertTrue(AppConfig.fileTypes[2]);
        assertTrue(!AppConfig.fileTypes[0]);
    }

    @Test(timeout = 20000)
    public void themeChangeIsStoredAndReachesAWebSocketClient() throws Exception {
        AppConfig.webServerEnabled = true;
        AppConfig.openFreePassword = true;
        service = Robolectric.buildService(LANService.class).create();
        Socket socket = null;
        // The listener may not be up yet, so the connect is retried up to 50 times, 100 ms apart.
        for (int i = 0; i < 50 && socket == null; i++) {
            try {
                socket = new Socket("127.0.0.1", AppConfig.tcpPort);
            } catch (IOException e) {
                Thread.sleep(100);
            }
        }
        try (Socket browser = socket) {
            OutputStream out = browser.getOutputStream();
            InputStream in = browser.getInputStream();
            out.write(("GET /ws HTTP/1.1\r\nHost: 127.0.0.1\r\nUpgrade: websocket\r\nConnection: Upgrade\r\n"
                    + "Sec-WebSocket-Key: dGhlIHNhbXBsZSBub25jZQ==\r\nSec-WebSocket-Version: 13\r\n\r\n").getBytes(StandardCharsets.UTF_8));
            out.flush();
            ByteArrayOutputStream head = new ByteArrayOutputStream();
            while (!head.toString("ISO-8859-1").endsWith("\r\n\r\n")) head.write(in.read());
            assertTrue(head.toString("ISO-8859-1"), head.toString("ISO-8859-1").startsWith("HTTP/1.1 101"));
            while (ClientRegistry.clients.isEmpty()) Thread.sleep(20);

            SettingActivity activity = Robolectric.buildActivity(SettingActivity.class).setup().get();
            activity.findViewById(R.id.setting_theme).performClick();
            InfoDialog dialog = (InfoDialog) ShadowDialog.getLatestDialog();
            RecyclerView list = dialog.listView;
            list.measure(0, 0);
            list.layout(0, 0, 1000, 1000);
            // List position 1 is stored as theme_mode 2, as the assert below requires.
            list.findViewHolderForAdapterPosition(1).itemView.performClick(); // Dark
            dialog.rightButtonLayout.performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(2, prefs.getInt("theme_mode", 0));

            // Frames from the server are unmasked, so the second byte is the length itself; this
            // read expects a payload under 126 bytes.
            assertEquals(0x81, in.read());
            byte[] data = new byte[in.read()];
            int off = 0;
            while (off < data.length) off += in.read(data, off, data.length - off);
            JSONObject message = JSON.parseObject(new String(data, StandardCharsets.UTF_8));
            // The pushed message must carry cmd 3 and the theme "dark".
            assertEquals(3, message.getIntValue("cmd"));
            assertEquals("dark", message.getString("theme"));
        }
    }
}
