package app.datacenter;

import android.content.SharedPreferences;

import com.valdavex.lanshare.activity.SettingActivity;

import app.dialog.InfoDialog;
import app.io.TaskRunner;
import androidx.appcompat.app.AppCompatDelegate;

public class ThemeModeListener implements InfoDialog.SelectionListener {
    public final SettingActivity activity;
    public final String[] themeNames;

    public ThemeModeListener(SettingActivity settingActivity, String[] themeNames) {
        this.activity = settingActivity;
        this.themeNames = themeNames;
    }

    @Override
    public void onConfirm() {

    }

    @Override
    public void onSelect(int which) {
        int mode;
        switch (which) {
            case 0 -> mode = 1;
            case 1 -> mode = 2;
            case 2 -> mode = 3;
            default -> mode = -1;
        }
        SharedPreferences.Editor editor = this.activity.settings.prefs.edit();
        editor.putInt("theme_mode", mode);
        editor.apply();
        // mode 3 is applied with the same night mode as mode 1
        AppCompatDelegate.setDefaultNightMode(mode == 3 ? 1 : mode);

        String[] themeValues = new String[]{"light", "dark", "emerald", "follow_system"};
        final String theme = which < themeValues.length ? themeValues[which] : themeValues[3];
        TaskRunner.execute(new TaskRunnable(theme), false);

        this.activity.themeText.setText(this.themeNames[which]);
        this.activity.recreate();
    }
}
