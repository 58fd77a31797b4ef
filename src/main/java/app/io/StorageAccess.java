/*
 * Tells whether the device runs Android 11 (API level 30) or later, from which secondary volumes
 * are browsed through a tree grant.
 */
package app.io;

import android.os.Build;

/**
 * Whether secondary storage volumes need a document tree grant before they can be browsed.
 */
public final class StorageAccess {

    /**
     * True from Android 11, where scoped storage applies to every app.
     */
    public static boolean isRestricted() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.R;
    }
}
