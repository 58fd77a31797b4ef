package app.datacenter2;

import android.view.View;

import com.valdavex.lanshare.activity.DataCenterActivity;

public final class FocusListener implements View.OnFocusChangeListener {
    public final ChatFragment owner;

    @Override
    public final void onFocusChange(View v, boolean hasFocus) {
        // The bottom bar is GONE (8) while the view has focus and VISIBLE (0) once focus leaves.
        DataCenterActivity activity = owner.activity;
        if (hasFocus) {
            activity.bottomBar.setVisibility(8);
        } else {
            activity.bottomBar.setVisibility(0);
        }
    }

    public FocusListener(ChatFragment chatFragment) {
        this.owner = chatFragment;
    }
}
