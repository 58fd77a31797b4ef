/*
 * Starts LANService after the device finishes booting, but only when the "auto_start" preference
 * is on. AppConfig is set up from fresh preferences before the service starts, and the start call
 * is chosen by Android version.
 */
package com.valdavex.lanshare.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.valdavex.lanshare.App;
import com.valdavex.lanshare.service.LANService;

import app.config.AppConfig;
import app.io.AppPreferences;

public class AutoStartReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // The preference is checked before the action, so with auto start off every broadcast is
        // ignored.
        if(App.instance.settings.prefs.getBoolean("auto_start",false)){
            if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())){
                AppConfig.init(new AppPreferences(context));
                Intent serviceIntent = new Intent(context, LANService.class);
                // Marks this start as automatic for LANService to read.
                serviceIntent.putExtra("auto_start", true);
                // LANService calls startForeground, as a service started at boot must from 8.0 on
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    context.startForegroundService(serviceIntent);
                } else {
                    context.startService(serviceIntent);
                }
            }
        }

    }
}
