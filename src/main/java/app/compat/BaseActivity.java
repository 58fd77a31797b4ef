package app.compat;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.LifecycleRegistry;
import androidx.lifecycle.ReportFragment;

import androidx.core.view.KeyEventDispatcher;

/**
 * Key events go through KeyEventDispatcher first. This class is also the Component that
 * KeyEventDispatcher can call back into.
 */
public class BaseActivity extends Activity implements LifecycleOwner, KeyEventDispatcher.Component {

    public LifecycleRegistry lifecycleRegistry;

    public BaseActivity() {
        lifecycleRegistry = new LifecycleRegistry(this);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The registry is moved to CREATED before the superclass saves state.
        lifecycleRegistry.markState(Lifecycle.State.CREATED);
        super.onSaveInstanceState(outState);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        View decor = this.getWindow().getDecorView();
        // dispatchBeforeHierarchy on the decor view gets the first chance. If it does not consume the event,
        // KeyEventDispatcher.dispatchKeyEvent receives this activity as the fallback dispatcher.
        return ((decor != null && KeyEventDispatcher.dispatchBeforeHierarchy(decor, event))
                || KeyEventDispatcher.dispatchKeyEvent(this, decor, this, event));
    }

    @Override
    public boolean dispatchKeyShortcutEvent(KeyEvent event) {
        View decor = getWindow().getDecorView();
        // Shortcut events get the same pre-dispatch but fall straight back to the Activity
        // default.
        return ((decor != null && KeyEventDispatcher.dispatchBeforeHierarchy(decor, event))
                || super.dispatchKeyShortcutEvent(event));
    }

    @Override
    public boolean superDispatchKeyEvent(KeyEvent event) {
        // Lets KeyEventDispatcher reach the plain Activity dispatch without re-entering the override
        // above.
        return super.dispatchKeyEvent(event);
    }

    @SuppressLint("RestrictedApi")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs after super.onCreate.
        ReportFragment.injectIfNeededIn(this);
    }

    @Override
    public Lifecycle getLifecycle() {
        return lifecycleRegistry;
    }
}
