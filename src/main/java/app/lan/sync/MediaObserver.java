package app.lan.sync;

import android.content.Context;
import android.database.ContentObserver;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import app.listener.Service2;

/**
 * Watches the media store for new photos and videos once a media sync task exists.
 */
public class MediaObserver extends ContentObserver implements Service2 {
    public static final Logger LOG = LoggerFactory.getLogger(MediaObserver.class);
    public final Context context;
    private boolean running;

    public MediaObserver(Context context) {
        super(new Handler(Looper.getMainLooper()));
        this.context = context;
    }

    @Override
    public synchronized void start() {
        if (running) return;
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
    }
}
