/*
 * Moves MusicService playback to the point where the user lets go of the seek bar. The start of a
 * touch and progress changes are ignored, so one seek happens per drag.
 */
package app.datacenter.media;

import android.media.MediaPlayer;
import android.widget.SeekBar;

import com.valdavex.lanshare.service.MusicService;

public class MusicSeekListener implements SeekBar.OnSeekBarChangeListener {

    public final MusicFragment fragment;

    @Override
    public void onStartTrackingTouch(final SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(final SeekBar seekBar) {
        // Before the service connects, musicService is null and the release does nothing. Progress
        // goes to seekTo unchanged, in the units of the maximum set from getDuration.
        final MusicService musicService = fragment.musicService;
        final int progress = seekBar.getProgress();
        final MediaPlayer player = musicService == null ? null : musicService.player;
        if (player != null) {
            musicService.player.seekTo(progress);
        }
    }

    public MusicSeekListener(MusicFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser) {
    }
}
