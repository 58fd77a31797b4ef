/*
 * Holds one flag, fixed at class load, that is true below API 18.
 */
package app.ui.util;

import android.os.Build;

public class SdkCompat {
    public static final boolean isOldSdk = Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2;
}
