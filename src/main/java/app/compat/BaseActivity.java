package app.compat;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;

import androidx.lifecycle.d_2;
import androidx.lifecycle.g_2;
import androidx.lifecycle.h_2;
import androidx.lifecycle.o_2;

import input.KeyDispatcher;

/**
 * Key events go through KeyDispatcher first. This class is also the SuperDispatcher that
 * KeyDispatcher can call back into.
 */
public class BaseActivity extends Activity implements g_2, KeyDispatcher.SuperDispatcher {

    public h_2 lifecycleRegistry;

    public BaseActivity() {
        lifecycleRegistry = new h_2(this);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The registry is moved to CREATED before the superclass saves state.
        lifecycleRegistry.f(d_2.b_2.CREATED);
        super.onSaveInstanceState(outState);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        View decor = this.getWindow().getDecorView();
        // preDispatch on the decor view gets the first chance. If it does not consume the event,
        // KeyDispatcher.dispatch receives this activity as the fallback dispatcher.
        return ((decor != null && KeyDispatcher.preDispatch(decor, event))
                || KeyDispatcher.dispatch(this, decor, this, event));
    }

    @Override
    public boolean dispatchKeyShortcutEvent(KeyEvent event) {
        View decor = getWindow().getDecorView();
        // Shortcut events get the same pre-dispatch but fall straight back to the Activity
        // default.
        return ((decor != null && KeyDispatcher.preDispatch(decor, event))
                || super.dispatchKeyShortcutEvent(event));
    }

    @Override
    public boolean dispatchKeyEventSuper(KeyEvent event) {
        // Lets KeyDispatcher reach the plain Activity dispatch without re-entering the override
        // above.
        return super.dispatchKeyEvent(event);
    }

    @SuppressLint("RestrictedApi")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs after super.onCreate.
        o_2.b(this);
    }
}
