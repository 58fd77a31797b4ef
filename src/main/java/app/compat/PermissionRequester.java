package app.compat;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import java.util.Arrays;

import androidx.core.content.ContextCompat;

public class PermissionRequester extends ContextCompat {
    public static final int BASE_REQUEST_CODE = 0;
    /**
     * 6.0请求权限时需要的回调。
     */
    public interface PermissionCallback {
        /**
         * 6.0请求权限时的回调
         *
         * @param requestCode The request code passed in requestPermissions
         */
        void onPermissionsRequested(int requestCode);
    }

    /**
     * Receives the permission check results when permissions are requested below API 23.
     */
    public interface ResultCallback {
        /**
         * @param requestCode  The request code passed in requestPermissions.
         * @param permissions  The requested permissions. Never null.
         * @param grantResults The grant results for the corresponding permissions
         *                     which is either {@link android.content.pm.PackageManager#PERMISSION_GRANTED}
         *                     or {@link android.content.pm.PackageManager#PERMISSION_DENIED}. Never null.
         */
        void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults);
    }

    /**
     * Validates every name before doing anything, so a null or empty entry throws and no request
     * is made or posted.
     */
    public static void requestPermissions(final Activity activity, final String[] permissions, final int requestCode) {
        for (String permission : permissions) {
            if (TextUtils.isEmpty(permission)) {
                throw new IllegalArgumentException("Permission request for permissions " + Arrays.toString(permissions) +
                        " must not contain null or empty values");
            }
        }

        // From API 23 the system dialog runs and results come back through the activity's own
        // permission callback, not ResultCallback.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // The activity is told about the request before requestPermissions is called.
            if (activity instanceof PermissionCallback) {
                ((PermissionCallback) activity).onPermissionsRequested(requestCode);
            }
            activity.requestPermissions(permissions, requestCode);
        } else if (activity instanceof ResultCallback) {
            // Below API 23 results are read from the install-time grants. They are posted to the
            // main thread, so the callback runs after this method returns, as it would on API 23.
            // If the activity is not a ResultCallback, nothing happens at all.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    final int[] grantResults = new int[permissions.length];

                    PackageManager packageManager = activity.getPackageManager();
                    String packageName = activity.getPackageName();

                    final int permissionCount = permissions.length;
                    for (int i = 0; i < permissionCount; i++) {
                        grantResults[i] = packageManager.checkPermission(permissions[i], packageName);
                    }

                    ((ResultCallback) activity).onRequestPermissionsResult(requestCode, permissions, grantResults);
                }
            });
        }
    }
}
