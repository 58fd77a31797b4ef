/*
 * Pushes one track's title, formatted duration, seek bar maximum and pause icon into a
 * MusicFragment's views, reaching them through the PlaybackViewListener; playTrack builds it when
 * it resumes playback.
 */
package app.datacenter.media;

import com.valdavex.lanshare.R;

public final class MusicInfoUpdater implements Runnable{

    public final MusicFragment.PlaybackViewListener listener;
    public final String title;
    public final String durationText;
    public final int duration;

    public MusicInfoUpdater(MusicFragment.PlaybackViewListener listener, String title, String durationText, int duration) {
        this.listener = listener;
        this.title = title;
        this.durationText = durationText;
        this.duration = duration;
    }

    /**
     * Changes views directly, so it must run on the thread that owns those views.
     */
    @Override
    public final void run() {
        listener.fragment.titleText.setText(title);
        listener.fragment.durationText.setText(durationText);
        listener.fragment.seekBar.setMax(duration);
        listener.fragment.playButton.setImageResource(R.drawable.pause);
    }
}
