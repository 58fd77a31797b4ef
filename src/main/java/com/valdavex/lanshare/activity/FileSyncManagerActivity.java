/*
 * Lists the file-sync entries stored by FileSyncDbHelper, reusing the web-manager screen layout:
 * the title is replaced, the add button is hidden, and only the back image is handled. Entries are
 * loaded once in onCreate into one list that the activity and DeviceAdapter share by reference, so
 * updateEmptyView sees any change made through the adapter's list. Each row shows the entry's
 * device name and folder name and wires its delete button to a DialogClickListener built from the
 * adapter and the entry.
 */
package com.valdavex.lanshare.activity;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.valdavex.lanshare.R;
import com.google.android.material.button.MaterialButton;

import java.util.List;

import app.base.BaseActivity;
import app.datacenter.DialogClickListener;
import app.datacenter.ViewInflater;
import app.db.FileSyncDbHelper;

import app.entity.FileSyncEntry;

public class FileSyncManagerActivity extends BaseActivity implements View.OnClickListener {
    public TextView titleView;
    public ImageView backImage;
    public LinearLayout emptyLayout;
    public TextView emptyText;
    public MaterialButton addButton;
    public RecyclerView recyclerView;
    public DeviceAdapter adapter;
    /**
     * Same list object as adapter.devices. updateEmptyView reads it, so it always matches what the
     * adapter shows.
     */
    public List<FileSyncEntry> devices;
    public FileSyncDbHelper dbHelper;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web_manager);


        dbHelper = new FileSyncDbHelper(this);
        recyclerView = findView(R.id.web_manager_recy);
        backImage = findView(R.id.web_manager_exit_img);
        addButton = findView(R.id.web_manager_add_button);
        titleView = findView(R.id.web_manager_title);

        emptyLayout = findView(R.id.web_manager_empty_layout);
        emptyText = findView(R.id.web_manager_empty_text);

        // Must be non-null, because updateEmptyView and getItemCount call methods on it directly.
        devices = dbHelper.loadAllFiles();
        adapter = new DeviceAdapter(devices);

        backImage.setOnClickListener(this);
        addButton.setOnClickListener(this);
        recyclerView.setLayoutManager(new LinearLayoutManager(this,
                LinearLayoutManager.VERTICAL, false));
        recyclerView.setAdapter(adapter);

        // The shared layout's add button is hidden, so onClick only needs the back-image case.
        addButton.setVisibility(View.GONE);
        titleView.setText(R.string.file_sync_device_list);

        // Runs after the adapter is attached so the first screen matches the loaded list. The list
        // and empty views only switch again when this is called after the list changes.
        updateEmptyView();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.web_manager_exit_img) {
            finish();
        }
    }


    /**
     * 更新空视图显示状态
     */
    public final void updateEmptyView() {
        // An empty list shows the no-sync-devices message and hides the RecyclerView. Otherwise
        // the list is shown and the empty layout hidden.
        if (devices.isEmpty()) {
            emptyLayout.setVisibility(View.VISIBLE);
            emptyText.setText(R.string.no_sync_devices);
            recyclerView.setVisibility(View.GONE);
        } else {
            emptyLayout.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
        }
    }

    public class DeviceAdapter extends RecyclerView.Adapter<DeviceAdapter.DeviceViewHolder> {
        /**
         * Exposes the enclosing activity to any code that holds the adapter.
         */
        public final FileSyncManagerActivity activity = FileSyncManagerActivity.this;

        public List<FileSyncEntry> devices;

        public DeviceAdapter(List<FileSyncEntry> devices) {
            this.devices = devices;
        }

        @NonNull
        @Override
        public DeviceViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Rows reuse the web client item layout from the web-manager screen.
            View view = ViewInflater.inflateFrom(parent, R.layout.web_client_item, parent, false);
            return new DeviceViewHolder(view);
        }

        @Override
        public void onBindViewHolder(DeviceViewHolder holder, int position) {
            FileSyncEntry device = devices.get(position);

            // 设置设备名称
            holder.addressView.setText(device.deviceName);

            // 设置同步文件夹名称
            String name = device.name;
            holder.nameView.setText(name);
            // Set on every bind, so a recycled holder always shows its name row.
            holder.layoutName.setVisibility(View.VISIBLE);

            // 设置删除按钮点击监听
            holder.deleteButton.setOnClickListener(new DialogClickListener(this, device));

        }

        @Override
        public int getItemCount() {
            return devices.size();
        }

        public class DeviceViewHolder extends RecyclerView.ViewHolder {
            public TextView addressView;
            public MaterialButton deleteButton;
            public TextView nameView;
            public LinearLayout layoutName;

            public DeviceViewHolder(View itemView) {
                super(itemView);
                // 获取控件引用
                addressView = itemView.findViewById(R.id.textView);
                deleteButton = itemView.findViewById(R.id.buttonDelete);
                nameView = itemView.findViewById(R.id.tv_name);
                layoutName = itemView.findViewById(R.id.layout_name);
            }
        }
    }
}
