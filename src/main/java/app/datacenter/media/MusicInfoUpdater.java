package app.datacenter.media;

import com.valdavex.lanshare.R;

/**
 * Pushes track info to the music views. The duration sets the seek bar maximum so progress shares
 * its unit, and the button switches to the pause icon.
 */
public final class MusicInfoUpdater implements Runnable{

    public final MusicFragment.PlayButtonHolder callback;
    public final String title;
    public final String artist;
    public final int duration;

    public MusicInfoUpdater(MusicFragment.PlayButtonHolder callback, String title, String artist, int duration) {
        this.callback = callback;
        this.title = title;
        this.artist = artist;
        this.duration = duration;
    }

    @Override
    public final void run() {
        final MusicFragment.PlayButtonHolder callback = this.callback;
        final String title = this.title;
        final String artist = this.artist;
        final int duration = this.duration;
        callback.outer.titleText.setText(title);
        callback.outer.artistText.setText(artist);
        callback.outer.seekBar.setMax(duration);
        callback.outer.playButton.setImageResource(R.drawable.pause);
    }
}
