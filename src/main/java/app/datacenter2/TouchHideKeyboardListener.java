/*
 * Hides the soft keyboard and clears focus from the owning ChatFragment's input field on any touch
 * of the view it is attached to.
 */
package app.datacenter2;

import android.view.MotionEvent;
import android.view.View;

public final class TouchHideKeyboardListener implements View.OnTouchListener {
    public final ChatFragment owner;


    @Override
    public final boolean onTouch(View v, MotionEvent event) {
        ChatFragment chatFragment = this.owner;
        chatFragment.inputMethodManager.hideSoftInputFromWindow(chatFragment.inputEdit.getWindowToken(), 0);
        chatFragment.inputEdit.clearFocus();
        // Returning false does not consume the touch, so the view still gets its normal handling.
        return false;

    }

    public TouchHideKeyboardListener(ChatFragment chatFragment) {
        this.owner = chatFragment;
    }
}
