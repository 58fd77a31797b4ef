/*
 * Builds the set of package names that own enabled notification listeners. It reads the
 * colon-separated secure setting and caches the result keyed on the raw string. The setting is
 * parsed again only when that string changes.
 */
package app.compat;

import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.provider.Settings;

import java.util.HashSet;
import java.util.Set;

public final class EnabledNotificationListeners {

    public final Context context;
    public final NotificationManager notificationManager;
    public static final Object cacheLock = new Object();
    public static Set<String> cachedPackages = new HashSet<>();
    public static String cachedSetting = null;

    public EnabledNotificationListeners(Context context) {
        this.context = context;
        this.notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    public static Set<String> getEnabledPackages(Context context) {
        final String enabledNotificationListeners = Settings.Secure.getString(context.getContentResolver(), "enabled_notification_listeners");
        synchronized (cacheLock) {
            // A null setting skips parsing and returns the previous cache, which starts as an
            // empty set.
            if (enabledNotificationListeners != null && !enabledNotificationListeners.equals(cachedSetting)) {
                // The -1 limit keeps trailing empty pieces. unflattenFromString gives null for any
                // piece without a slash, so those pieces are skipped: "a.b/.S:c.d/c.d.L:" yields
                // {"a.b", "c.d"}.
                final String[] components = enabledNotificationListeners.split(":", -1);
                Set<String> packageNames = new HashSet<>(components.length);
                for (String component : components) {
                    ComponentName componentName = ComponentName.unflattenFromString(component);
                    if (componentName != null) {
                        packageNames.add(componentName.getPackageName());
                    }
                }
                cachedPackages = packageNames;
                cachedSetting = enabledNotificationListeners;
            }
            // Callers receive the cached set instance itself, not a copy.
            return cachedPackages;
        }
    }

}
