package app.datacenter;

import android.content.SharedPreferences;

import com.valdavex.lanshare.activity.SettingActivity;

import app.dialog.InputDialog;

public final class PortChangeListener implements InputDialog.InputListener {
    public final int mode;
    public final SettingActivity settings;
    public final int originalPort;

    public PortChangeListener(SettingActivity settingActivity, int port, int mode) {
        this.mode = mode;
        this.settings = settingActivity;
        this.originalPort = port;
    }

    @Override
    public final void onInputChanged(boolean confirmed, String value) {
        if (!confirmed) return;
        switch (this.mode) {
            case 0 -> {
                SettingActivity settings = this.settings;
                int port = originalPort;
                int newPort = Integer.parseInt(value);
                SharedPreferences.Editor editor = settings.prefsHolder.prefs.edit();
                editor.putInt("tcpPort", newPort);
                editor.apply();
                settings.tcpPortText.setText(value);
                if (port != newPort) {
                    settings.portChanged = true;
                }
            }
            default -> {
                SettingActivity settings1 = this.settings;
                int port1 = originalPort;
                int newPort = Integer.parseInt(value);
                SharedPreferences.Editor editor = settings1.prefsHolder.prefs.edit();
                editor.putInt("udpPort", newPort);
                editor.apply();
                settings1.udpPortText.setText(value);
                if (port1 != newPort) {
                    settings1.portChanged = true;
                }
            }
        }
    }
}
