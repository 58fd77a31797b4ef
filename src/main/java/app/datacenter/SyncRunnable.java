package app.datacenter;

import com.valdavex.lanshare.R;
import com.valdavex.lanshare.activity.DrawingActivity;
import com.valdavex.lanshare.service.LanSocketSession;

import java.io.IOException;

import app.ui.ToastUtil;

/**
 * Mode 0 switches the drawing screen to device sync. Any other mode sends the device name to the
 * peer.
 */
public final class SyncRunnable implements Runnable{
    public final int mode;
    public final LanSocketSession syncManager;
    public final String deviceName;
    public SyncRunnable(LanSocketSession syncManager,String deviceName,int mode){this.mode=mode;this.syncManager=syncManager;this.deviceName=deviceName;}
    @Override
    public final void run() {
        switch (mode){
            case 0:{
                // Does nothing if no drawing screen is live.
                if (DrawingActivity.instance != null) {
                    LanSocketSession.ChannelType channel = DrawingActivity.instance.syncMode = LanSocketSession.ChannelType.DEVICE;
                    DrawingActivity.instance.drawingView.setSyncMode(channel);
                    DrawingActivity.instance.drawingView.setDrawSyncManager(syncManager);
                    DrawingActivity.instance.syncStatusView.setText(DrawingActivity.instance.getString(R.string.device_prefix) + deviceName);
                    ToastUtil.showText(DrawingActivity.instance.getString(R.string.synced_with_device, deviceName));
                }
                break;
            }
            default:
                // Locking on the session keeps this message from interleaving with other writers
                // that lock the same session.
                synchronized (syncManager) {
                    try {
                        // message type followed by the device name
                        syncManager.writer.writeInt(1110);
                        syncManager.writer.writeString(deviceName);
                        // The flush sends the message at once instead of leaving it buffered.
                        syncManager.writer.out.flush();
                    } catch (IOException e) {
                        //跟新设备同步连接错误
                        syncManager.disconnectWithError();
                    }
                }
        }
    }
}
