/*
 * One listener object serves many screens: each constructor records a kind code and the object it
 * acts on, and the dialog, refresh and address callbacks switch on that code and cast target back.
 * A callback for a given screen must be built with that screen's constructor and registered with
 * the matching dialog or refresh layout, because the switch in each method picks both the
 * behaviour and the cast. Nothing changes after construction, since kind and target are final and
 * the callbacks only read them.
 */
package app.datacenter;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.valdavex.lanshare.App;
import com.valdavex.lanshare.R;
import com.valdavex.lanshare.activity.AboutActivity;
import com.valdavex.lanshare.activity.DataCenterActivity;
import com.valdavex.lanshare.activity.HelloActivity;
import com.valdavex.lanshare.activity.WebClientManagerActivity;
import com.valdavex.lanshare.activity.preview.ReviewImages;
import com.valdavex.lanshare.service.LANService;

import app.datacenter.media.AppListFragment;
import app.datacenter.media.FileListFragment;
import app.datacenter.media.MusicFragment;
import app.dialog.AddressDialog;
import app.dialog.InfoDialog;
import app.dialog.ListDialog;
import app.dialog.PrivacyDialog;
import app.event.MessageEvent;
import app.io.AppPreferences;
import app.io.TaskRunner;
import app.io.LogUtil;
import app.device.Device;
import app.entity.TokenRecord;
import app.permission.PermissionUtil;
import app.ui.gallery.PreviewPagerAdapter;
import app.ui.ToastUtil;

import java.util.regex.Pattern;

// kind selects which target this shared callback works on
public final class ScreenCallback implements ListDialog.RefreshListener, PrivacyDialog.PrivacyListener, AddressDialog.AddressListener, InfoDialog.ResultListener, PreviewPagerAdapter.PreviewCallback, SwipeRefreshLayout.OnRefreshListener
{
    /**
     * Each constructor pairs a kind with one target type, and every switch branch casts target
     * back to that type, so a kind must never be paired with a different type.
     */
    public final int kind;
    /**
     * Holds the screen, dialog, fragment, event or device given to the constructor; every branch
     * casts it back according to kind.
     */
    public final Object target;

    @Override
    public void onResult(boolean confirmed)
    {
        // Kind 1 is the privacy dialog, 3 the data center activity and 4 the hello activity. The
        // default branch casts to MessageEvent, so any other kind only works when built with a
        // MessageEvent.
        switch (kind)
        {
            case 1:
            {
                PrivacyDialog privacyDialog = (PrivacyDialog) target;
                AppPreferences settings = App.instance.settings;
                // Accepting stores agreement plus privacy_version 1. Declining stores only the
                // false flag and leaves any earlier version value in place.
                if (confirmed)
                {
                    // privacy_agree is written through PreferenceUtil, and privacy_version through
                    // its own editor. apply() updates the in-memory preferences at once and writes
                    // to disk later, so readers see both values right away.
                    PreferenceUtil.saveBoolean(settings.prefs, "privacy_agree", true);
                    SharedPreferences.Editor editor = settings.prefs.edit();
                    editor.putInt("privacy_version", 1);
                    editor.apply();
                }
                else
                {
                    PreferenceUtil.saveBoolean(settings.prefs, "privacy_agree", false);
                }
                // The dialog is dismissed whether the user agreed or declined.
                privacyDialog.dismiss();
                break;
            }
            case 3:
            {
                DataCenterActivity activity = (DataCenterActivity) target;
                // On confirm, LANService is stopped before the activity finishes. Declining leaves
                // both running.
                if (confirmed)
                {
                    activity.stopService(new Intent(activity, LANService.class));
                    activity.finish();
                    activity.finish();
                }
                break;
            }
            case 4:
            {
                HelloActivity activity = (HelloActivity) target;
                if (confirmed)
                {
                    // On Android 11 (R) and later, all-files access is requested through
                    // PermissionUtil with no rationale shown. On 6 through 10 (M), the runtime
                    // permissions in PERMISSIONS are requested with request code 0. Below M,
                    // nothing is requested.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
                    {
                        PermissionUtil permissionUtil = new PermissionUtil(activity);
                        permissionUtil.addPermission("android.permission.MANAGE_EXTERNAL_STORAGE");
                        permissionUtil.showRationale = Boolean.FALSE;
                        // The outcome of the all-files request is delivered to PermissionCallback,
                        // which holds the activity.
                        permissionUtil.request(new PermissionCallback(activity));
                    }
                    else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                    {
                        // The result arrives in the activity's onRequestPermissionsResult with
                        // request code 0, so that handler must recognise code 0.
                        activity.requestPermissions(HelloActivity.PERMISSIONS, 0);
                    }
                }
                else
                {
                    // Declining closes the hello screen.
                    activity.finish();
                }
                break;
            }
            default:
            {
                MessageEvent messageEvent = (MessageEvent) target;
                messageEvent.onResult(confirmed);
                break;
            }
        }
    }

