/*
 * Saves a port typed into an input dialog on the settings screen. Mode 0 writes tcpPort and any
 * other mode writes udpPort, each to SharedPreferences and to the matching text view. The activity
 * is flagged when the new value differs from the port the dialog started with.
 */
package app.datacenter;

import android.content.SharedPreferences;

import com.valdavex.lanshare.activity.SettingActivity;

import app.dialog.InputDialog;

public final class PortChangeListener implements InputDialog.InputListener {
    public final int mode;
    public final SettingActivity activity;
    public final int originalPort;

    public PortChangeListener(SettingActivity settingActivity, int port, int mode) {
        this.mode = mode;
        this.activity = settingActivity;
        this.originalPort = port;
    }

    @Override
    public final void onInputChanged(boolean confirmed, String value) {
        // A cancelled dialog leaves preferences and views untouched.
        if (!confirmed) return;
        switch (this.mode) {
            case 0 -> {
                // Integer.parseInt throws NumberFormatException for text that is not a decimal
                // integer.
                int newPort = Integer.parseInt(value);
                SharedPreferences.Editor editor = activity.settings.prefs.edit();
                editor.putInt("tcpPort", newPort);
                // apply() updates the in-memory preferences at once and writes to disk
                // asynchronously.
                editor.apply();
                activity.tcpPortText.setText(value);
                // portChanged is only ever set to true here, never cleared. With originalPort
                // 8080, input 8081 sets it, while input 8080 leaves it as it was.
                if (originalPort != newPort) {
                    activity.portChanged = true;
                }
            }
            default -> {
                int newPort = Integer.parseInt(value);
                SharedPreferences.Editor editor = activity.settings.prefs.edit();
                editor.putInt("udpPort", newPort);
                editor.apply();
                activity.udpPortText.setText(value);
                if (originalPort != newPort) {
                    activity.portChanged = true;
                }
            }
        }
    }
}
