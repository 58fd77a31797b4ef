/*
 * Keeps the button's elevation values, turns them into shadow padding for the ShadowViewDelegate,
 * and works out the button's size in pixels. updatePadding is the only path to the delegate:
 * getPadding sizes the shadow from getElevation and pressedTranslationZ, and onElevationsChanged
 * runs it again. The state sets and the interpolator are shared constants for subclasses, and the
 * other hooks do nothing here.
 */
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
 * class holds the same state and hooks under the same names.
 */
public class FloatingActionButtonImpl {
	public static final TimeInterpolator ELEVATION_ANIM_INTERPOLATOR = AnimationUtils.FAST_OUT_LINEAR_IN_INTERPOLATOR;

	public static final int[] PRESSED_ENABLED_STATE_SET = {android.R.attr.state_pressed, android.R.attr.state_enabled};
	public static final int[] HOVERED_FOCUSED_ENABLED_STATE_SET = {android.R.attr.state_hovered, android.R.attr.state_focused, android.R.attr.state_enabled};
	public static final int[] FOCUSED_ENABLED_STATE_SET = {android.R.attr.state_focused, android.R.attr.state_enabled};
	public static final int[] HOVERED_ENABLED_STATE_SET = {android.R.attr.state_hovered, android.R.attr.state_enabled};
	public static final int[] ENABLED_STATE_SET = {android.R.attr.state_enabled};
	public static final int[] EMPTY_STATE_SET = {};

	public final FloatingActionButton view;
	public final ShadowViewDelegate shadowViewDelegate;
	public float rotation;
	public float elevation;
	public float hoveredFocusedTranslationZ;
	public float pressedTranslationZ;

	public FloatingActionButtonImpl(FloatingActionButton view, ShadowViewDelegate shadowViewDelegate) {
		this.view = view;
		this.shadowViewDelegate = shadowViewDelegate;
		this.rotation = view.getRotation();
	}

	/**
	 * Recomputes the padding from the current fields through updatePadding.
	 */
	public void onElevationsChanged(float elevation, float hoveredFocusedTranslationZ, float pressedTranslationZ) {
		updatePadding();
	}

	public float getElevation() {
		return elevation;
	}

	/**
	 * This hook does nothing here, like the other hooks below, so the button's look depends on a
	 * subclass overriding them.
	 */
	public void onDrawableStateChanged(int[] state) {
	}

	public void jumpDrawableToCurrentState() {
	}

	public void setRippleColor(ColorStateList color) {
	}

	public void updateFromViewRotation() {
	}

	public void onCompatShadowChanged() {
	}

	/** Room for the shadow: the largest elevation on the sides, 1.5 times that above and below. */
	public void getPadding(Rect rect) {
		// Worked case: elevation 6 and pressedTranslationZ 6 give 12, so 12 px left and right and
		// 18 px top and bottom. A total of 4.2 would give 5 and 7 after rounding up.
		float maxShadowSize = getElevation() + pressedTranslationZ;
		int hPadding = (int) Math.ceil(maxShadowSize);
		int vPadding = (int) Math.ceil(maxShadowSize * 1.5f);
		rect.set(hPadding, vPadding, hPadding, vPadding);
	}

	public boolean shouldAddPadding() {
		return true;
	}

	/** Material 1.0.0 has no minimum touch target for the button, so the bounds always suffice. */
	public boolean shouldExpandBoundsForA11y() {
		return true;
	}

	/**
	 * Allocates a new Rect on each call and passes its four sides to the delegate in left, top,
	 * right, bottom order.
	 */
	public void updatePadding() {
		Rect rect = new Rect();
		getPadding(rect);
		shadowViewDelegate.setShadowPadding(rect.left, rect.top, rect.right, rect.bottom);
	}

	/** The button's size in px (FloatingActionButton.getSizeDimension is package-private). */
	public int getSizeDimension() {
		int customSize = view.getCustomSize();
		// A custom size takes precedence over the size setting.
		if (customSize != FloatingActionButton.NO_CUSTOM_SIZE) {
			return customSize;
		}
		Resources res = view.getResources();
		int size = view.getSize();
		if (size == FloatingActionButton.SIZE_AUTO) {
			// SIZE_AUTO chooses by the larger screen side in dp. A 411 by 731 screen gives 731,
			// which is at least 470, so the normal size is used; a 320 by 460 screen gives mini.
			int largest = Math.max(res.getConfiguration().screenWidthDp, res.getConfiguration().screenHeightDp);
			size = largest < 470 ? FloatingActionButton.SIZE_MINI : FloatingActionButton.SIZE_NORMAL;
		}
		return res.getDimensionPixelSize(size == FloatingActionButton.SIZE_MINI
				? R.dimen.design_fab_size_mini : R.dimen.design_fab_size_normal);
	}
}
