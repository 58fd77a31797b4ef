/*
 * Drives the floating action button's shadow through elevation and translationZ on API 21 and up.
 * On API 22 and later, onElevationsChanged installs a StateListAnimator whose per-state animators
 * come from createAnimator. On API 21 exactly, it only refreshes the drawable state, so that
 * onDrawableStateChanged applies the same values directly from the elevation fields this class
 * inherits. getPadding defers to the superclass when compat padding is enabled. shouldAddPadding
 * is true in exactly the branches of getPadding that do not zero the rect, so updatePadding runs
 * only when there is padding to apply.
 */
package app.fab;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.StateListAnimator;
import android.content.res.ColorStateList;
import android.graphics.Rect;
import android.os.Build;
import android.view.View;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import com.google.android.material.shadow.ShadowViewDelegate;

import java.util.ArrayList;
import java.util.List;

public class LollipopFabImpl extends FloatingActionButtonImpl {
	public LollipopFabImpl(FloatingActionButton view, ShadowViewDelegate shadowViewDelegate) {
		super(view, shadowViewDelegate);
	}

	@Override
	public void onElevationsChanged(float elevation, float hoveredFocusedTranslationZ, float pressedTranslationZ) {
		// On API 21 exactly, no StateListAnimator is installed; onDrawableStateChanged() sets elevation and
		// translationZ by hand instead.
		if (Build.VERSION.SDK_INT == Build.VERSION_CODES.LOLLIPOP) {
			view.refreshDrawableState();
		} else {
			StateListAnimator stateListAnimator = new StateListAnimator();

			// A StateListAnimator uses the first state that matches, so this order decides
			// priority; the final FloatingActionButtonImpl.EMPTY_STATE_SET entry drives both values to 0.
			stateListAnimator.addState(FloatingActionButtonImpl.PRESSED_ENABLED_STATE_SET,
					createAnimator(elevation, pressedTranslationZ));

			stateListAnimator.addState(FloatingActionButtonImpl.HOVERED_FOCUSED_ENABLED_STATE_SET,
					createAnimator(elevation, hoveredFocusedTranslationZ));
			stateListAnimator.addState(FloatingActionButtonImpl.FOCUSED_ENABLED_STATE_SET,
					createAnimator(elevation, hoveredFocusedTranslationZ));

			stateListAnimator.addState(FloatingActionButtonImpl.HOVERED_ENABLED_STATE_SET,
					createAnimator(elevation, hoveredFocusedTranslationZ));

			// Fallback for an enabled view in none of the states above: elevation is set at once,
			// then translationZ goes to 0 over 100 ms, with the steps played one after another.
			AnimatorSet set = new AnimatorSet();
			List<Animator> animators = new ArrayList<>();
			animators.add(ObjectAnimator.ofFloat(view, "elevation", elevation)
					.setDuration(0));

			// On API 22 to 24, translationZ first animates for 100 ms to the value it had when
			// this animator was built, then goes to 0.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1 && Build.VERSION.SDK_INT <= Build.VERSION_CODES.N) {
				animators.add(ObjectAnimator.ofFloat(view,
						View.TRANSLATION_Z,
						view.getTranslationZ())
						.setDuration(100));
			}
			animators.add(ObjectAnimator.ofFloat(view, View.TRANSLATION_Z, 0f)
					.setDuration(100));

			set.playSequentially(animators.toArray(new Animator[0]));
			set.setInterpolator(FloatingActionButtonImpl.ELEVATION_ANIM_INTERPOLATOR);
			stateListAnimator.addState(FloatingActionButtonImpl.ENABLED_STATE_SET, set);

			stateListAnimator.addState(FloatingActionButtonImpl.EMPTY_STATE_SET,
					createAnimator(0, 0));

			view.setStateListAnimator(stateListAnimator);
		}

		// Padding depends on the elevation just set, so it is recomputed only when
		// shouldAddPadding says getPadding produces a non-zero rect.
		if (shouldAddPadding()) {
			updatePadding();
		}
	}

	public final Animator createAnimator(float elevation, float translationZ) {
		AnimatorSet set = new AnimatorSet();
		// Elevation is set instantly while translationZ animates over 100 ms, both using
		// interpolator FloatingActionButtonImpl.ELEVATION_ANIM_INTERPOLATOR.
		set.play(ObjectAnimator.ofFloat(view, "elevation", elevation).setDuration(0))
				.with(ObjectAnimator.ofFloat(view,
						View.TRANSLATION_Z,
						translationZ).setDuration(100));
		set.setInterpolator(FloatingActionButtonImpl.ELEVATION_ANIM_INTERPOLATOR);
		return set;
	}

	@Override
	public float getElevation() {
		return view.getElevation();
	}

	@Override
	public void onDrawableStateChanged(int[] state) {
		// Manual handling only on API 21: elevation when enabled, plus pressedTranslationZ if pressed
		// or hoveredFocusedTranslationZ if focused or hovered; disabled gives 0 for both.
		if (Build.VERSION.SDK_INT == Build.VERSION_CODES.LOLLIPOP) {
			// Starts at 0, so a disabled view, or an enabled one that is neither pressed, focused
			// nor hovered, gets no translationZ.
			float translationZ = 0.0f;
			if (view.isEnabled()) {
				view.setElevation(elevation);
				if (view.isPressed()) {
					translationZ = pressedTranslationZ;
				} else if (view.isFocused() || view.isHovered()) {
					translationZ = hoveredFocusedTranslationZ;
				}
			} else {
				view.setElevation(0.0f);
			}
			view.setTranslationZ(translationZ);
		}
	}

	@Override
	public void jumpDrawableToCurrentState() {
	}

	@Override
	public void setRippleColor(ColorStateList color) {
	}

	@Override
	public void updateFromViewRotation() {
	}

	/**
	 * A change to the compat shadow can switch getPadding between its branches, so padding is
	 * recomputed.
	 */
	@Override
	public void onCompatShadowChanged() {
		updatePadding();
	}

	@Override
	public void getPadding(Rect rect) {
		if (shadowViewDelegate.isCompatPaddingEnabled()) {
			super.getPadding(rect);
		} else if (!shouldExpandBoundsForA11y()) {
			// Gives minus half the size on every side; for example a size of 56 gives (0 - 56) / 2
			// = -28.
			int minPadding = (0 - getSizeDimension()) / 2;
			rect.set(minPadding, minPadding, minPadding, minPadding);
		} else {
			rect.set(0, 0, 0, 0);
		}
	}

	@Override
	public boolean shouldAddPadding() {
		// True exactly when getPadding() does not zero the rect.
		return shadowViewDelegate.isCompatPaddingEnabled() || !shouldExpandBoundsForA11y();
	}
}
