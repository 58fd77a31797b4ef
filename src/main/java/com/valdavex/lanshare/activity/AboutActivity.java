/*
 * Shows the version line and sends four rows through one click handler. The rows are back, a text
 * dialog for the log upload, an update download behind a blocking progress bar, and a reward
 * dialog. The work itself is done by ScreenCallback and BackgroundTask; this class builds the
 * dialogs and hands them over.
 */
package com.valdavex.lanshare.activity;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.TextView;

import com.valdavex.lanshare.R;

import app.base.BackgroundTask;
import app.base.BaseActivity;
import app.config.AppConfig;
import app.datacenter.ScreenCallback;
import app.dialog.AddressDialog;
import app.dialog.RewardDialog;
import app.io.AppUtils;
import app.io.TaskRunner;

/** About screen: version, privacy terms, log upload and update check. */
public class AboutActivity extends BaseActivity implements View.OnClickListener {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
        TextView version = findView(R.id.about_version);
        // The about_version string takes the version name and the version code as its two format
        // arguments.
        version.setText(getString(R.string.about_version, AppUtils.getVersionName(this), AppUtils.getVersionCode(this)));
        // Each id here needs a matching branch in onClick; an id left out gets no click listener.
        int[] rows = {R.id.about_back, R.id.about_upload_logs, R.id.about_update, R.id.about_reward};
        for (int id : rows) {
            findView(id).setOnClickListener(this);
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.about_back) {
            finish();
        } else if (id == R.id.about_upload_logs) {
            // The description typed here goes with today's logs (ScreenCallback kind 0, PayloadTask type 7).
            AddressDialog dialog = new AddressDialog(this);
            dialog.setTitle(R.string.upload_logs);
            dialog.addressEdit.setHint(R.string.upload_logs_hint);
            // Plain text input, so the address field accepts a free description instead of an
            // address.
            dialog.addressEdit.setInputType(InputType.TYPE_CLASS_TEXT);
            dialog.listener = new ScreenCallback(this);
            dialog.show();
        } else if (id == R.id.about_update) {
            ProgressDialog bar = new ProgressDialog(this);
            bar.setTitle(R.string.downloading_update);
            bar.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            bar.setMax(100);
            // Not cancelable, so the bar stays up while BackgroundTask, which receives it, runs;
            // the scale is 0 to 100.
            bar.setCancelable(false);
            bar.show();
            TaskRunner.execute(new BackgroundTask(AppConfig.updateServer + "/update.apk", this, bar), false);
        } else if (id == R.id.about_reward) {
            new RewardDialog(this).show();
        }
    }
}
