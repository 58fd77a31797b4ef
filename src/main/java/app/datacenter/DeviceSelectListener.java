/*
 * Handles two dialog choices on the drawing screen. A picked device switches the activity to
 * device sync: the activity's shared session is stopped, pointed at that device, and handed to a
 * DrawingSyncTask run through TaskRunner. A picked colour is written to both the activity and its
 * drawing view.
 */
package app.datacenter;

import com.valdavex.lanshare.R;
import com.valdavex.lanshare.activity.DrawingActivity;
import com.valdavex.lanshare.service.LanSocketSession;

import app.dialog.ColorPickerDialog;
import app.dialog.DeviceSelectDialog;
import app.io.TaskRunner;
import app.device.Device;
import app.net.DrawingSyncTask;

public final class DeviceSelectListener implements DeviceSelectDialog.DeviceSelectCallback, ColorPickerDialog.ColorPickerCallback {
    public final DrawingActivity activity;
    public DeviceSelectListener(DrawingActivity activity, int mode){this.activity=activity;}

    @Override
    public void onDeviceSelected(Device device) {
        // A device with a null address is ignored, and the current sync mode and session stay as
        // they were.
        if (device.address != null) {
            LanSocketSession.ChannelType channel = activity.syncMode = LanSocketSession.ChannelType.DEVICE;
            activity.drawingView.setSyncMode(channel);
            activity.drawingView.setSyncSession(activity.syncSession);
            activity.syncStatusView.setText(R.string.connecting);
            // The session is stopped and given the new device before DrawingSyncTask is queued, so
            // the task is built with a session that already names that device. The status text
            // reads "connecting" until other code changes it.
            LanSocketSession session = activity.syncSession;
            session.stop();
            session.device = device;
            TaskRunner.execute(new DrawingSyncTask(session, device, 1), false);
        }
    }

    @Override
    public void onColorSelected(int color) {
        // The picked colour is used for the next strokes drawn on this screen.
        activity.currentColor = color;
        // Both copies are kept in step: the view draws with its copy, and PanelClickListener seeds
        // the colour dialog from the activity's copy.
        activity.drawingView.currentColor = color;
    }
}
