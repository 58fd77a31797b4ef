/*
 * Fills the shared MediaCaches lists from the package manager and the MediaStore provider, and
 * builds the file browser's directory listing. Each load method returns early when its cache is
 * already set and force is false. Otherwise it builds a fresh list and assigns it to the cache as
 * its very last step, so a reader sees either the old list or the finished new one. loadPhotos
 * relies on queryMedia to fill two parallel lists, items and buckets, that share indexes.
 * listFiles draws the shared folder and file icons through iconOf.
 */
package app.io;

import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.provider.MediaStore;

import androidx.core.content.ContextCompat;

import com.valdavex.lanshare.App;
import com.valdavex.lanshare.R;
import com.valdavex.lanshare.activity.DataCenterActivity;
import com.valdavex.lanshare.service.MusicService;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import app.data.MediaCaches;
import app.datacenter.media.MediaSearcher;
import app.media.MediaFolder;
import app.model.AudioItem;
import app.model.FileItem;
import app.model.FolderItem;
import app.model.MediaItem;
import app.model.ApkItem;

/**
 * Loads what the media tabs show: installed apps, photo and video folders and music tracks into
 * the MediaCaches cache, and directory listings for the file browser. Item fields follow the
 * FileItem convention: name is the absolute path, path the name shown. With force false a loader
 * keeps a cache that is already filled.
 */
public final class MediaLoader {

    /**
     * Both icons are shared by every listing and are set together, so a null folderIcon means
     * neither has been drawn yet.
     */
    public static Bitmap folderIcon;
    public static Bitmap fileIcon;

    /**
     * Installed apps (system apps only when the display_system_app setting is on) into
     * MediaCaches.apps, sorted by label. Icons are loaded in parallel as PNG bytes.
     */
    public static void loadApps(Context context, boolean force) {
        // A non-null cache counts as loaded, even when it is an empty list.
        if (!force && MediaCaches.apps != null) {
            return;
        }
        boolean showSystem = App.instance.settings.prefs.getBoolean("display_system_app", false);
        PackageManager pm = context.getPackageManager();
        List<PackageInfo> packages = new ArrayList<>();
        List<ApkItem> apps = new ArrayList<>();
        Map<String, ApkItem> byPackage = new LinkedHashMap<>();
        for (PackageInfo info : pm.getInstalledPackages(0)) {
            ApplicationInfo ai = info.applicationInfo;
            // Packages without application info or a source path are skipped, because the item
            // needs sourceDir for both its path and its size.
            if (ai == null || ai.sourceDir == null) {
                continue;
            }
            if (!showSystem && (ai.flags & ApplicationInfo.FLAG_SYSTEM) != 0) {
                continue;
            }
            ApkItem item = new ApkItem();
            item.name = ai.sourceDir;
            // The label plus .apk is the name shown, and sourceDir, the APK file itself, goes in
            // name, following the FileItem convention.
            item.path = pm.getApplicationLabel(ai) + ".apk";
            item.packageName = info.packageName;
            // File.length returns 0 when the APK cannot be read, so such an app is listed with
            // size 0.
            item.size = new File(ai.sourceDir).length();
            item.versionCode = info.versionCode;
            item.value = info.versionName;
            item.modified = info.lastUpdateTime;
            packages.add(info);
            apps.add(item);
            // byPackage maps each package name to its item and is handed to every icon task.
            byPackage.put(info.packageName, item);
        }
        // The latch starts with one count per queued task, so await blocks until countDown has
        // been called that many times. With no packages the count is 0 and await returns at once.
        CountDownLatch latch = new CountDownLatch(packages.size());
        // At most four icon tasks run at a time, on threads made by IconThreadFactory.
        ExecutorService pool = Executors.newFixedThreadPool(4, IconThreadFactory.INSTANCE);
        // Vector is synchronized, so the pool threads can share it.
        List results = new Vector();
        for (PackageInfo info : packages) {
            pool.execute(new IconLoadTask(info, pm, byPackage, info.packageName, results, latch));
        }
        try {
            latch.await();
        } catch (InterruptedException e) {
            // An interrupt restores the interrupt flag, then sorts and publishes the list without
            // waiting for the remaining icons.
            Thread.currentThread().interrupt();
        }
        // shutdown lets already queued tasks finish but accepts no new ones, so the pool threads
        // end on their own.
        pool.shutdown();
        // Sorts by the shown label ignoring case, so camera.apk comes before Maps.apk.
        Collections.sort(apps, (a, b) -> a.path.compareToIgnoreCase(b.path));
        MediaCaches.apps = apps;
    }

