/*
 * Carries the main screen for a delayed reload of its app list; the owner is fixed when the object
 * is built.
 */
package control;

import com.valdavex.lanshare.activity.DataCenterActivity;

/** Holds the main screen whose app list TaskRunnable type 7 reloads (MediaLoader.loadApps, then refreshAppPage) five seconds later. */
public final class AppListReload {
    public final DataCenterActivity owner;

    public AppListReload(DataCenterActivity owner) {
        this.owner = owner;
    }
}
