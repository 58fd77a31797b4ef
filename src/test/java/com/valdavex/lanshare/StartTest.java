/*
 * Exercises the first start through StartApp's steps on freshly chosen free ports and checks three
 * paths. Agreeing and granting storage access reaches the main screen with a listening service
 * whose tabs switch pages. Disagreeing finishes the hello screen without starting anything.
 * Refusing storage access brings a toast and a new InfoDialog. The @Before method writes the ports
 * before any app code runs, and the @After method destroys the LANService a test left behind
 * through its static instance.
 */
package com.valdavex.lanshare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.google.android.material.tabs.TabLayout;
import com.valdavex.lanshare.activity.DataCenterActivity;
import com.valdavex.lanshare.activity.HelloActivity;
import com.valdavex.lanshare.service.LANService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;

import app.dialog.InfoDialog;

/** The start: consent, storage permission, the main screen and the LAN service. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    int tcpPort;

    @Before
    public void ports() throws IOException {
        // Port 0 lets the system choose a free port; both sockets close when the try ends, which
        // frees the two numbers just before the service binds them.
        try (ServerSocket tcp = new ServerSocket(0); DatagramSocket udp = new DatagramSocket(0)) {
            tcpPort = tcp.getLocalPort();
            StartApp.usePorts(tcpPort, udp.getLocalPort());
        }
    }

    @After
    public void stopService() {
        if (LANService.instance != null) {
            // onDestroy is called directly because StartApp built the service without a controller
            // that this class keeps.
            LANService.instance.onDestroy();
        }
    }

    static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    @Test(timeout = 30000)
    public void firstStartReachesMainScreenWithServiceListening() throws Exception {
        DataCenterActivity main = StartApp.startFirstRun();

        assertTrue(prefs().getBoolean("privacy_agree", false));
        assertNotNull(LANService.instance);
        assertNotNull(main.filesFragment.viewPager);
        // A connect that completes within 5000 ms shows the service's TCP listener is up on the
        // port written in ports().
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress("127.0.0.1", tcpPort), 5000);
            assertTrue(socket.isConnected());
        }
        // The user goes through every page by its tab: files (apps, photos, music, files, search), then chat
        ((TabLayout) main.bottomBar).getTabAt(1).select();
        // Selecting bottom tab 1 shows the files page; each inner tab index must then equal the
        // pager's current item, so selecting tab 3 must show page 3.
        for (int tab = 0; tab < main.filesFragment.tabLayout.getTabCount(); tab++) {
            main.filesFragment.tabLayout.getTabAt(tab).select();
            StartApp.idle(100);
            assertEquals(tab, main.filesFragment.viewPager.getCurrentItem());
        }
        ((TabLayout) main.bottomBar).getTabAt(0).select();
        StartApp.idle(100);
        assertEquals(0, main.pager.getCurrentItem());
    }

    @Test(timeout = 20000)
    public void declinedConsentClosesTheApp() {
        HelloActivity hello = StartApp.launch().get();
        StartApp.clickDialog(R.id.privacy_layout_disagree);

        assertTrue(hello.isFinishing());
        // The default here is true, so the assert passes only if the app explicitly stored false.
        assertFalse(prefs().getBoolean("privacy_agree", true));
        // null means the declined path started no activity at all.
        assertNull(shadowOf(hello).getNextStartedActivity());
    }

    @Test(timeout = 20000)
    public void refusedPermissionAsksAgainWithToast() {
        HelloActivity hello = StartApp.launch().get();
        StartApp.clickDialog(R.id.privacy_layout_agree);
        StartApp.clickDialog(R.id.info_layout_right);
        // The first dialog is kept so the one shown after the refusal can be told apart as a
        // separate instance.
        Dialog first = ShadowDialog.getLatestDialog();
        // With allow false no grant is made, so the app sees the access as still missing.
        StartApp.answerAllFilesAccess(hello, false);

        assertEquals(hello.getString(R.string.authorize_file_access_permission), ShadowToast.getTextOfLatestToast());
        Dialog again = ShadowDialog.getLatestDialog();
        assertTrue(again instanceof InfoDialog && again != first && again.isShowing());
        // openDataCenter would finish the hello screen
        assertFalse(hello.isFinishing());
    }
}
