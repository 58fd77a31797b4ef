/*
 * Forwards popup menu item clicks to the DataCenterActivity given at construction.
 */
package app.datacenter;

import android.view.MenuItem;
import android.widget.PopupMenu;

import com.valdavex.lanshare.activity.DataCenterActivity;

public final class DataCenterMenuListener implements PopupMenu.OnMenuItemClickListener
{
    public final DataCenterActivity activity;

    public DataCenterMenuListener(DataCenterActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public final boolean onMenuItemClick(MenuItem item)
    {
        activity.onMenuItemClick(item);
        // Returning true marks every click as consumed, whatever the activity did.
        return true;
    }
}
