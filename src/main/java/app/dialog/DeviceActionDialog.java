/*
 * Reuses DeviceSelectDialog with the all-devices entry turned off and its listener replaced. A tap
 * hands the device to callback.onDeviceAction, and because multiSelect is still false, the dialog
 * then closes.
 */
package app.dialog;

import android.content.Context;

import app.device.Device;

/**
 * Device list whose pick runs an action on that device (callback.onDeviceAction) instead of
 * selecting it. Only real devices are listed.
 */
public class DeviceActionDialog extends DeviceSelectDialog {

    public interface DeviceActionCallback {
        void onDeviceAction(Device device);
    }

    public final DeviceActionCallback callback;

    public DeviceActionDialog(Context context, DeviceActionCallback callback) {
        super(context);
        this.callback = callback;
        this.showAllDevices = false;
        this.listener = device -> callback.onDeviceAction(device);
    }
}
