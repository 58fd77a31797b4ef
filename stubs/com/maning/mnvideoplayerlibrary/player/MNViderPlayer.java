// Stand-in for the MNVideoPlayer library (com.maning.mnvideoplayerlibrary), which no registry serves: only the members the app uses.
package com.maning.mnvideoplayerlibrary.player;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;

/** Video view with a cover image over it and a bottom bar (time text, progress bar). */
public class MNViderPlayer extends FrameLayout {
    /** The video. */
    public final VideoView videoView;
    /** "position / duration" text. */
    public final TextView timeText;
    /** Progress, in the video's milliseconds. */
    public final SeekBar seekBar;
    /** Cover image shown before the video plays. */
    public final ImageView coverImage;

    public MNViderPlayer(Context context) {
        this(context, null);
    }

    public MNViderPlayer(Context context, AttributeSet attrs) {
        super(context, attrs);
        videoView = new VideoView(context);
        addView(videoView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.CENTER));
        coverImage = new ImageView(context);
        coverImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
        coverImage.setVisibility(GONE);
        addView(coverImage, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        LinearLayout bar = new LinearLayout(context);
        bar.setOrientation(LinearLayout.HORIZONTAL);
        timeText = new TextView(context);
        seekBar = new SeekBar(context);
        bar.addView(timeText, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        bar.addView(seekBar, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        addView(bar, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
        // As the library does: the bar follows the video, and dragging it seeks.
        videoView.setOnPreparedListener(mp -> {
            seekBar.setMax(videoView.getDuration());
            post(progress);
        });
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int position, boolean fromUser) {
                if (fromUser) {
                    videoView.seekTo(position);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
    }

    /** Moves the bar and the "position / duration" text twice a second while the view is attached. */
    private final Runnable progress = new Runnable() {
        @Override
        public void run() {
            int position = videoView.getCurrentPosition();
            seekBar.setProgress(position);
            timeText.setText(time(position) + " / " + time(videoView.getDuration()));
            if (isAttachedToWindow()) {
                postDelayed(this, 500);
            }
        }
    };

    private static String time(int millis) {
        int seconds = Math.max(0, millis) / 1000;
        return String.format(java.util.Locale.ROOT, "%02d:%02d", seconds / 60, seconds % 60);
    }
}
