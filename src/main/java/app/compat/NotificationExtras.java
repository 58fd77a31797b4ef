/*
 * Returns a notification's extras Bundle. From API 19 the public field is read directly. On API 16
 * to 18 the hidden field is found by reflection and cached, and an empty Bundle is created and
 * stored on the notification when the field is null. Below API 16, and after any reflection
 * failure, it returns null.
 */
package app.compat;

import android.app.Notification;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import java.lang.reflect.Field;

public class NotificationExtras {

    public static Bundle getExtras(Notification notif) {
        int sdk = Build.VERSION.SDK_INT;
        if (sdk >= Build.VERSION_CODES.KITKAT) {
            return notif.extras;
        }
        if (sdk >= Build.VERSION_CODES.JELLY_BEAN) {
            // Below API 19 the extras field is hidden and has to be read through reflection.
            synchronized (ExtrasFieldState.lock) {
                // Once any failure is recorded, every later call returns null without trying
                // reflection again.
                if (!ExtrasFieldState.accessFailed) {
                    try {
                        if (ExtrasFieldState.extrasField == null) {
                            final Field extrasField = Notification.class.getDeclaredField("extras");
                            if (!Bundle.class.isAssignableFrom(extrasField.getType())) {
                                Log.e("NotificationCompat", "Notification.extras field is not of type Bundle");
                                ExtrasFieldState.accessFailed = true;
                                return null;
                            }
                            extrasField.setAccessible(true);
                            ExtrasFieldState.extrasField = extrasField;
                        }
                        Bundle fieldExtras = (Bundle) ExtrasFieldState.extrasField.get(notif);
                        // Installs a fresh Bundle on the notification, so later reads of the same
                        // notification get this instance.
                        if (fieldExtras == null) {
                            fieldExtras = new Bundle();
                            ExtrasFieldState.extrasField.set(notif, fieldExtras);
                        }
                        return fieldExtras;
                    } catch (IllegalAccessException e) {
                        Log.e("NotificationCompat", "Unable to access notification extras", e);
                        ExtrasFieldState.accessFailed = true;
                    } catch (NoSuchFieldException e) {
                        Log.e("NotificationCompat", "Unable to access notification extras", e);
                        ExtrasFieldState.accessFailed = true;
                    }
                }
                return null;
            }
        }
        return null;
    }

    public static class Options {}

    /** Cached reflective access to Notification.extras below API 19 (androidx NotificationCompatJellybean). */
    static final class ExtrasFieldState {
        /**
         * Serializes the lazy field lookup and the writes to the failure flag.
         */
        static final Object lock = new Object();
        /**
         * Null until the first successful lookup.
         */
        static Field extrasField;
        /**
         * Set by a wrong field type, an access error or a missing field.
         */
        static boolean accessFailed;
    }
}
