/*
 * Handles a tap on one app row by flipping that app between selected and unselected, while keeping
 * two selections in step: the activity's selectedItems with its count label, and the fragment's
 * selectedApps list. adapter.isItemSelected decides which way the tap goes, and the row is then
 * redrawn through adapter.updateSelection.
 */
package app.dialog;

import android.view.View;

import com.valdavex.lanshare.activity.DataCenterActivity;

import java.util.List;

import adapter.AppListAdapter;
import app.datacenter.media.AppListFragment;
import app.model.ApkItem;

/**
 * Row tap in the app grid: toggles the app in the fragment's selectedApps and in the activity's
 * selection, then redraws the row.
 */
public final class AppItemClickListener implements View.OnClickListener {
    public final AppListAdapter adapter;
    public final AppListAdapter.AppViewHolder holder;
    public final ApkItem item;
    public final int position;

    public AppItemClickListener(AppListAdapter adapter, AppListAdapter.AppViewHolder holder, ApkItem item, int position) {
        this.adapter = adapter;
        this.holder = holder;
        this.item = item;
        this.position = position;
    }

    @Override
    public void onClick(View v) {
        AppListFragment fragment = adapter.fragment;
        DataCenterActivity activity = fragment.activity;
        // In the else branch, when activity.selectItem returns false, neither selectedApps nor the
        // row changes.
        if (adapter.isItemSelected(item)) {
            activity.selectedItems.remove(item);
            activity.updateSelectedCount(activity.selectedItems.size());
            // selectedApps is matched by name, as isItemSelected does.
            List<ApkItem> selected = fragment.selectedApps;
            for (int i = 0; i < selected.size(); i++) {
                if (item.name.equals(selected.get(i).name)) {
                    selected.remove(i);
                    // The loop stops at the first name match, so each tap removes only one entry
                    // with that name from selectedApps.
                    break;
                }
            }
            adapter.updateSelection(holder, false);
        } else if (activity.selectItem(item)) {
            fragment.selectedApps.add(item);
            adapter.updateSelection(holder, true);
        }
    }
}
