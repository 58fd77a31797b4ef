/*
 * Shows the installed apps held in MediaCaches.apps as a grid, lets the user pick apps for the
 * hosting DataCenterActivity, and reloads the list on demand. reloadApps either redraws the cache
 * or starts an AppRefreshTask that refills it in the background and then updates the count text
 * and spinner. A broadcast receiver registered in onCreate and removed in onDestroy reloads when a
 * package is added or removed. The system-app checkbox stores its state in preferences before
 * reloading. Picks are tracked both in selectedApps and in the activity's selection, and the
 * select-all box keeps the two in step.
 */
package app.datacenter.media;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.valdavex.lanshare.App;
import com.valdavex.lanshare.R;
import com.valdavex.lanshare.activity.DataCenterActivity;
import com.valdavex.lanshare.base.view.MLayoutManager;

import adapter.AppListAdapter;
import app.base.BaseFragment;
import app.data.MediaCaches;
import app.datacenter.ScreenCallback;
import app.io.AppPreferences;
import app.io.TaskRunner;
import app.model.ApkItem;

import java.util.LinkedList;
import java.util.List;

public class AppListFragment extends BaseFragment implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {

    public View rootView;
    public TextView countText;
    public CheckBox selectAllBox;
    public CheckBox sysAppBox;
    public SwipeRefreshLayout swipeRefresh;
    public RecyclerView appRecycler;
    public AppListAdapter adapter;
    /**
     * Apps picked on this screen, kept alongside the activity's own selection; onReset and
     * unchecking the select-all box clear it.
     */
    public final List<ApkItem> selectedApps = new LinkedList<>();
    /**
     * Set in onAttach before super.onAttach by casting the host context, so a host that is not a
     * DataCenterActivity fails there with a ClassCastException.
     */
    public DataCenterActivity activity;

    public PackageChangeReceiver packageReceiver;

