/*
 * Single-method contract for positioning one view inside a FrameLayout container.
 */
package app.ui.util;

import android.view.View;
import android.widget.FrameLayout;

/**
 * Lays a view out against its container; DeferredLayoutRunnable calls it once the container has
 * been laid out.
 */
public interface LayoutHelper {
    void applyLayout(View target, FrameLayout container);
}
