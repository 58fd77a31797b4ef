package app.datacenter.media;

import adapter.MusicListAdapter;

/**
 * Track-list callback tied to the fragment that built the list.
 */
public class MusicItemListener implements MusicListAdapter.Callback {

    public final MusicFragment fragment;

    public MusicItemListener(MusicFragment fragment) {
        this.fragment = fragment;
    }
}
