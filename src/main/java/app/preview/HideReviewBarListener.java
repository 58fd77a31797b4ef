/*
 * Hides the preview bar by calling setBarVisible(false) when the animation ends. Android also
 * calls onAnimationEnd after a cancel, so a cancelled slide hides the bar too.
 */
package app.preview;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;

import com.valdavex.lanshare.activity.preview.ReviewImages;

/**
 * Listener of the preview bar's slide-up animation: once the bar is out of sight it is hidden.
 */
public final class HideReviewBarListener extends AnimatorListenerAdapter {
    public final ReviewImages activity;

    public HideReviewBarListener(ReviewImages activity) {
        this.activity = activity;
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        activity.setBarVisible(false);
    }
}
