/*
 * Holds the two fields that device list row listeners read: the context for the copy menu and the
 * listener that gets the tapped device and its row position.
 */
package app.list;

import android.content.Context;

import app.device.Device;

/**
 * Device list rows report taps to listener and use context for the long-press copy menu
 * (app.ui.gallery.ItemClickListener kind 2, ItemLongClickListener kind 1).
 */
public class ItemSelectionHandler {
    public Context context;
    public SelectionListener listener;

    public interface SelectionListener {
        void onSelected(Device device, int position);
    }
}
