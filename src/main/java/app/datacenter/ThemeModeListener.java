/*
 * Applies a theme picked in a selection dialog. The list position is mapped to a night-mode value,
 * stored as theme_mode and applied through AppCompatDelegate. A theme name is passed to a
 * TaskRunnable run by TaskRunner. The chosen label is then shown, and the activity is recreated.
 */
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

    /**
     * All the work happens on selection, so confirming adds nothing.
     */
    @Override
    public void onConfirm() {

    }

    @Override
    public void onSelect(int which) {
        int mode;
        // Positions 0 to 2 map to no, yes and 3, and any other position follows the system;
        // position 3 gives MODE_NIGHT_FOLLOW_SYSTEM.
        switch (which) {
            case 0 -> mode = AppCompatDelegate.MODE_NIGHT_NO;
            case 1 -> mode = AppCompatDelegate.MODE_NIGHT_YES;
            case 2 -> mode = 3;
            default -> mode = AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM;
        }
        SharedPreferences.Editor editor = this.activity.settings.prefs.edit();
        editor.putInt("theme_mode", mode);
        editor.apply();
        // mode 3 (emerald) is applied with the same night mode as light, MODE_NIGHT_NO
        AppCompatDelegate.setDefaultNightMode(mode == 3 ? AppCompatDelegate.MODE_NIGHT_NO : mode);

        String[] themeValues = new String[]{"light", "dark", "emerald", "follow_system"};
        // Positions beyond the array fall back to follow_system, matching the default case above.
        final String theme = which < themeValues.length ? themeValues[which] : themeValues[3];
        TaskRunner.execute(new TaskRunnable(theme), false);

        // themeNames is indexed by the raw position, so it needs an entry for every position the
        // dialog offers.
        this.activity.themeText.setText(this.themeNames[which]);
        // recreate comes last so the rebuilt activity picks up the new night mode.
        this.activity.recreate();
    }
}
