/*
 * Session callbacks for the drawing screen. When a device session ends, the screen falls back to
 * web sync with no session attached. When a connection fails, the error is shown and sync is
 * reset.
 */
package app.datacenter;

import com.valdavex.lanshare.R;
import com.valdavex.lanshare.activity.DrawingActivity;
import com.valdavex.lanshare.service.LanSocketSession;

import app.device.Device;
import app.ui.ToastUtil;

public class SyncConnectionListener implements LanSocketSession.SessionListener {
    public final DrawingActivity activity;
    public SyncConnectionListener(DrawingActivity activity){this.activity = activity;}

    @Override
    public void onSessionEnded(Device device) {
        // Same steps as SyncModeRunnable.webSyncTask, but applied to the activity held here rather
        // than the static instance. The view is detached from the session.
        LanSocketSession.ChannelType channel = activity.syncMode = LanSocketSession.ChannelType.WEB;
        activity.drawingView.setSyncMode(channel);
        activity.drawingView.setSyncSession(null);
        activity.syncStatusView.setText(activity.getString(R.string.web_sync));
    }

    @Override
    public void onConnectFailed(Device device, String errorMsg) {
        // errorMsg fills the format argument of connect_device_failed.
        ToastUtil.showText(activity.getString(R.string.connect_device_failed, errorMsg) );
        activity.resetSync();
    }
}
