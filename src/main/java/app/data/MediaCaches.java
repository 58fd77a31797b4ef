/*
 * Holds static lists of loaded apps, media folders and music tracks, plus a map of media items by
 * id, shared across the app. The lists stay null until something loads them.
 */
package app.data;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.media.MediaFolder;
import app.model.AudioItem;
import app.model.MediaItem;
import app.model.ApkItem;

/** In-memory caches of the loaded apps, photo folders, music tracks and media items. */
public class MediaCaches {

    /** Installed apps, sorted by label; null until loaded. */
    public static List<ApkItem> apps;
    /** Photo and video folders, newest first; null until loaded. */
    public static List<MediaFolder> mediaFolders;
    /** Music tracks, newest first; null until loaded. */
    public static List<AudioItem> musicTracks;
    /** Media items by their id. */
    public static final MediaCache mediaCache = new MediaCache();

    /**
     * The map is a plain HashMap with no locking, so it carries no guard for access from several
     * threads.
     */
    public static final class MediaCache {
        public final Map<Long, MediaItem> items = new HashMap<>();
    }
}
