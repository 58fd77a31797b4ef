package com.valdavex.lanshare.activity;

import android.os.Bundle;
import android.widget.TextView;

import app.base.BaseActivity;
import app.io.ChatRepository;

/** Settings: ports, user name, save path, message key and theme. */
public class SettingActivity extends BaseActivity {
    public ChatRepository prefsHolder;

    public TextView tcpPortText;
    public TextView udpPortText;
    public TextView userNameText;
    public TextView filePathText;
    public TextView messageKeyText;
    public TextView themeText;

    /** Set when the TCP or UDP port was changed here. */
    public boolean portChanged;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        prefsHolder = settings;
    }
}
