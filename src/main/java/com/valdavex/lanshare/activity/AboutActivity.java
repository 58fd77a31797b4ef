package com.valdavex.lanshare.activity;

import android.os.Bundle;

import app.base.BaseActivity;

/** About screen: version, privacy terms, log upload and update check. */
public class AboutActivity extends BaseActivity {
    public static final int REQUEST_CODE = 1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
}
