package app.permission;

import java.util.List;

/** Result of a {@link PermissionUtil#request} call. */
public interface PermissionListener {
    /** Some or all of the requested permissions are granted; allGranted tells which. */
    void onPermissionGranted(List<String> grantedPermissions, boolean allGranted);

    /** Some permissions were refused; neverAskAgain is true when the system will not ask again. */
    void onPermissionDenied(List<String> deniedPermissions, boolean neverAskAgain);
}
