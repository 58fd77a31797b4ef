package app.fab;

import android.view.ViewTreeObserver;


public class FabPreDrawListener implements ViewTreeObserver.OnPreDrawListener {
	public final FloatingActionButtonImpl impl;

	public FabPreDrawListener(FloatingActionButtonImpl impl) {
		this.impl = impl;
	}

	@Override
	public boolean onPreDraw() {
		// Runs before every draw; r() is called only when rotation differs from the stored m.
		// Returning true lets the draw proceed.
		FloatingActionButtonImpl fabImpl = impl;
		float rotation = fabImpl.s.getRotation();
		if (fabImpl.m != rotation) {
			fabImpl.m = rotation;
			fabImpl.r();
		}
		return true;
	}
}
