package app.datacenter.media;

import com.valdavex.lanshare.R;

/**
 * Pushes track info to the music views. The duration sets the seek bar maximum so progress shares
 * its unit, and the button switches to the pause icon.
 */
public final class MusicInfoUpdater implements Runnable{

    public final MusicFragment.PlaybackViewListener callback;
    public final String title;
    public final String artist;
    public final int duration;

    public MusicInfoUpdater(MusicFragment.PlaybackViewListener callback, String title, String artist, int duration) {
        this.callback = callback;
        this.title = title;
        this.artist = artist;
        this.duration = duration;
    }

    @Override
    public final void run() {
        final MusicFragment.PlaybackViewListener callback = this.callback;
        final String title = this.title;
        final String artist = this.artist;
        final int duration = this.duration;
        callback.fragment.titleText.setText(title);
        callback.fragment.artistText.setText(artist);
        callback.fragment.seekBar.setMax(duration);
        callback.fragment.playButton.setImageResource(R.drawable.pause);
    }
}
