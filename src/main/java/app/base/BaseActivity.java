/*
 * Base activity for the app. It records the activity currently in the foreground, switches to an
 * alternate theme from a saved preference, and pads the window's top edge from a stored setting.
 * awaitConfirm lets a non-UI thread show a confirm dialog on the main thread and block for the
 * answer, using currentActivity as the dialog's host.
 */
package app.base;

import android.app.Activity;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;

import com.valdavex.lanshare.R;

import app.io.AppPreferences;

/** 基础 Activity：记录前台 Activity，并应用主题与顶部留白设置。 */
public abstract class BaseActivity extends androidx.appcompat.app.AppCompatActivity {
    /**
     * Handler on the main looper, used to post UI work from other threads.
     */
    public static final Handler mainHandler = new Handler(Looper.getMainLooper());

    /** 最近一次应用到根视图的顶部边距。 */
    public int appliedTopMargin = 0;

    /**
     * Created in onCreate; onStart reads it, so subclasses must call super.onCreate first.
     */
    public AppPreferences settings;

    @Override
    public void onApplyThemeResource(Resources.Theme theme, int resid, boolean first) {
        super.onApplyThemeResource(theme, resid, first);
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        int themeMode = sp.getInt("theme_mode", -1);
        // Only theme_mode 3 changes the style. A missing key (-1) or any other value keeps the
        // theme already applied.
        if (themeMode == 3) {
            setTheme(R.style.AppTheme_Emerald);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.settings = new AppPreferences(this);
    }

    public <T extends View> T findView(int id) {
        return findViewById(id);
    }

    @Override
    public void onStart() {
        super.onStart();

        // 应用设置中的顶部留白
        int topMargin = settings.prefs.getInt("activity_top_margin", 0);
        // Padding is applied only when the stored value differs from the last one applied. A
        // stored 0 matches the initial field value and changes nothing.
        if (appliedTopMargin != topMargin) {
            appliedTopMargin = topMargin;
            android.view.View root = getWindow().getDecorView().getRootView();
            root.setPadding(0, topMargin, 0, 0);
        }
    }

    // --- 阻塞等待主线程上弹窗的确认结果，超时或被中断时视为拒绝 ---
    public static boolean awaitConfirm(String clientName, int timeoutSeconds) {
        // Must run off the main thread. Blocking there would stop the posted prompt from running
        // until the timeout, which then returns false.
        Activity act = currentActivity;
        if (act == null || act.isFinishing() || act.isDestroyed()) return false;
        final java.util.concurrent.CountDownLatch latch = new java.util.concurrent.CountDownLatch(1);
        final java.util.concurrent.atomic.AtomicBoolean granted =
                new java.util.concurrent.atomic.AtomicBoolean(false);
        // kind 0 BackgroundTask, which runs runPromptUser on the main thread.
        mainHandler.post(new BackgroundTask(latch, clientName, granted));
        try {
            // The result of await is ignored. On timeout granted still holds whatever was set,
            // normally false.
            latch.await(timeoutSeconds, java.util.concurrent.TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            return false;
        }
        return granted.get();
    }

    /** 当前在前台的 Activity。 */
    public static volatile Activity currentActivity;

    @Override
    public void onResume() {
        super.onResume();
        // The latest resumed activity becomes the host for prompts.
        currentActivity = this;
    }

    @Override
    public void onStop() {
        super.onStop();
        // Cleared only if no other activity has already replaced it, since a new activity resumes
        // before the old one stops.
        if (currentActivity == this) currentActivity = null;
    }
}
