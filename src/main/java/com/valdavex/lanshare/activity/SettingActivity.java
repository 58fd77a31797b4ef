/*
 * Settings screen that copies stored values into text rows and edits them through dialogs. Text
 * values go through SettingsTextListener and ports through PortChangeListener with a validator.
 * The theme and the file types use InfoDialog lists. Switches write straight to the preferences as
 * they change. Values are read once when the screen opens, and each listener is given this
 * activity.
 */
package com.valdavex.lanshare.activity;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.valdavex.lanshare.R;

import app.base.BaseActivity;
import app.config.AppConfig;
import app.datacenter.FileTypeSelectListener;
import app.datacenter.PortChangeListener;
import app.datacenter.PreferenceUtil;
import app.datacenter.ResponseHandler;
import app.datacenter.SettingsTextListener;
import app.datacenter.ThemeModeListener;
import app.dialog.InfoDialog;
import app.dialog.InputDialog;

/** Settings: ports, user name, save path, message key and theme. */
public class SettingActivity extends BaseActivity implements View.OnClickListener {

    public TextView tcpPortText;
    public TextView udpPortText;
    public TextView userNameText;
    public TextView filePathText;
    public TextView messageKeyText;
    public TextView themeText;
    public TextView topMarginText;

    /**
     * Set when the TCP or UDP port was changed here; the main screen (onActivityResult) reads the
     * new values into AppConfig and restarts the LAN service on the new ports.
     */
    public boolean portChanged;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);
        SharedPreferences prefs = settings.prefs;

        userNameText = findView(R.id.setting_user_name_text);
        filePathText = findView(R.id.setting_file_path_text);
        tcpPortText = findView(R.id.setting_tcp_port_text);
        udpPortText = findView(R.id.setting_udp_port_text);
        messageKeyText = findView(R.id.setting_message_key_text);
        themeText = findView(R.id.setting_theme_text);
        topMarginText = findView(R.id.setting_top_margin_text);

        // Name, path and key come from AppConfig. Ports come from the preferences, with the
        // AppConfig value as fallback.
        userNameText.setText(AppConfig.userName);
        filePathText.setText(AppConfig.savePath);
        // A port saved but not yet loaded into AppConfig shows here, because the preference is
        // read first.
        tcpPortText.setText(String.valueOf(prefs.getInt("tcpPort", AppConfig.tcpPort)));
        udpPortText.setText(String.valueOf(prefs.getInt("udpPort", AppConfig.udpPort)));
        messageKeyText.setText(AppConfig.messageKey);
        // The index from themeIndex selects from theme_names, so that array needs at least four
        // entries.
        themeText.setText(getResources().getStringArray(R.array.theme_names)[themeIndex()]);
        // Shows 0 when the margin was never set.
        topMarginText.setText(String.valueOf(prefs.getInt("activity_top_margin", 0)));

        // Each id needs a branch in onClick; an id missing here gets no listener.
        int[] rows = {R.id.setting_back, R.id.setting_user_name, R.id.setting_file_path, R.id.setting_tcp_port,
                R.id.setting_udp_port, R.id.setting_message_key, R.id.setting_theme,
                R.id.setting_search_file_types, R.id.setting_top_margin};
        for (int id : rows) {
            findView(id).setOnClickListener(this);
        }
        // Each switch starts unchecked while its key is unset.
        bindCheck(R.id.setting_auto_start, "auto_start");
        bindCheck(R.id.setting_receive_broadcast, "receive_broadcast_messages");
        bindCheck(R.id.setting_broadcast_message, "broadcast_message");
        bindCheck(R.id.setting_show_hidden, "show_hidden_files");
        bindCheck(R.id.setting_system_apps, "display_system_app");
    }

    /** A switch kept in the default preferences under key. */
    public void bindCheck(int id, String key) {
        CheckBox box = findView(id);
        box.setChecked(settings.prefs.getBoolean(key, false));
        // Saves on every toggle, not when the screen closes.
        box.setOnCheckedChangeListener((button, checked) -> PreferenceUtil.saveBoolean(settings.prefs, key, checked));
    }

    /** Row of the theme list for the stored theme_mode (1 light, 2 dark, 3 emerald, -1 system). */
    public int themeIndex() {
        // For example, stored 3 gives row 2, and -1 or any other unlisted value gives row 3.
        switch (settings.prefs.getInt("theme_mode", -1)) {
            case 1:
                return 0;
            case 2:
                return 1;
            case 3:
                return 2;
            default:
                return 3;
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.setting_back) {
            finish();
        } else if (id == R.id.setting_user_name) {
            showInput(false, R.string.setting_user_name, userNameText, new SettingsTextListener(this, 0), null);
        } else if (id == R.id.setting_file_path) {
            showInput(false, R.string.setting_file_path, filePathText, new SettingsTextListener(this, 1), null);
        } else if (id == R.id.setting_message_key) {
            showInput(false, R.string.setting_message_key, messageKeyText, new SettingsTextListener(this, 2), null);
        } else if (id == R.id.setting_tcp_port) {
            int port = settings.prefs.getInt("tcpPort", AppConfig.tcpPort);
            // The listener receives the stored port (or the current one when none is stored) and
            // kind 0 for TCP. The port fields get a validator; the text fields get none.
            showInput(true, R.string.setting_tcp_port, tcpPortText, new PortChangeListener(this, port, 0), ResponseHandler.APPS);
        } else if (id == R.id.setting_udp_port) {
            int port = settings.prefs.getInt("udpPort", AppConfig.udpPort);
            showInput(true, R.string.setting_udp_port, udpPortText, new PortChangeListener(this, port, 1), ResponseHandler.APPS);
        } else if (id == R.id.setting_top_margin) {
            showInput(true, R.string.setting_top_margin, topMarginText, (confirmed, value) -> {
                // Cancelled or empty input leaves both the stored margin and the row unchanged.
                if (!confirmed || value.isEmpty()) return;
                settings.prefs.edit().putInt("activity_top_margin", Integer.parseInt(value)).apply();
                topMarginText.setText(value);
            }, null);
        } else if (id == R.id.setting_theme) {
            String[] names = getResources().getStringArray(R.array.theme_names);
            InfoDialog themeDialog = new InfoDialog(this);
            // The list is preselected with the stored theme's row, and ThemeModeListener also
            // receives the names.
            themeDialog.mode = 2;
            themeDialog.tips = getString(R.string.setting_theme);
            themeDialog.items = names;
            themeDialog.selectedIndex = themeIndex();
            themeDialog.selectionListener = new ThemeModeListener(this, names);
            themeDialog.show();
        } else if (id == R.id.setting_search_file_types) {
            String[] names = getResources().getStringArray(R.array.search_file_type_names);
            // One flag per type name, all false unless stored flags are copied in below.
            boolean[] checked = new boolean[names.length];
            if (AppConfig.fileTypes != null) {
                // Copies only as many flags as both arrays hold. With 5 names, 7 stored flags copy
                // 5; with 3 stored, the last 2 stay false.
                System.arraycopy(AppConfig.fileTypes, 0, checked, 0, Math.min(checked.length, AppConfig.fileTypes.length));
            }
            InfoDialog typesDialog = new InfoDialog(this);
            typesDialog.mode = 3;
            typesDialog.tips = getString(R.string.setting_search_file_types);
            typesDialog.items = names;
            typesDialog.checked = checked;
            // FileTypeSelectListener runs when the dialog is dismissed; checked gives the dialog
            // its starting state.
            typesDialog.dismissListener = new FileTypeSelectListener(this);
            typesDialog.show();
        }
    }

    public void showInput(boolean numeric, int title, TextView current, InputDialog.InputListener listener, InputDialog.Validator validator) {
        // numeric is true for the two ports and the top margin, and false for name, path and key.
        // The row's current text and the title string are both passed to the dialog.
        InputDialog input = new InputDialog(this, numeric, getString(title), current.getText().toString(), getString(title));
        input.listener = listener;
        input.validator = validator;
        input.show();
    }

}
