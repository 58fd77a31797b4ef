/*
 * Keeps a content observer on the external image and video tables and, on each change, hands
 * syncNewMedia to TaskRunner. syncNewMedia reads the sync tasks and queries all photos and videos
 * into one list. It pairs each task with a device of the running LANService and sends the matching
 * items with a BackgroundTask. start and stop share the running flag under the object lock, so
 * repeated calls register or unregister only once.
 */
package app.lan.sync;

import android.content.Context;
import android.database.ContentObserver;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.valdavex.lanshare.service.LANService;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import app.base.BackgroundTask;
import app.db.FileSyncDbHelper;
import app.device.Device;
import app.entity.FileSyncEntry;
import app.io.MediaLoader;
import app.io.TaskRunner;
import app.listener.Startable;
import app.model.MediaItem;

/**
 * Watches the media store for new photos and videos once a media sync task exists.
 */
public class MediaObserver extends ContentObserver implements Startable {
    public static final Logger LOG = LoggerFactory.getLogger(MediaObserver.class);
    public final Context context;
    private boolean running;

    public MediaObserver(Context context) {
        // Change callbacks arrive through this handler, so onChange runs on the main thread.
        super(new Handler(Looper.getMainLooper()));
        this.context = context;
    }

    @Override
    public synchronized void start() {
        if (running) return;
        // Passing true also reports changes to rows under the URI, so a single new item triggers
        // onChange.
        context.getContentResolver().registerContentObserver(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, true, this);
        context.getContentResolver().registerContentObserver(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, true, this);
        running = true;
    }

    @Override
    public synchronized void stop() {
        if (!running) return;
        context.getContentResolver().unregisterContentObserver(this);
        running = false;
    }

    @Override
    public synchronized boolean isRunning() {
        return running;
    }

    @Override
    public void onChange(boolean selfChange) {
        LOG.debug("media store changed");
        // Each change, including each one of a burst, starts a separate sync pass rather than
        // doing the work inside the callback.
        TaskRunner.execute(this::syncNewMedia, false);
    }

    /**
     * For each media-sync task (file_sync_table) whose device is known, sends the photos and videos
     * of its folder added since the task was set up (BackgroundTask kind 4); the peer takes only
     * the ones it has not received yet.
     */
    public void syncNewMedia() {
        LANService service = LANService.instance;
        if (service == null) return;
        List<FileSyncEntry> tasks = new FileSyncDbHelper(context).loadAllFiles();
        if (tasks.isEmpty()) return;
        List<MediaItem> media = new ArrayList<>();
        List<String> buckets = new ArrayList<>();
        MediaLoader.queryMedia(context.getContentResolver(), MediaStore.Images.Media.EXTERNAL_CONTENT_URI, false, media, buckets);
        MediaLoader.queryMedia(context.getContentResolver(), MediaStore.Video.Media.EXTERNAL_CONTENT_URI, true, media, buckets);
        for (FileSyncEntry task : tasks) {
            Device device = null;
            for (Device known : service.deviceManager.devices.values()) {
                // The device id is compared as text; a task with no stored name matches on id
                // alone.
                if (String.valueOf(known.id).equals(task.deviceId) && (task.deviceName == null || task.deviceName.equals(known.name))) {
                    device = known;
                    break;
                }
            }
            if (device == null) continue;
            List<MediaItem> items = new ArrayList<>();
            for (MediaItem item : media) {
                // time is in seconds and is scaled before the comparison: time 5 becomes 5000, so
                // the item is sent for a task created at 4500 but not for one created at 6000.
                // Only files directly in the folder count.
                if (new File(item.name).getParent().equals(task.folderPath) && item.time * 1000L >= task.createTime) {
                    items.add(item);
                }
            }
            if (!items.isEmpty()) {
                new BackgroundTask(service.fileSender, device, items).run();
            }
        }
    }
}
