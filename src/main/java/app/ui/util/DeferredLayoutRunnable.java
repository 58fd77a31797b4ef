/*
 * Wraps a LayoutHelper.applyLayout call on a fixed view and container so it can run later as a
 * Runnable.
 */
package app.ui.util;

import android.view.View;
import android.widget.FrameLayout;

public class DeferredLayoutRunnable implements Runnable {
    public final LayoutHelper owner;
    public final View target;
    public final FrameLayout container;

    public DeferredLayoutRunnable(LayoutHelper owner, View target, FrameLayout container) {
        this.owner = owner;
        this.target = target;
        this.container = container;
    }

    @Override
    public void run() {
        owner.applyLayout(target, container);
    }
}
