/*
 * Storage permission callback that does nothing when access is granted and shows a toast asking
 * for file access when it is denied.
 */
package app.io;

import com.valdavex.lanshare.R;

import java.util.List;

import app.ui.ToastUtil;
import app.permission.PermissionListener;

public class StoragePermissionCallback implements PermissionListener {

    @Override
    public void onPermissionGranted(List<String> grantedPermissions, boolean allGranted) {

    }

    @Override
    public void onPermissionDenied(List<String> deniedPermissions, boolean neverAskAgain) {

        // Shown whether or not the user chose never to be asked again.
        ToastUtil.show(R.string.please_authorize_file_access_permission_or_else_software);

    }

}
