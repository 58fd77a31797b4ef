/*
 * Runs the app list refresh in steps. Kind 0 loads the list into MediaCaches.apps and posts kind 1
 * when the list is non-empty, or kind 2 when it is null or empty. The posted step sets the
 * fragment's count text and stops its spinner.
 */
package app.datacenter.media;

import com.valdavex.lanshare.R;

import app.data.MediaCaches;
import app.io.MediaLoader;
import app.io.TaskRunner;
import app.model.ApkItem;

import java.util.List;

public final class AppRefreshTask implements Runnable {

    /**
     * Step selector fixed at construction; any value other than 0 and 1 takes the empty-list
     * branch.
     */
    public final int kind;
    public final AppListFragment fragment;

    // 0: load the app list, 1: show the loaded apps, otherwise: show an empty count
    @Override
    public final void run() {
        switch (kind) {
            case 0:
                // The loaded list is read back from MediaCaches.apps after this call, not returned
                // by it.
                MediaLoader.loadApps(fragment.getContext(), true);
                List<ApkItem> loaded = MediaCaches.apps;

                AppRefreshTask next;
                if (loaded != null && !loaded.isEmpty()) {
                    // With no adapter yet, the cache is still filled but no UI step is posted, so
                    // the count and spinner are left as they are.
                    if (fragment.adapter == null) {
                        return;
                    }
                    next = new AppRefreshTask(fragment, 1);
                } else {
                    next = new AppRefreshTask(fragment, 2);
                }
                // Posted with the flag true, like the other view-touching steps here, while
                // reloadApps starts kind 0 with false.
                TaskRunner.execute(next, true);
                break;
            case 1:
                fragment.adapter.notifyDataSetChanged();
                String currentAppsCount = MediaCaches.apps.size() + " " + fragment.getString(R.string.applications);
                fragment.countText.setText(currentAppsCount);
                fragment.swipeRefresh.setRefreshing(false);
                break;
            default:
                // Shows a count of 0 followed by the applications string.
                String appsCount = 0 + " " + fragment.getString(R.string.applications);
                fragment.countText.setText(appsCount);
                fragment.swipeRefresh.setRefreshing(false);
                break;
        }
    }

    public AppRefreshTask(AppListFragment fragment, int kind) {
        this.kind = kind;
        this.fragment = fragment;
    }
}
