/*
 * Plays the video whose file path is the name of the MediaItem passed in the intent, inside a
 * player view that fills the screen. start serializes the item into the intent, onCreate sets the
 * path and starts playback at once, and onDestroy stops it.
 */
package com.valdavex.lanshare.activity.video;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.maning.mnvideoplayerlibrary.player.MNViderPlayer;

import app.base.BaseActivity;
import app.model.MediaItem;

/** Plays one video file (the item's name is its path). */
public class VideoPlayer extends BaseActivity {
    public MNViderPlayer player;
    public MediaItem item;

    public static void start(Activity activity, MediaItem item) {
        Intent intent = new Intent(activity, VideoPlayer.class);
        intent.putExtra("item", item);
        activity.startActivity(intent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Cast back from the serializable extra written by start.
        item = (MediaItem) getIntent().getSerializableExtra("item");
        player = new MNViderPlayer(this);
        setContentView(player);
        player.videoView.setVideoPath(item.name);
        player.videoView.start();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        player.videoView.stopPlayback();
    }
}
