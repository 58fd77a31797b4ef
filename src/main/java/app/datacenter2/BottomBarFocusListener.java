/*
 * Hides the host activity's bottom bar while a watched view has focus and shows it again when
 * focus leaves. The bar is reached through the chat page's activity field.
 */
package app.datacenter2;

import android.view.View;

import com.valdavex.lanshare.activity.DataCenterActivity;

public final class BottomBarFocusListener implements View.OnFocusChangeListener {
    /**
     * Set once in the constructor. Its activity is read at every focus change.
     */
    public final ChatFragment owner;

    @Override
    public final void onFocusChange(View v, boolean hasFocus) {
        // The bottom bar is GONE (8) while the view has focus and VISIBLE (0) once focus leaves.
        DataCenterActivity activity = owner.activity;
        if (hasFocus) {
            activity.bottomBar.setVisibility(View.GONE);
        } else {
            activity.bottomBar.setVisibility(View.VISIBLE);
        }
    }

    public BottomBarFocusListener(ChatFragment chatFragment) {
        this.owner = chatFragment;
    }
}
