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
	public void j(float elevation, float hoveredFocusedTranslationZ, float pressedTranslationZ) {
		// On API 21 exactly, no StateListAnimator is installed; i() sets elevation and
		// translationZ by hand instead.
		if (Build.VERSION.SDK_INT == Build.VERSION_CODES.LOLLIPOP) {
			s.refreshDrawableState();
		} else {
			StateListAnimator stateListAnimator = new StateListAnimator();

			// A StateListAnimator uses the first state that matches, so this order decides
			// priority; the final d_2.D entry drives both values to 0.
			stateListAnimator.addState(FloatingActionButtonImpl.y,
					createAnimator(elevation, pressedTranslationZ));

			stateListAnimator.addState(FloatingActionButtonImpl.z,
					createAnimator(elevation, hoveredFocusedTranslationZ));
			stateListAnimator.addState(FloatingActionButtonImpl.A,
					createAnimator(elevation, hoveredFocusedTranslationZ));

			stateListAnimator.addState(FloatingActionButtonImpl.B,
					createAnimator(elevation, hoveredFocusedTranslationZ));

			AnimatorSet set = new AnimatorSet();
			List<Animator> animators = new ArrayList<>();
			animators.add(ObjectAnimator.ofFloat(s, "elevation", elevation)
					.setDuration(0));

			// On API 22 to 24 an extra 100 ms step keeps the current translationZ before it
			// settles to 0.
			if (Build.VERSION.SDK_INT >= 22 && Build.VERSION.SDK_INT <= 24) {
				animators.add(ObjectAnimator.ofFloat(s,
						View.TRANSLATION_Z,
						s.getTranslationZ())
						.setDuration(100));
			}
			animators.add(ObjectAnimator.ofFloat(s, View.TRANSLATION_Z, 0f)
					.setDuration(100));

			// Sequential: elevation jumps at once, then translationZ eases to 0 over 100 ms.
			set.playSequentially(animators.toArray(new Animator[0]));
			set.setInterpolator(FloatingActionButtonImpl.x);
			stateListAnimator.addState(FloatingActionButtonImpl.C, set);

			stateListAnimator.addState(FloatingActionButtonImpl.D,
					createAnimator(0, 0));

			s.setStateListAnimator(stateListAnimator);
		}

		if (o()) {
			s();
		}
	}

	public final Animator createAnimator(float elevation, float translationZ) {
		AnimatorSet set = new AnimatorSet();
		// Elevation is set instantly while translationZ animates over 100 ms, both using
		// interpolator d_2.x.
		set.play(ObjectAnimator.ofFloat(s, "elevation", elevation).setDuration(0))
				.with(ObjectAnimator.ofFloat(s,
						View.TRANSLATION_Z,
						translationZ).setDuration(100));
		set.setInterpolator(FloatingActionButtonImpl.x);
		return set;
	}

	@Override
	public float c() {
		return s.getElevation();
	}

	@Override
	public void i(int[] state) {
		// Manual handling only on API 21: elevation d when enabled, plus f if pressed or e if
		// focused or hovered; disabled gives 0 for both.
		if (Build.VERSION.SDK_INT == Build.VERSION_CODES.LOLLIPOP) {
			float translationZ = 0.0f;
			if (s.isEnabled()) {
				s.setElevation(d);
				if (s.isPressed()) {
					translationZ = f;
				} else if (s.isFocused() || s.isHovered()) {
					translationZ = e;
				}
			} else {
				s.setElevation(0.0f);
			}
			s.setTranslationZ(translationZ);
		}
	}

	@Override
	public void g() {
	}

	@Override
	public void n(ColorStateList color) {
	}

	@Override
	public void r() {
	}

	@Override
	public void h() {
		s();
	}

	@Override
	public void d(Rect rect) {
		if (t.isCompatPaddingEnabled()) {
			super.d(rect);
		} else if (!q()) {
			// Negative inset of half the size dimension on every side; size 56 gives -28.
			int minPadding = (0 - getSizeDimension()) / 2;
			rect.set(minPadding, minPadding, minPadding, minPadding);
		} else {
			rect.set(0, 0, 0, 0);
		}
	}

	@Override
	public boolean o() {
		// True exactly when d() does not zero the rect.
		return t.isCompatPaddingEnabled() || !q();
	}
}
