/*
 * Lets the track list reach back, through a fixed reference, to the music page that created it.
 */
package app.datacenter.media;

import adapter.MusicListAdapter;

/**
 * Track-list callback tied to the fragment that built the list.
 */
public class TrackListCallback implements MusicListAdapter.Callback {

    public final MusicFragment fragment;

    public TrackListCallback(MusicFragment fragment) {
        this.fragment = fragment;
    }
}