    @Override
    public void onRefresh()
    {
        // Kind 8 is the app list and 9 the file list. The default branch casts to MusicFragment,
        // so it only works for kind 10.
        switch (kind)
        {
            case 8:
            {
                AppListFragment fragment = (AppListFragment) target;
                // Unlike kind 9, this branch leaves the refresh spinner to the fragment.
                fragment.reloadApps(true);
                break;
            }
            case 9:
            {
                FileListFragment fragment = (FileListFragment) target;
                // This reloads the directory already shown and clears the pull-to-refresh spinner
                // right away.
                fragment.loadDirectory(fragment.currentDir);
                fragment.swipeRefresh.setRefreshing(false);
                break;
            }
            default:
            {
                MusicFragment fragment = (MusicFragment) target;
                // As with kind 8, the spinner is not cleared here.
                fragment.reloadTracks(true);
                break;
            }
        }
    }

    @Override
    public void onAddressEntered(boolean confirmed, String text)
    {
        // Kind 0 runs the log upload for the about screen. The default branch casts to
        // WebClientManagerActivity, so it only works for kind 5.
        switch (kind)
        {
            case 0:
            {
                AboutActivity aboutActivity = (AboutActivity) target;
                if (confirmed)
                {
                    // The description is handed to PayloadTask through TaskRunner. Nothing runs if
                    // the dialog was cancelled.
                    TaskRunner.execute(new PayloadTask(aboutActivity, text), false);
                }
                break;
            }
            default:
            {
                WebClientManagerActivity manager = (WebClientManagerActivity) target;
                // This accepts four dot-separated groups of one to three digits, such as
                // 192.168.1.20. Empty input fails and shows the toast.
                Pattern ipPattern = Pattern.compile("^(\\d{1,3}\\.){3}\\d{1,3}$");
                if (!ipPattern.matcher(text).matches())
                {
                    ToastUtil.show(R.string.please_enter_the_correct_ip_address);
                }
                else
                {
                    // A token entry is stored for the address, and a TokenRecord is added to
                    // manager.records, which backs the list.
                    String token = LogUtil.newId();
                    // A new id is stored as the token together with the entered address. The same
                    // id becomes both token and id of the in-memory record, so the list entry and
                    // the stored entry agree.
                    manager.dbHelper.insertToken(token, true, 1, text, "");
                    TokenRecord record = new TokenRecord();
                    record.token = record.id = token;
                    record.ip = text;
                    manager.records.add(record);
                    // notify the list adapter's observers of the change
                    manager.adapter.notifyDataSetChanged();
                    // Runs after the adapter is notified, so it sees the list with the new record
                    // in it.
                    manager.refreshViews();
                }
                break;
            }
        }
    }

    /**
     * Kind 0 serves the about screen's description dialog through onAddressEntered.
     */
    public ScreenCallback(AboutActivity aboutActivity)
    {kind = 0;
        this.target = aboutActivity;}

    public ScreenCallback(DataCenterActivity activity)
    {
        kind = 3;
        this.target = activity;
    }

    public ScreenCallback(HelloActivity activity)
    {
        kind = 4;
        this.target = activity;
    }

    /**
     * Kind 5 serves the manager's address dialog through the default branch of onAddressEntered.
     */
    public ScreenCallback(WebClientManagerActivity manager)
    {
        kind = 5;
        this.target = manager;
    }

    public ScreenCallback(ReviewImages reviewImages)
    {
        kind = 6;
        this.target = reviewImages;
    }

    /**
     * Kind 7 reaches the default branch of onResult, which passes the choice on to the event.
     */
    public ScreenCallback(MessageEvent event)
    {
        kind = 7;
        this.target = event;
    }

    /**
     * Kind 1 stores the privacy choice and then dismisses the dialog.
     */
    public ScreenCallback(PrivacyDialog privacyDialog)
    {
        this.kind = 1;
        this.target = privacyDialog;
    }

    /**
     * Kinds 8 to 10 serve pull-to-refresh on the app, file and music lists.
     */
    public ScreenCallback(AppListFragment fragment)
    {
        kind = 8;
        this.target = fragment;
    }

    public ScreenCallback(FileListFragment fragment)
    {
        kind = 9;
        this.target = fragment;
    }

    public ScreenCallback(MusicFragment fragment)
    {
        kind = 10;
        this.target = fragment;
    }

    public ScreenCallback(Device device)
    {
        this.kind = 2;
        this.target = device;
    }
}
