/*
 * Loads one package's icon bytes, attaches them to that package's ApkItem in the shared map, and
 * appends an AppInfo entry to the shared results list. Every run counts down the latch exactly
 * once, whether it succeeded, produced no icon or failed. A thread awaiting the latch is therefore
 * released after all tasks finish.
 */
package app.io;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import adapter.AppListAdapter;
import app.model.ApkItem;

public final class IconLoadTask implements Runnable {
    public final PackageInfo packageInfo;
    public final PackageManager packageManager;
    public final Map appsByPackage;
    public final String packageName;
    public final List results;
    public final CountDownLatch latch;

    @Override
    public final void run() {
        try {
            byte[] icon = AppIcons.loadIconBytes(packageInfo, packageManager);
            if (icon != null) {
                ApkItem item = (ApkItem) appsByPackage.get(packageName);
                if (item != null) {
                    item.payload = icon;
                }
                // A package with no map entry still gets a result, with an empty name.
                results.add(new AppListAdapter.AppInfo(packageName, item != null ? item.name : "", icon));
            }
        } catch (Exception e) {
            LogUtil.log("Failed to load icon for: " + packageName);
        } finally {
            latch.countDown();
        }
    }

    public IconLoadTask(PackageInfo packageInfo, PackageManager packageManager, Map appsByPackage, String packageName, List results, CountDownLatch latch) {
        this.packageInfo = packageInfo;
        this.packageManager = packageManager;
        this.appsByPackage = appsByPackage;
        this.packageName = packageName;

        this.results = results;
        this.latch = latch;
    }
}
