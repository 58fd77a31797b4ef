/*
 * Fragment base with empty hooks for reset, messages, back press and keys; the ones that return a
 * value return false.
 */
package app.base;

import android.content.Context;
import android.os.Message;
import android.view.KeyEvent;

import androidx.fragment.app.Fragment;

/** 基础 Fragment，在父类取不到 Context 时返回附着时记下的 Context。 */
public class BaseFragment extends Fragment {
    public Context hostContext;

    public void onReset() {
    }

    public void handleMessage(Message msg) {
    }

    public boolean consumesBackPress() {
        return false;
    }

    public boolean onKeyPressed(int keyCode, KeyEvent event) {
        return false;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.hostContext = context;
    }

    @Override
    public Context getContext() {
        Context ctx = super.getContext();
        // When detached, super.getContext() is null, so the Context from the last onAttach is
        // returned, even after detachment.
        return ctx != null ? ctx : this.hostContext;
    }
}
