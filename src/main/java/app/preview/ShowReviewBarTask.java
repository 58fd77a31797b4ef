/*
 * Animates the review screen's bar into view from above its top edge.
 */
package app.preview;

import android.animation.ObjectAnimator;
import android.widget.RelativeLayout;

import com.valdavex.lanshare.activity.preview.ReviewImages;

/**
 * Slides the preview bar back down from above the screen over 300 ms, the reverse of the hide
 * animation.
 */
public final class ShowReviewBarTask implements Runnable {
    public final ReviewImages activity;

    public ShowReviewBarTask(ReviewImages activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        RelativeLayout bar = activity.bar;
        // The start offset is read when run is called: a bar 120 pixels high starts at -120 and
        // ends at 0, its laid-out place; an unmeasured bar has height 0 and does not move.
        ObjectAnimator.ofFloat(bar, "translationY", (float) (-bar.getHeight()), 0.0f)
                .setDuration(300L)
                .start();
    }
}
