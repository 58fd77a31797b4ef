/*
 * Builds a dialog holding a RecyclerView of devices and a hidden empty-state text. onCreate starts
 * a PayloadTask that fills the list through the inner DeviceAdapter, and getDevices supplies the
 * devices from the running LANService. Each row tap goes through the ItemSelectionHandler to
 * onDeviceClicked, which calls listener and then closes the dialog unless multiSelect is true.
 * listener and multiSelect are read at tap time, so they can be changed any time before the first
 * tap.
 */
package app.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.valdavex.lanshare.R;
import com.valdavex.lanshare.service.LANService;

import java.util.ArrayList;
import java.util.List;

import app.datacenter.PayloadTask;
import app.device.Device;
import app.io.TaskRunner;
import app.list.ItemSelectionHandler;
import app.ui.gallery.ItemClickListener;
import app.ui.gallery.ItemLongClickListener;

/**
 * Lists the devices heard on the LAN (after an "all devices" entry without address when
 * showAllDevices is set) and reports the tapped one to listener. Unless multiSelect is set, the
 * dialog closes after the first pick.
 */
public class DeviceSelectDialog extends AlertDialog {

    public interface DeviceSelectCallback {
        void onDeviceSelected(Device device);
    }

    public DeviceSelectCallback listener;
    public boolean multiSelect = false;
    public boolean showAllDevices = true;
    /**
     * The adapter is created in a field initializer, which runs after super(context), so
     * DeviceAdapter's constructor can already call getContext().
     */
    public final DeviceAdapter adapter = new DeviceAdapter();
    public final RecyclerView deviceList;
    public final TextView emptyView;

    public DeviceSelectDialog(Context context) {
        super(context);
        LinearLayout content = new LinearLayout(context);
        content.setOrientation(LinearLayout.VERTICAL);
        deviceList = new RecyclerView(context);
        deviceList.setLayoutManager(new LinearLayoutManager(context));
        deviceList.setAdapter(adapter);
        content.addView(deviceList, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        emptyView = new TextView(context);
        emptyView.setText(R.string.no_online_devices);
        emptyView.setGravity(Gravity.CENTER);
        // This is 24 dp in pixels, used to pad the empty-state text on all sides.
        int padding = (int) (24 * context.getResources().getDisplayMetrics().density);
        emptyView.setPadding(padding, padding, padding, padding);
        // The empty-state text starts hidden, and nothing in this class makes it visible.
        emptyView.setVisibility(View.GONE);
        content.addView(emptyView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        setView(content);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // PayloadTask adds the "all devices" entry and the known devices, then fills the list.
        TaskRunner.execute(new PayloadTask(this, new ArrayList()), true);
    }

    /**
     * The devices currently known to the LAN service; empty when the service is not running.
     */
    public List<Device> getDevices() {
        LANService service = LANService.instance;
        if (service == null || service.deviceManager == null) {
            return new ArrayList<>();
        }
        // Copies the map's values into a new list, so later changes in the device manager do not
        // alter what the caller holds, and the caller can change the list freely.
        return new ArrayList<>(service.deviceManager.devices.values());
    }

    public void onDeviceClicked(Device device) {
        // The listener runs before dismiss(), so it is called while the dialog is still showing. A
        // null listener still lets the dialog close.
        if (listener != null) {
            listener.onDeviceSelected(device);
        }
        if (!multiSelect) {
            dismiss();
        }
    }

    /**
     * DeviceAdapter is an inner (non-static) class, so rows can call the enclosing dialog's
     * onDeviceClicked and getContext.
     */
    public class DeviceAdapter extends RecyclerView.Adapter<DeviceAdapter.DeviceHolder> {
        public final List<Device> devices = new ArrayList<>();
        // Row taps pick the device; a long press offers to copy its IP, name, URL or description
        public final ItemSelectionHandler rows = new ItemSelectionHandler();

        public DeviceAdapter() {
            rows.context = getContext();
            rows.listener = (device, position) -> onDeviceClicked(device);
        }

        /**
         * Replaces the whole list and redraws every row. The contents of list are copied into
         * devices, so the caller's list object is not kept.
         */
        public void setData(List list) {
            devices.clear();
            devices.addAll(list);
            notifyDataSetChanged();
        }

        public class DeviceHolder extends RecyclerView.ViewHolder {
            public final TextView nameText;
            public final TextView addressText;

            public DeviceHolder(View view) {
                super(view);
                nameText = view.findViewById(android.R.id.text1);
                addressText = view.findViewById(android.R.id.text2);
            }
        }

        @Override
        public DeviceHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new DeviceHolder(LayoutInflater.from(parent.getContext()).inflate(android.R.layout.simple_list_item_2, parent, false));
        }

        @Override
        public void onBindViewHolder(DeviceHolder holder, int position) {
            Device device = devices.get(position);
            holder.nameText.setText(device.name);
            // A null address shows as an empty second line rather than the text null.
            holder.addressText.setText(device.address == null ? "" : device.address);
            // position is the binding position; the handler's listener ignores it and passes only
            // the device on.
            holder.itemView.setOnClickListener(new ItemClickListener(rows, device, position));
            // The "all devices" entry has no address to copy
            if (device.address != null) {
                holder.itemView.setOnLongClickListener(new ItemLongClickListener(rows, device));
            }
        }

        @Override
        public int getItemCount() {
            return devices.size();
        }
    }
}
