/*
 * Loads media in the background for the photo and music screens; the constructor used sets kind 0
 * for a PhotoFragment or 1 for a MusicFragment. run asks MediaLoader to fill the matching
 * MediaCaches list, copies it into the fragment, and posts that screen's UI step with the flag
 * true.
 */
package app.datacenter.media;

import java.util.List;

import app.data.MediaCaches;
import app.datacenter.TaskRunnable;
import app.io.MediaLoader;
import app.io.TaskRunner;
import app.media.MediaFolder;
import app.model.AudioItem;

public final class LoadTask implements Runnable {

    public final int kind;
    public final Object target;
    /**
     * Passed straight to the MediaLoader call.
     */
    public final boolean forceReload;

    public LoadTask(PhotoFragment owner, boolean refresh) {
        this.kind = 0;
        this.target = owner;
        this.forceReload = refresh;
    }

    public LoadTask(MusicFragment owner, boolean refresh) {
        this.kind = 1;
        this.target = owner;
        this.forceReload = refresh;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                PhotoFragment fragment = (PhotoFragment) target;
                MediaLoader.loadPhotos(fragment.getContext(), forceReload);
                List<MediaFolder> folders = MediaCaches.mediaFolders;
                // A null cache keeps the fragment's previous list, and the UI step is still
                // posted.
                if (folders != null) {
                    fragment.folders = folders;
                }
                // PhotoUiTask kind 1 runs after the load.
                TaskRunner.execute(new PhotoUiTask(fragment, 1), true);
                break;
            default:
                MusicFragment musicFragment = (MusicFragment) target;
                MediaLoader.loadMusic(musicFragment.getContext(), forceReload);
                List<AudioItem> musicTracks = MediaCaches.musicTracks;
                if (musicTracks != null) {
                    musicFragment.tracks = musicTracks;
                }
                TaskRunner.execute(new TaskRunnable(musicFragment), true);
                break;
        }
    }
}
