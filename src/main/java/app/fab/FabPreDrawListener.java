package app.fab;

import android.view.ViewTreeObserver;


public class FabPreDrawListener implements ViewTreeObserver.OnPreDrawListener {
	public final FloatingActionButtonImpl impl;

	public FabPreDrawListener(FloatingActionButtonImpl impl) {
		this.impl = impl;
	}

	@Override
	public boolean onPreDraw() {
		// Runs before every draw; updateFromViewRotation() is called only when rotation differs from the stored rotation.
		// Returning true lets the draw proceed.
		FloatingActionButtonImpl fabImpl = impl;
		float rotation = fabImpl.view.getRotation();
		if (fabImpl.rotation != rotation) {
			fabImpl.rotation = rotation;
			fabImpl.updateFromViewRotation();
		}
		return true;
	}
}
