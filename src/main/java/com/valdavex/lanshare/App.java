package com.valdavex.lanshare;

import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

import androidx.appcompat.app.AppCompatDelegate;

import app.config.AppConfig;
import app.io.AppPreferences;

public class App extends Application {

    public static App instance;
    public static Context context;

    /** The default-preferences wrapper; callers read it under these names. */
    public AppPreferences repository;
    public AppPreferences chatRepository;
    public AppPreferences prefsHolder;
    public AppPreferences settings;

    /** Static access to the same wrapper. */
    public static final class AppHolder {
        public static AppPreferences repository;
        public static AppPreferences settings;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        context = getApplicationContext();
        AppPreferences prefs = new AppPreferences(this);
        repository = prefs;
        chatRepository = prefs;
        prefsHolder = prefs;
        settings = prefs;
        AppHolder.repository = prefs;
        AppHolder.settings = prefs;
        AppConfig.init(prefs);
        // theme_mode as ThemeModeListener stores it: 3 (emerald) uses the night mode of 1
        int themeMode = prefs.prefs.getInt("theme_mode", -1);
        AppCompatDelegate.setDefaultNightMode(themeMode == 3 ? 1 : themeMode);
        if (Build.VERSION.SDK_INT >= 26) {
            NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            manager.createNotificationChannel(new NotificationChannel("lanshare_channel_id",
                    getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT));
        }
    }

    public static String getStr(int resId) {
        return context.getString(resId);
    }

    public static String getResString(int resId) {
        return context.getString(resId);
    }
}
