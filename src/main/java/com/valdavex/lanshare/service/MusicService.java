/*
 * Plays one audio file at a time with MediaPlayer, as a bindable, sticky service. A start intent's
 * "musicFilePath" extra or a direct play call replaces any current player and prepares the file
 * synchronously. onPrepared then starts playback and schedules background tasks, including one
 * that reports the file name and formatted duration to the listener. Bound clients reach the
 * service through MusicBinder, and completion is passed on to the listener's fragment.
 */
package com.valdavex.lanshare.service;

import android.app.Service;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Binder;
import android.os.IBinder;

import app.io.TaskRunner;

import app.datacenter.TaskRunnable;

import app.datacenter.media.MusicInfoUpdater;
import app.datacenter.media.MusicFragment.PlaybackViewListener;

import java.io.File;

public class MusicService extends Service implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener {

    public final IBinder binder = new MusicBinder();

    public MediaPlayer player;
    public String filePath;
    public String fileName;

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The system restarts a sticky service with a null intent, so nothing is played then.
        if(intent!=null) {
            filePath = intent.getStringExtra("musicFilePath");
            if (filePath != null)
                play(filePath);
        }
        return START_STICKY;
    }

    public void play(String filePath) {
        // Releasing first frees the previous player's resources before a new one takes its place.
        if (player != null) {
            player.release();
            player = null;
        }
        this.filePath = filePath;
        fileName = new File(this.filePath).getName();
        if (player == null) {
            player = new MediaPlayer();
        } else {
            player.reset();
        }
        try {
            player.setOnPreparedListener(this);
            player.setOnCompletionListener(this);
            player.setDataSource(this.filePath);
            player.prepare();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        player.start();
        TaskRunner.execute(new TaskRunnable(this),false);
        int duration = getDuration();
        // The field is read into a local once, so the null check and the use below see the same
        // listener.
        PlaybackListener listener= this.listener;
        if (listener != null) {
            // The listener must be a PlaybackViewListener for this cast to succeed.
            TaskRunner.execute(new MusicInfoUpdater((PlaybackViewListener) listener, new File(this.filePath).getName(), formatDuration(duration), duration), true);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (player != null) {
            player.stop();
            player.release();
            player = null;
        }
    }

    public int getDuration(){
        // Valid only after play has created the player.
        return this.player.getDuration();
    }

    public static String formatDuration(long duration) {
        // Rounds to whole seconds first. For example, 125600 ms gives 126 s, shown as "02:06", and
        // 59500 ms rounds up to 60 s, shown as "01:00".
        long totalSeconds = Math.round(duration / 1000D);
        long minutes = totalSeconds / 60;
        long seconds = totalSeconds % 60;
        String text = "";
        text += minutes < 10 ? "0" : "";
        text += minutes + ":";
        text += seconds < 10 ? "0" : "";
        text += seconds;
        return text;
    }

    public class MusicBinder extends Binder {
        /**
         * Hands bound clients this service instance itself, so they call its methods directly.
         */
        public final MusicService service = MusicService.this;
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        PlaybackListener listener = this.listener;
        if (listener != null) {
            ((PlaybackViewListener) listener).fragment.onMusicCompleted();
        }
    }

    public interface PlaybackListener {
    }

    public PlaybackListener listener;
}
