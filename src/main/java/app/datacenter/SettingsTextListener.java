/*
 * Stores text entered in a settings dialog, chosen by mode: 0 the user name, 1 the file path, and
 * any other mode the message key. Each branch writes SharedPreferences and updates the matching
 * text view on the SettingActivity. The name and key are also put into AppConfig, so running code
 * sees them without rereading preferences.
 */
package app.datacenter;

import android.content.SharedPreferences;

import com.valdavex.lanshare.activity.SettingActivity;

import app.config.AppConfig;
import app.dialog.InputDialog;
import app.io.AppUtils;

public final class SettingsTextListener implements InputDialog.InputListener {
    public final int mode;
    public final SettingActivity activity;

    public SettingsTextListener(SettingActivity settingActivity, int mode) {
        this.mode = mode;
        this.activity = settingActivity;
    }

    @Override
    public final void onInputChanged(boolean confirmed, String value) {
        if (!confirmed) return;
        switch (this.mode) {
            case 0 -> {
                // Newlines are stripped so the name stays on one line; "Al\nice" becomes "Alice".
                String userName = value.replaceAll("\n", "");
                SharedPreferences.Editor editor = activity.settings.prefs.edit();
                editor.putString("userName", userName);
                editor.apply();
                AppConfig.userName = userName;
                activity.userNameText.setText(userName);
            }
            case 1 -> {
                SharedPreferences.Editor editor = activity.settings.prefs.edit();
                // The path is saved as typed, and AppConfig is not updated in this branch.
                editor.putString("filePath", value);
                editor.apply();
                activity.filePathText.setText(value);
            }
            default -> {
                try {
                    // only the encrypted form of the message key is persisted
                    String encrypted = AppUtils.encrypt(value, "");
                    // Preferences are written only after encrypt returns, so an exception skips
                    // the save, the view update and the AppConfig change together.
                    SharedPreferences.Editor editor = activity.settings.prefs.edit();
                    editor.putString("message_key", encrypted);
                    editor.apply();
                    activity.messageKeyText.setText(value);
                    // The view and AppConfig hold the plain value, not the encrypted one.
                    AppConfig.messageKey = value;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }


}
