/*
 * Entry screen that gates the app behind privacy consent and storage permission before opening
 * DataCenterActivity. Consent counts only if privacy_agree is true and privacy_version equals 1.
 * Otherwise a non-cancelable PrivacyDialog is shown with an ItemActionCallback.
 * checkStoragePermission picks the permission by API level and shows a non-cancelable InfoDialog
 * when it is missing. A denied result for request code 0 loops back through the same check.
 */
package com.valdavex.lanshare.activity;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;

import androidx.annotation.NonNull;

import com.valdavex.lanshare.App;
import com.valdavex.lanshare.R;

import app.base.BaseActivity;
import app.datacenter.ScreenCallback;
import app.datacenter.ItemActionCallback;
import app.dialog.InfoDialog;
import app.dialog.PrivacyDialog;
import app.io.AppPreferences;

import app.permission.PermissionUtil;

import app.ui.ToastUtil;

public class HelloActivity extends BaseActivity {
    /**
     * Only index 0 is read, by checkStoragePermission on API 23 to 29.
     */
    public static final String[] PERMISSIONS = {
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        AppPreferences settings = App.instance.settings;
        boolean agree = settings.prefs.getBoolean("privacy_agree", false);
        int privacyVersion = settings.prefs.getInt("privacy_version", -1);
        // A stored version other than 1, including the default -1, shows the dialog again even
        // when agree is true.
        if (agree && privacyVersion == 1) {
            checkStoragePermission();
        } else {
            PrivacyDialog dialog = new PrivacyDialog(this);
            dialog.listener = new ItemActionCallback(this, dialog);
            dialog.setCancelable(false);
            dialog.show();
        }
    }

    public void showStoragePermissionDialog() {
        InfoDialog infoDialog = new InfoDialog(this);
        infoDialog.message = getString(R.string.you_need_to_agree_to_storage_permissions);
        infoDialog.setCancelable(false);
        infoDialog.resultListener = new ScreenCallback(this);
        infoDialog.show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        if (requestCode == 0) {
            // If the permission is granted but external storage is not mounted, nothing happens
            // and the screen stays open.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                    openDataCenter();
                }
            } else {
                // The permission is still missing, so the re-check shows the permission dialog
                // again, alongside the toast.
                checkStoragePermission();
                ToastUtil.show(R.string.you_must_authorize_permissions);
            }
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }


    public void checkStoragePermission() {
        // API 23 to 29 use the runtime WRITE_EXTERNAL_STORAGE check, and API 30 and up need
        // MANAGE_EXTERNAL_STORAGE. API 22 and below skip both branches and go straight to
        // openDataCenter.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1 && Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {// Android 6 ~ 10
            boolean hasPermission = checkSelfPermission(PERMISSIONS[0]) == PackageManager.PERMISSION_GRANTED;
            //判断有没有读取SD卡权限
            if (!hasPermission) {
                showStoragePermissionDialog();
                return;
            }
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            if (!PermissionUtil.hasPermission(this, Manifest.permission.MANAGE_EXTERNAL_STORAGE)) {//判断有没有读取SD卡权限
                showStoragePermissionDialog();
                return;
            }
        }
        openDataCenter();
    }

    public void openDataCenter() {
        startActivity(new Intent(this, DataCenterActivity.class));
        // Finishing removes this screen from the back stack, so pressing back does not return to
        // the consent flow.
        finish();
    }
}
