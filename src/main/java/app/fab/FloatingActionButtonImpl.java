package app.fab;

import android.animation.TimeInterpolator;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Rect;

import com.google.android.material.R;
import com.google.android.material.animation.AnimationUtils;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.shadow.ShadowViewDelegate;

/**
 * Base of LollipopFabImpl. Material's own FloatingActionButtonImpl is package-private, so this
 * class holds the same state and hooks under the names the subclass uses: s view, t shadow
 * delegate, m last rotation, d elevation, e hovered/focused and f pressed translationZ; j
 * onElevationsChanged, c getElevation, i onDrawableStateChanged, g jumpDrawableToCurrentState,
 * n setRippleColor, r updateFromViewRotation, h onCompatShadowChanged, d(Rect) getPadding,
 * o shouldAddPadding, q shouldExpandBoundsForA11y, s() updatePadding.
 */
public class FloatingActionButtonImpl {
	public static final TimeInterpolator x = AnimationUtils.FAST_OUT_LINEAR_IN_INTERPOLATOR;

	public static final int[] y = {android.R.attr.state_pressed, android.R.attr.state_enabled};
	public static final int[] z = {android.R.attr.state_hovered, android.R.attr.state_focused, android.R.attr.state_enabled};
	public static final int[] A = {android.R.attr.state_focused, android.R.attr.state_enabled};
	public static final int[] B = {android.R.attr.state_hovered, android.R.attr.state_enabled};
	public static final int[] C = {android.R.attr.state_enabled};
	public static final int[] D = {};

	public final FloatingActionButton s;
	public final ShadowViewDelegate t;
	public float m;
	public float d;
	public float e;
	public float f;

	public FloatingActionButtonImpl(FloatingActionButton view, ShadowViewDelegate shadowViewDelegate) {
		this.s = view;
		this.t = shadowViewDelegate;
		this.m = view.getRotation();
	}

	public void j(float elevation, float hoveredFocusedTranslationZ, float pressedTranslationZ) {
		s();
	}

	public float c() {
		return d;
	}

	public void i(int[] state) {
	}

	public void g() {
	}

	public void n(ColorStateList color) {
	}

	public void r() {
	}

	public void h() {
	}

	/** Room for the shadow: the largest elevation on the sides, 1.5 times that above and below. */
	public void d(Rect rect) {
		float maxShadowSize = c() + f;
		int hPadding = (int) Math.ceil(maxShadowSize);
		int vPadding = (int) Math.ceil(maxShadowSize * 1.5f);
		rect.set(hPadding, vPadding, hPadding, vPadding);
	}

	public boolean o() {
		return true;
	}

	/** Material 1.0.0 has no minimum touch target for the button, so the bounds always suffice. */
	public boolean q() {
		return true;
	}

	public void s() {
		Rect rect = new Rect();
		d(rect);
		t.setShadowPadding(rect.left, rect.top, rect.right, rect.bottom);
	}

	/** The button's size in px (FloatingActionButton.getSizeDimension is package-private). */
	public int getSizeDimension() {
		int customSize = s.getCustomSize();
		if (customSize != FloatingActionButton.NO_CUSTOM_SIZE) {
			return customSize;
		}
		Resources res = s.getResources();
		int size = s.getSize();
		if (size == FloatingActionButton.SIZE_AUTO) {
			int largest = Math.max(res.getConfiguration().screenWidthDp, res.getConfiguration().screenHeightDp);
			size = largest < 470 ? FloatingActionButton.SIZE_MINI : FloatingActionButton.SIZE_NORMAL;
		}
		return res.getDimensionPixelSize(size == FloatingActionButton.SIZE_MINI
				? R.dimen.design_fab_size_mini : R.dimen.design_fab_size_normal);
	}
}
