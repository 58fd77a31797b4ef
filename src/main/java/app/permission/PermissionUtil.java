/*
 * Callers add permissions and call request: if all are already held the listener hears at once,
 * otherwise a headless RequestFragment is attached. On its first resume the fragment opens the
 * all-files access settings when that was asked for on Android 11 or later. It then asks the
 * system for the remaining runtime permissions, and at the end rechecks every requested
 * permission, reports the granted and denied lists and removes itself. hasPermission is the one
 * check used at every stage.
 */
package app.permission;

import android.Manifest;
import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;

import java.util.ArrayList;
import java.util.List;

/**
 * Asks for runtime permissions and for all-files access (MANAGE_EXTERNAL_STORAGE, Android 11+)
 * through a headless fragment, and reports to a {@link PermissionListener}.
 */
public class PermissionUtil {
    public final Activity activity;
    public final List<String> permissions = new ArrayList<>();
    /** Whether an explanation is wanted before asking; requests here always go straight to the system. */
    public Boolean showRationale;

    public PermissionUtil(Activity activity) {
        this.activity = activity;
    }

    public PermissionUtil addPermission(String permission) {
        if (!permissions.contains(permission)) {
            permissions.add(permission);
        }
        return this;
    }

    public static boolean hasPermission(Context context, String permission) {
        // All-files access is no runtime grant: from Android 11 it is read from
        // Environment.isExternalStorageManager, and before that holding WRITE_EXTERNAL_STORAGE
        // counts as having it.
        if (Manifest.permission.MANAGE_EXTERNAL_STORAGE.equals(permission)) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                return Environment.isExternalStorageManager();
            }
            return context.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
        }
        return context.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }

    public void request(PermissionListener listener) {
        List<String> missing = new ArrayList<>();
        for (String permission : permissions) {
            if (!hasPermission(activity, permission)) {
                missing.add(permission);
            }
        }
        if (missing.isEmpty()) {
            // The listener gets a copy, so later addPermission calls do not change its list.
            listener.onPermissionGranted(new ArrayList<>(permissions), true);
            return;
        }
        RequestFragment fragment = new RequestFragment();
        fragment.requested = new ArrayList<>(permissions);
        fragment.listener = listener;
        FragmentManager fm = activity.getFragmentManager();
        // commitAllowingStateLoss lets this go ahead after the activity saved its state; the
        // fragment does its work from onResume.
        fm.beginTransaction().add(fragment, RequestFragment.class.getName()).commitAllowingStateLoss();
    }

    /** Headless fragment that receives the system's answers and removes itself afterwards. */
    public static class RequestFragment extends Fragment {
        static final int SPECIAL_REQUEST = 1024;
        static final int RUNTIME_REQUEST = 1025;

        public List<String> requested;
        public PermissionListener listener;
        public boolean started;

        @Override
        public void onResume() {
            super.onResume();
            // started keeps later resumes, such as coming back from settings or the system dialog,
            // from restarting the flow; a null listener means finish already ran.
            if (started || listener == null) {
                return;
            }
            started = true;
            if (requested.contains(Manifest.permission.MANAGE_EXTERNAL_STORAGE)
                    && Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
                    && !Environment.isExternalStorageManager()) {
                Intent intent = new Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION,
                        Uri.parse("package:" + getActivity().getPackageName()));
                try {
                    // If the per-app settings screen cannot be opened, the general all-files
                    // access list is shown; either answer returns through onActivityResult.
                    startActivityForResult(intent, SPECIAL_REQUEST);
                } catch (Exception e) {
                    startActivityForResult(new Intent(Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION), SPECIAL_REQUEST);
                }
                return;
            }
            requestRuntime();
        }

        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            // The result code is ignored; whether access was given is rechecked in finish.
            if (requestCode == SPECIAL_REQUEST) {
                requestRuntime();
            }
        }

        /** Asks for the runtime permissions still missing, or finishes if there are none. */
        public void requestRuntime() {
            List<String> runtime = new ArrayList<>();
            for (String permission : requested) {
                if (!Manifest.permission.MANAGE_EXTERNAL_STORAGE.equals(permission)
                        && !hasPermission(getActivity(), permission)) {
                    runtime.add(permission);
                }
            }
            // Below Android 6 permissions are granted at install, so there is nothing to ask and
            // the result is reported at once.
            if (runtime.isEmpty() || Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                finish(false);
                return;
            }
            requestPermissions(runtime.toArray(new String[0]), RUNTIME_REQUEST);
        }

        @Override
        public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
            if (requestCode != RUNTIME_REQUEST) {
                return;
            }
            boolean neverAskAgain = false;
            // A denial with no rationale to show means the system will not ask again; one such
            // denial sets the flag for the whole report.
            for (int i = 0; i < permissions.length; i++) {
                if (grantResults.length > i && grantResults[i] != PackageManager.PERMISSION_GRANTED
                        && !shouldShowRequestPermissionRationale(permissions[i])) {
                    neverAskAgain = true;
                }
            }
            finish(neverAskAgain);
        }

        /** Splits the requested permissions into granted and denied, reports them and detaches. */
        public void finish(boolean neverAskAgain) {
            Activity host = getActivity();
            List<String> granted = new ArrayList<>();
            List<String> denied = new ArrayList<>();
            for (String permission : requested) {
                if (hasPermission(host, permission)) {
                    granted.add(permission);
                } else {
                    denied.add(permission);
                }
            }
            PermissionListener listener = this.listener;
            // Clearing the listener first keeps this instance from running the flow or reporting
            // again.
            this.listener = null;
            getFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
            // Both callbacks can fire: with 2 granted and 1 denied, onPermissionGranted gets the 2
            // with allGranted false, then onPermissionDenied gets the 1.
            if (!granted.isEmpty()) {
                listener.onPermissionGranted(granted, denied.isEmpty());
            }
            if (!denied.isEmpty()) {
                listener.onPermissionDenied(denied, neverAskAgain);
            }
        }
    }
}
