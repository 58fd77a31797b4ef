/*
 * Application entry point. On process start it publishes itself and the application context in
 * static fields, loads preferences into AppConfig and applies the stored night mode. On Android 8
 * and later it also registers the notification channel named by LANService.CHANNEL_ID.
 * App.instance.settings and getResString work only after onCreate has run.
 */
package com.valdavex.lanshare;

import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

import androidx.appcompat.app.AppCompatDelegate;

import com.valdavex.lanshare.service.LANService;

import app.config.AppConfig;
import app.io.AppPreferences;

public class App extends Application {

    public static App instance;
    public static Context context;

    /** The default-preferences wrapper. */
    public AppPreferences settings;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        context = getApplicationContext();
        settings = new AppPreferences(this);
        AppConfig.init(settings);
        // theme_mode as ThemeModeListener stores it: 3 (emerald) is a light theme, as 1 (MODE_NIGHT_NO) is
        int themeMode = settings.prefs.getInt("theme_mode", -1);
        // Other stored values pass through unchanged: -1 (unset) equals MODE_NIGHT_FOLLOW_SYSTEM,
        // 1 equals MODE_NIGHT_NO and 2 equals MODE_NIGHT_YES.
        AppCompatDelegate.setDefaultNightMode(themeMode == 3 ? AppCompatDelegate.MODE_NIGHT_NO : themeMode);
        // Notification channels exist only from API 26, so older versions skip this.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            manager.createNotificationChannel(new NotificationChannel(LANService.CHANNEL_ID,
                    getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT));
        }
    }

    public static String getResString(int resId) {
        // Uses the static context, which is null until onCreate has set it.
        return context.getString(resId);
    }
}
