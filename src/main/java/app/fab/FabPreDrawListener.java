package app.fab;

import android.view.ViewTreeObserver;

import com.google.android.material.floatingactionbutton.d_2;

public class FabPreDrawListener implements ViewTreeObserver.OnPreDrawListener {
	public final d_2 impl;

	public FabPreDrawListener(d_2 impl) {
		this.impl = impl;
	}

	@Override
	public boolean onPreDraw() {
		// Runs before every draw; r() is called only when rotation differs from the stored m.
		// Returning true lets the draw proceed.
		d_2 fabImpl = impl;
		float rotation = fabImpl.s.getRotation();
		if (fabImpl.m != rotation) {
			fabImpl.m = rotation;
			fabImpl.r();
		}
		return true;
	}
}
