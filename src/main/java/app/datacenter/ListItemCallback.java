/*
 * Bundles the data center activity, a list of items and a position for an item selection dialog
 * callback, all fixed at construction and exposed as final fields.
 */
package app.datacenter;

import com.valdavex.lanshare.activity.DataCenterActivity;

import java.util.List;

import app.dialog.ItemSelectDialog;

public final class ListItemCallback implements ItemSelectDialog.ItemSelectCallback {

    public final DataCenterActivity activity;
    public final List items;
    public final int position;

    public ListItemCallback(DataCenterActivity activity, List items, int position) {
        this.position = position;
        this.activity = activity;
        this.items = items;
    }
}
