package app.datacenter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public final class ViewInflater {
    /**
     * Inflate a layout using the context of the given parent view.
     *
     * @param parent     parent view (provides context)
     * @param layoutId   layout resource id
     * @param root       root ViewGroup to which the inflated view may be attached
     * @param attachToRoot whether to attach the inflated view to root
     * @return the inflated view
     */
    public static View inflateFrom(ViewGroup parent, int layoutId, ViewGroup root, boolean attachToRoot) {
        // The context comes from parent, while attaching depends only on root and attachToRoot.
        // With a null root and false, the view comes back unattached.
        return LayoutInflater.from(parent.getContext()).inflate(layoutId, root, attachToRoot);
    }
}
