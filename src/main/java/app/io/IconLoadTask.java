package app.io;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import adapter.AppListAdapter;
import app.model.TextItem;

public final class IconLoadTask implements Runnable {
    public final PackageInfo packageInfo;
    public final PackageManager packageManager;
    public final Map iconCache;
    public final String packageName;
    public final List results;
    public final CountDownLatch latch;

    @Override
    public final void run() {
        PackageInfo packageInfo = this.packageInfo;
        PackageManager packageManager = this.packageManager;
        Map map = this.iconCache;
        String str = this.packageName;
        List list = this.results;
        CountDownLatch countDownLatch = this.latch;
        try {
            byte[] bArr = IconCache.loadIconBytes(packageInfo, packageManager);
            if (bArr != null) {
                TextItem item = (TextItem) map.get(str);
                if (item != null) {
                    item.payload = bArr;
                }
                list.add(new AppListAdapter.AppInfo(str, item != null ? item.name : "", bArr));
            }
        } catch (Exception e) {
            LogUtil.log("Failed to load icon for: " + str);
        } finally {
            countDownLatch.countDown();
        }
    }

    public IconLoadTask(PackageInfo packageInfo, PackageManager packageManager, Map map, String str, List list, CountDownLatch countDownLatch) {
        this.packageInfo = packageInfo;
        this.packageManager = packageManager;
        this.iconCache = map;
        this.packageName = str;

        this.results = list;
        this.latch = countDownLatch;
    }
}