    /**
     * Images and videos, newest first, grouped by their MediaStore bucket (folder) into
     * MediaCaches.mediaFolders.
     */
    public static void loadPhotos(Context context, boolean force) {
        if (!force && MediaCaches.mediaFolders != null) {
            return;
        }
        ContentResolver resolver = context.getContentResolver();
        List<MediaItem> items = new ArrayList<>();
        List<String> buckets = new ArrayList<>();
        // Images and videos go into the same two lists, images first; each entry in items stays
        // paired with the entry at the same index in buckets.
        queryMedia(resolver, MediaStore.Images.Media.EXTERNAL_CONTENT_URI, false, items, buckets);
        queryMedia(resolver, MediaStore.Video.Media.EXTERNAL_CONTENT_URI, true, items, buckets);

        // Sorting an array of indexes instead of the items keeps every item tied to the bucket
        // string at its index.
        Integer[] order = new Integer[items.size()];
        for (int i = 0; i < order.length; i++) {
            order[i] = i;
        }
        // Sorts by time, descending. For times 100, 300 and 200 at indexes 0, 1 and 2, the order
        // becomes 1, 2, 0.
        Arrays.sort(order, (a, b) -> Long.compare(items.get(b).time, items.get(a).time));

        // LinkedHashMap keeps folders in the order they are first met. So the folder holding the
        // newest item comes first, and each folder's items stay newest first.
        Map<String, MediaFolder> folders = new LinkedHashMap<>();
        for (Integer index : order) {
            MediaItem item = items.get(index);
            // Limit 2 splits only at the first newline, giving the bucket id and name. queryMedia
            // always inserts the newline, so both parts exist; a null column shows up as the text
            // null.
            String[] bucket = buckets.get(index).split("\n", 2);
            MediaFolder folder = folders.get(bucket[0]);
            if (folder == null) {
                folder = new MediaFolder();
                folder.id = bucket[0];
                folder.name = bucket[1];
                // The folder path is taken from the parent directory of its newest item.
                folder.path = new File(item.name).getParent();
                folder.items = new ArrayList<>();
                folders.put(bucket[0], folder);
            }
            folder.items.add(item);
        }
        // This class never clears mediaCache.items; a reload overwrites any entry with the same
        // id.
        MediaCaches.mediaFolders = new ArrayList<>(folders.values());
    }

    /**
     * Adds one MediaItem per row of the given image or video table; buckets gets "id\nname" for
     * each.
     */
    public static void queryMedia(ContentResolver resolver, Uri uri, boolean video, List<MediaItem> items, List<String> buckets) {
        // The column indexes read below follow this order. DURATION, at index 9, exists only in
        // the video projection, so it is read only when video is true.
        String[] projection = video
                ? new String[]{MediaStore.MediaColumns._ID, MediaStore.MediaColumns.DATA, MediaStore.MediaColumns.DISPLAY_NAME, MediaStore.MediaColumns.SIZE,
                MediaStore.MediaColumns.DATE_ADDED, MediaStore.MediaColumns.DATE_MODIFIED, MediaStore.MediaColumns.MIME_TYPE,
                MediaStore.Video.VideoColumns.BUCKET_ID, MediaStore.Video.VideoColumns.BUCKET_DISPLAY_NAME, MediaStore.Video.VideoColumns.DURATION}
                : new String[]{MediaStore.MediaColumns._ID, MediaStore.MediaColumns.DATA, MediaStore.MediaColumns.DISPLAY_NAME, MediaStore.MediaColumns.SIZE,
                MediaStore.MediaColumns.DATE_ADDED, MediaStore.MediaColumns.DATE_MODIFIED, MediaStore.MediaColumns.MIME_TYPE,
                MediaStore.Images.ImageColumns.BUCKET_ID, MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME};
        // There is no selection or sort order, so every row comes back unordered; loadPhotos does
        // the ordering.
        Cursor cursor = resolver.query(uri, projection, null, null, null);
        // A null cursor adds nothing and leaves both lists as they were.
        if (cursor == null) {
            return;
        }
        try {
            while (cursor.moveToNext()) {
                String data = cursor.getString(1);
                // Rows without a file path are skipped, and nothing is added to buckets for them
                // either, so the two lists stay aligned.
                if (data == null) {
                    continue;
                }
                MediaItem item = new MediaItem();
                long id = cursor.getLong(0);
                // The media id identifies the item to media sync (mediaId) and to the web
                // thumbnail route (imageIndex), both of which look it up in mediaCache.
                item.mediaId = id;
                // The cast keeps only the low 32 bits of the id.
                item.imageIndex = (int) id;
                item.name = data;
                // Falls back to the file name from the path when DISPLAY_NAME is null.
                item.path = cursor.getString(2) != null ? cursor.getString(2) : new File(data).getName();
                item.size = cursor.getLong(3);
                // time keeps DATE_ADDED as stored and is used only for ordering. modified takes
                // DATE_MODIFIED, which MediaStore keeps in seconds, and multiplies it by 1000, so
                // 1000 becomes 1000000.
                item.time = cursor.getLong(4);
                item.modified = cursor.getLong(5) * 1000L;
                item.mimeType = cursor.getString(6);
                item.video = video;
                if (video) {
                    item.duration = MusicService.formatDuration(cursor.getLong(9));
                } else {
                    // For images, GIFs are marked hidden; for videos, hidden is left unset.
                    item.hidden = "image/gif".equals(item.mimeType);
                }
                items.add(item);
                // This goes at the same index as the item just added; the bucket id and name come
                // from columns 7 and 8 in both projections.
                buckets.add(cursor.getString(7) + "\n" + cursor.getString(8));
                // put replaces any earlier item with the same id.
                MediaCaches.mediaCache.items.put(id, item);
            }
        } finally {
            // Closing in finally keeps the cursor from staying open when reading a row throws.
            cursor.close();
        }
    }

