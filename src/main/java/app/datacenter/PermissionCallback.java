/*
 * Reacts to the result of a permission request made for a HelloActivity: a grant opens the data
 * center, and a denial shows a toast and calls checkStoragePermission to ask again.
 */
package app.datacenter;

import com.valdavex.lanshare.R;
import com.valdavex.lanshare.activity.HelloActivity;

import app.permission.PermissionListener;
import app.ui.ToastUtil;

import java.util.List;

public class PermissionCallback implements PermissionListener {
    public final HelloActivity activity;

    public PermissionCallback(HelloActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onPermissionGranted(List<String> grantedPermissions, boolean allGranted) {
        this.activity.openDataCenter();
    }

    @Override
    public void onPermissionDenied(List<String> deniedPermissions, boolean neverAskAgain) {
        ToastUtil.show(R.string.authorize_file_access_permission);
        // The request is repeated after every denial; neverAskAgain is not read here.
        this.activity.checkStoragePermission();
    }
}
