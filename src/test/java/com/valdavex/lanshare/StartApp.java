/*
 * Drives the app's first start under Robolectric as a chain of static steps that other tests
 * reuse. usePorts writes ports into the default preferences and reloads AppConfig. launch
 * registers MusicService's binder and sets up storage before HelloActivity is created. clickDialog
 * and answerAllFilesAccess act as the user, and openDataCenter and startService pick up the
 * Intents the app queued. Every step that sets app work going ends with an idle, so posted
 * main-looper tasks run before the next step reads dialogs or started Intents. run chains these
 * steps and then keeps stepping the looper, so the service's real sockets go on being served.
 */
package com.valdavex.lanshare;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.valdavex.lanshare.activity.DataCenterActivity;
import com.valdavex.lanshare.activity.HelloActivity;
import com.valdavex.lanshare.service.LANService;
import com.valdavex.lanshare.service.MusicService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.time.Duration;

import app.config.AppConfig;

/**
 * The start command (README, "Start"): Robolectric hosts the app as Android would. It launches
 * HelloActivity with the real App, agrees to the privacy terms and grants the storage permission
 * as a user would, reaches DataCenterActivity with LANService running on real sockets, prints the
 * addresses it serves and keeps the main looper running until the process is stopped.
 * Ports: -Dlanshare.tcpPort=... -Dlanshare.udpPort=... (default: the app's settings).
 * Not named *Test, so the test run leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    /** Writes the ports to the app's settings and reads the settings again, as the app does at its start. */
    public static void usePorts(int tcpPort, int udpPort) {
        // commit writes synchronously, so the settings read on the next line already hold both
        // ports.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putInt("tcpPort", tcpPort).putInt("udpPort", udpPort).commit();
        AppConfig.init(App.instance.settings);
    }

    /** Runs what is posted to the main looper, letting its clock move on by millis. */
    public static void idle(long millis) {
        // idleFor moves the paused looper's clock forward by millis and runs every task due up to
        // then; idle(0) runs only what is already due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Taps a view of the dialog shown last. */
    public static void clickDialog(int viewId) {
        // Only the most recently shown dialog is reachable, so callers must click in the order the
        // app shows its dialogs; if the view id is not in that dialog, findViewById gives null and
        // performClick throws NullPointerException.
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(viewId).performClick();
        // The click may post follow-up work, such as dismissing this dialog or showing the next
        // one; running it here lets the next getLatestDialog see that result.
        idle(0);
    }

    /**
     * Android binds the services the app asks for; Robolectric hands bindService a binder only for
     * a service registered here. The app binds MusicService (the music page).
     */
    public static MusicService bindServices() {
        android.app.Application app = RuntimeEnvironment.getApplication();
        // create() runs onCreate; onBind(null) is called once here, so every later bindService for
        // this ComponentName gets this same binder.
        MusicService music = Robolectric.buildService(MusicService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MusicService.class), music.onBind(null));
        return music;
    }

    /** The user opens the app: HelloActivity, the launcher. */
    public static ActivityController<HelloActivity> launch() {
        // Registration comes before the activity is set up, so a bind made while the activity is
        // being created already finds the binder.
        bindServices();
        // The device's shared storage, which Robolectric leaves out, and no all-files access
        // granted yet (Robolectric allows every app op by default)
        ShadowEnvironment.addExternalDir("emulated");
        android.app.Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode("android:manage_external_storage",
                app.getApplicationInfo().uid, app.getPackageName(), AppOpsManager.MODE_DEFAULT);
        // setup drives create, start, resume and visibility in one call, so dialogs shown at
        // startup exist once it returns; idle(0) then runs whatever they posted.
        ActivityController<HelloActivity> hello = Robolectric.buildActivity(HelloActivity.class).setup();
        idle(0);
        return hello;
    }

    /**
     * The system's all-files-access screen that PermissionUtil opened: the user allows (or not)
     * and comes back.
     */
    public static void answerAllFilesAccess(Activity activity, boolean allow) {
        if (allow) {
            // The grant is made before the result is delivered, so any check the activity makes on
            // receiving the result sees the user's answer.
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.MANAGE_EXTERNAL_STORAGE);
        }
        ShadowActivity shadow = shadowOf(activity);
        // The activity's pending request is popped here; if the activity made none, asked is null
        // and the next line throws.
        ShadowActivity.IntentForResult asked = shadow.getNextStartedActivityForResult();
        // The result code is the same for both answers; only the grant above tells them apart.
        shadow.receiveResult(asked.intent, Activity.RESULT_CANCELED, null);
        idle(0);
    }

    /** Android starting the activity HelloActivity asked for. */
    public static DataCenterActivity openDataCenter(Activity hello) {
        // This pops the next Intent the hello screen started, and the code relies on it being the
        // one for DataCenterActivity; passing the Intent on keeps its extras for the new activity.
        Intent intent = shadowOf(hello).getNextStartedActivity();
        return Robolectric.buildActivity(DataCenterActivity.class, intent).setup().get();
    }

    /** Android creating and starting the service the activity asked for. */
    public static LANService startService() {
        // This pops the Intent queued by the activity's startService; startCommand(0, 1) delivers
        // it with flags 0 and startId 1.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        LANService service = Robolectric.buildService(LANService.class, intent).create().startCommand(0, 1).get();
        idle(0);
        return service;
    }

    /** A first start: consent, permission, main screen and service. */
    public static DataCenterActivity startFirstRun() {
        HelloActivity hello = launch().get();
        // The order matters: the privacy dialog's agree comes first, then the info dialog's right
        // button, which leads to the all-files request that answerAllFilesAccess answers.
        clickDialog(R.id.privacy_layout_agree);
        clickDialog(R.id.info_layout_right);
        answerAllFilesAccess(hello, true);
        DataCenterActivity main = openDataCenter(hello);
        startService();
        return main;
    }

    @Test
    public void run() throws InterruptedException {
        // Integer.getInteger reads system properties and falls back to the current AppConfig
        // ports; for example, -Dlanshare.tcpPort=9000 on its own keeps the UDP port from the
        // settings.
        usePorts(Integer.getInteger("lanshare.tcpPort", AppConfig.tcpPort), Integer.getInteger("lanshare.udpPort", AppConfig.udpPort));
        DataCenterActivity main = startFirstRun();
        // A second of looper time lets delayed startup work run before the address text is read.
        idle(1000);
        System.out.println("LAN Share is running (stop it with Ctrl-C)");
        System.out.println("Web address: " + main.addressView.getText());
        System.out.println("TCP port: " + AppConfig.tcpPort + " (LAN protocol and HTTP)");
        System.out.println("UDP port: " + AppConfig.udpPort);
        System.out.flush();
        // Each pass sleeps 10 ms of real time and then moves the looper 10 ms, which keeps its
        // clock roughly in step with the wall clock; the loop never exits, so the process has to
        // be killed.
        while (true) {
            Thread.sleep(10);
            idle(10);
        }
    }
}