    /**
     * Music tracks, newest first, into MediaCaches.musicTracks.
     */
    public static void loadMusic(Context context, boolean force) {
        if (!force && MediaCaches.musicTracks != null) {
            return;
        }
        List<AudioItem> tracks = new ArrayList<>();
        String[] projection = {MediaStore.MediaColumns.DATA, MediaStore.MediaColumns.DISPLAY_NAME, MediaStore.MediaColumns.SIZE,
                MediaStore.MediaColumns.DATE_MODIFIED, MediaStore.MediaColumns.MIME_TYPE};
        // The query itself keeps only music rows and sorts by DATE_MODIFIED descending, so the
        // list needs no sort here.
        Cursor cursor = context.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, projection,
                MediaStore.Audio.AudioColumns.IS_MUSIC + " != 0", null, MediaStore.MediaColumns.DATE_MODIFIED + " DESC");
        if (cursor != null) {
            try {
                while (cursor.moveToNext()) {
                    String data = cursor.getString(0);
                    if (data == null) {
                        continue;
                    }
                    AudioItem item = new AudioItem();
                    item.name = data;
                    item.path = cursor.getString(1) != null ? cursor.getString(1) : new File(data).getName();
                    item.size = cursor.getLong(2);
                    item.modified = cursor.getLong(3) * 1000L;
                    item.mimeType = cursor.getString(4);
                    tracks.add(item);
                }
            } finally {
                cursor.close();
            }
        }
        // The list is published even when the cursor was null, so an empty list counts as loaded
        // for later calls with force false.
        MediaCaches.musicTracks = tracks;
    }

    /**
     * Lists dir (dir.name is its path). Row 0 is the parent entry "..", then folders, then files,
     * each group ordered by sort (0 size, 1 name, 2 time; see FileComparator). Hidden entries are
     * left out unless showHidden. An unreadable directory gives an empty list.
     */
    public static List<FileItem> listFiles(FileItem dir, boolean showHidden, int sort, DataCenterActivity activity) {
        List<FileItem> result = new ArrayList<>();
        File directory = new File(dir.name);
        // listFiles returns null when the path is not a readable directory; the early return then
        // gives a list without the .. row.
        File[] files = directory.listFiles();
        if (files == null) {
            return result;
        }
        // The icons are drawn from the activity on the first call that gets this far and then
        // reused.
        if (folderIcon == null) {
            folderIcon = iconOf(activity, R.drawable.ic_folder);
            fileIcon = iconOf(activity, R.drawable.ic_file_file);
        }
        List<FileItem> folders = new ArrayList<>();
        List<FileItem> plainFiles = new ArrayList<>();
        for (File file : files) {
            // With showHidden false, entries that File.isHidden reports, such as names starting
            // with a dot, are dropped.
            if (!showHidden && file.isHidden()) {
                continue;
            }
            FileItem item = MediaSearcher.toItem(file);
            if (file.isDirectory()) {
                item.icon = folderIcon;
                folders.add(item);
            } else {
                String mime = FileUtils.findMimeByExtension(item.path);
                item.mimeType = mime;
                // Images and videos get a thumbnail loaded from the file, others the file icon.
                item.loaded = mime.startsWith("image/") || mime.startsWith("video/");
                item.icon = fileIcon;
                plainFiles.add(item);
            }
        }
        // Folders and files are sorted separately, so all folders come before all files whatever
        // the sort. Sort 0 is size, 1 is name, and any other value is time.
        FileComparator comparator = new FileComparator(sort);
        Collections.sort(folders, comparator);
        Collections.sort(plainFiles, comparator);

        FolderItem parent = new FolderItem();
        String parentPath = directory.getParent();
        // At the root getParent is null, so the .. row points at the directory itself. For
        // /sdcard/DCIM it points at /sdcard.
        parent.name = parentPath != null ? parentPath : directory.getPath();
        parent.path = "..";
        parent.icon = folderIcon;
        result.add(parent);
        result.addAll(folders);
        result.addAll(plainFiles);
        return result;
    }

    public static Bitmap iconOf(Context context, int drawableId) {
        Drawable drawable = ContextCompat.getDrawable(context, drawableId);
        // Drawables without an intrinsic size report -1, and createBitmap rejects sizes below 1,
        // so each side is at least one pixel.
        int width = Math.max(1, drawable.getIntrinsicWidth());
        int height = Math.max(1, drawable.getIntrinsicHeight());
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, width, height);
        drawable.draw(canvas);
        return bitmap;
    }
}