    public class PackageChangeReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // A null action is ignored. Only the two package actions in the filter set up in onCreate
            // lead to a reload.
            if (action != null && (action.equals("android.intent.action.PACKAGE_REMOVED") || action.equals("android.intent.action.PACKAGE_ADDED"))) {
                reloadApps(true);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view tree and adapter are built once and reused on later calls until onDestroyView clears
        // rootView.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_child_app, container, false);
            countText = rootView.findViewById(R.id.app_tv_count);
            selectAllBox = rootView.findViewById(R.id.app_check_select_all);
            sysAppBox = rootView.findViewById(R.id.app_check_sys_app);
            swipeRefresh = rootView.findViewById(R.id.app_swipe);
            appRecycler = rootView.findViewById(R.id.app_recy);

            boolean isSystemChecked = App.instance.settings.prefs.getBoolean("display_system_app", false);
            // The saved state is applied before the listeners are attached, so restoring it
            // neither writes the preference back nor triggers a forced reload.
            sysAppBox.setChecked(isSystemChecked);
            selectAllBox.setOnCheckedChangeListener(this);
            sysAppBox.setOnCheckedChangeListener(this);

            adapter = new AppListAdapter(this);
            appRecycler.setLayoutManager(new MLayoutManager(getActivity(), 4));
            appRecycler.setAdapter(adapter);
            swipeRefresh.setOnRefreshListener(new ScreenCallback(this));
        }
        // A view can have only one parent; when the kept view is still attached, detaching it lets
        // the container add it again instead of failing with an IllegalStateException.
        ViewGroup parent = (ViewGroup) rootView.getParent();
        if (parent != null) {
            parent.removeView(rootView);
        }
        // Not forced, so a returning view only redraws the cached list and never starts a new
        // load.
        reloadApps(false);
        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in onCreate. Each creation registers a new receiver, so each must
        // be unregistered here.
        getContext().unregisterReceiver(packageReceiver);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Dropping the view makes the next onCreateView inflate and wire a fresh tree.
        rootView = null;
    }

    @Override
    public void onReset() {
        // isAdded keeps the adapter and checkbox from being touched while detached. selectedApps
        // is cleared before the box is unchecked, so the select-all callback finds it empty and
        // leaves the activity's selection alone.
        if (!selectedApps.isEmpty() && isAdded()) {
            selectedApps.clear();
            adapter.notifyDataSetChanged();
            selectAllBox.setChecked(false);
        }
    }

    /**
     * With force false, the cached list is shown if there is one and nothing else happens. With
     * force true, a loading state is shown and a background load starts. If a cached list
     * exists, its count stays on screen with the loading label after it. Without one, only the
     * loading label and the spinner show.
     */
    @SuppressLint("SetTextI18n")
    public final void reloadApps(boolean force) {
        List<ApkItem> apps = MediaCaches.apps;
        boolean hasData = apps != null && !apps.isEmpty();
        if (!force) {
            if (hasData) {
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                    countText.setText(MediaCaches.apps.size() + " " + getString(R.string.applications));
                }
                return;
            }
        }

        // Reached with force false only when no cached list exists; then nothing is drawn and no
        // load starts.
        if (!force) {
            return;
        }

        // Example: with 25 cached apps and force true, the count reads 25 followed by the
        // applications and loading strings, and the old rows stay visible while the load runs.
        if (hasData && adapter != null) {
            adapter.notifyDataSetChanged();
            countText.setText(MediaCaches.apps.size() + " " + getString(R.string.applications) + " " + getString(R.string.loading));
        } else {
            countText.setText(getString(R.string.loading));
            swipeRefresh.setRefreshing(true);
        }
        // AppRefreshTask kind 0 fills the cache and then posts kind 1 or 2, which set the final
        // count and stop the spinner.
        TaskRunner.execute(new AppRefreshTask(this, 0), false);
    }

    @SuppressLint("NonConstantResourceId")
    @Override
    public void onCheckedChanged(CompoundButton button, boolean isChecked) {
        switch (button.getId()) {
            case R.id.app_check_select_all:
                // For each cached app, the inner loop finds the first equal entry in the same
                // list. That entry is added only when it is not yet selected and the activity's
                // selectItem returns true, so an app the activity declines stays out of
                // selectedApps.
                if (isChecked) {
                    List<ApkItem> apps = MediaCaches.apps;
                    if (apps != null) {
                        for (ApkItem app : apps) {
                            for (ApkItem candidate : MediaCaches.apps) {
                                if (app.equals(candidate)) {
                                    if (!adapter.fragment.selectedApps.contains(candidate) && adapter.fragment.activity.selectItem(candidate)) {
                                        adapter.fragment.selectedApps.add(candidate);
                                    }
                                    break;
                                }
                            }
                        }
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    // Unchecking undoes only this screen's picks: they are removed from the
                    // activity's selectedItems, the activity's count is refreshed, and every row
                    // is redrawn.
                    if (!adapter.fragment.selectedApps.isEmpty()) {
                        DataCenterActivity activity = adapter.fragment.activity;
                        List<ApkItem> toRemove = adapter.fragment.selectedApps;
                        activity.selectedItems.removeAll(toRemove);
                        activity.updateSelectedCount(activity.selectedItems.size());
                        adapter.fragment.selectedApps.clear();
                        int itemCount = MediaCaches.apps.size();
                        adapter.notifyItemRangeChanged(0, itemCount);
                    }
                }
                break;

            case R.id.app_check_sys_app:
                // The choice is stored under display_system_app, the key read in onCreateView, and
                // a forced reload follows.
                AppPreferences settings = App.instance.settings;
                SharedPreferences.Editor editor = settings.prefs.edit();
                editor.putBoolean("display_system_app", isChecked);
                editor.apply();
                reloadApps(true);
                break;
        }
    }

    @Override
    public void onAttach(Context context) {
        activity = (DataCenterActivity) context;
        super.onAttach(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered for the fragment's lifetime and unregistered in onDestroy.
        packageReceiver = new PackageChangeReceiver();

        IntentFilter filter = new IntentFilter();
        filter.addAction("android.intent.action.PACKAGE_ADDED");
        filter.addAction("android.intent.action.PACKAGE_REMOVED");
        filter.addDataScheme("package");
        // Package broadcasts carry a package: data URI, and a filter without that data scheme
        // would not match them.
        getContext().registerReceiver(packageReceiver, filter);
    }

    @Override
    public boolean onKeyPressed(int keyCode, KeyEvent event) {
        // these key codes trigger a reload
        if (keyCode == KeyEvent.KEYCODE_REFRESH || keyCode == KeyEvent.KEYCODE_AVR_INPUT) {
            reloadApps(true);
        }
        // Returns false even after a reload, so the key is never reported as handled here.
        return false;
    }

    @SuppressLint("NonConstantResourceId")
    @Override
    public void onClick(View v) {
    }

}
