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
    public final VideoView e;
    /** "position / duration" text. */
    public final TextView A;
    /** Progress, in the video's milliseconds. */
    public final SeekBar B;
    /** Cover image shown before the video plays. */
    public final ImageView O;

    public MNViderPlayer(Context context) {
        this(context, null);
    }

    public MNViderPlayer(Context context, AttributeSet attrs) {
        super(context, attrs);
        e = new VideoView(context);
        addView(e, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.CENTER));
        O = new ImageView(context);
        O.setScaleType(ImageView.ScaleType.FIT_CENTER);
        O.setVisibility(GONE);
        addView(O, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        LinearLayout bar = new LinearLayout(context);
        bar.setOrientation(LinearLayout.HORIZONTAL);
        A = new TextView(context);
        B = new SeekBar(context);
        bar.addView(A, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        bar.addView(B, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        addView(bar, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
        // As the library does: the bar follows the video, and dragging it seeks.
        e.setOnPreparedListener(mp -> {
            B.setMax(e.getDuration());
            post(progress);
        });
        B.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int position, boolean fromUser) {
                if (fromUser) {
                    e.seekTo(position);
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
            int position = e.getCurrentPosition();
            B.setProgress(position);
            A.setText(time(position) + " / " + time(e.getDuration()));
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
