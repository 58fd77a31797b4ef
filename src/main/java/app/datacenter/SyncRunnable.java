/*
 * Runnable that carries one session and one string. Mode 0 marks the drawing screen as synced with
 * a device over that session and names the device from the string. Other modes write the string as
 * one framed message to the session's writer. Each write holds the session's monitor, so two
 * SyncRunnables never interleave their frames. An IOException drops the connection through
 * disconnectWithError.
 */
package app.datacenter;

import com.valdavex.lanshare.R;
import com.valdavex.lanshare.activity.DrawingActivity;
import com.valdavex.lanshare.service.LanSocketSession;

import java.io.IOException;

import app.ui.ToastUtil;

/**
 * Mode 0 switches the drawing screen to device sync with the device named text. Any other mode
 * sends text, a drawing message, to the peer.
 */
public final class SyncRunnable implements Runnable{
    public final int mode;
    public final LanSocketSession session;
    public final String text;
    public SyncRunnable(LanSocketSession session,String text,int mode){this.mode=mode;this.session=session;this.text=text;}
    @Override
    public final void run() {
        switch (mode){
            case 0:{
                if (DrawingActivity.instance != null) {
                    LanSocketSession.ChannelType channel = DrawingActivity.instance.syncMode = LanSocketSession.ChannelType.DEVICE;
                    DrawingActivity.instance.drawingView.setSyncMode(channel);
                    DrawingActivity.instance.drawingView.setSyncSession(session);
                    // The status shows the device_prefix string followed by the device name in
                    // text.
                    DrawingActivity.instance.syncStatusView.setText(DrawingActivity.instance.getString(R.string.device_prefix) + text);
                    ToastUtil.showText(DrawingActivity.instance.getString(R.string.synced_with_device, text));
                }
                break;
            }
            default:
                // The type int, the string and the flush form one unit under the session's lock.
                synchronized (session) {
                    try {
                        // message type followed by the drawing message
                        session.writer.writeInt(1110);
                        session.writer.writeString(text);
                        // Flushing the underlying stream sends the frame now rather than when a
                        // buffer fills.
                        session.writer.out.flush();
                    } catch (IOException e) {
                        //跟新设备同步连接错误
                        session.disconnectWithError();
                    }
                }
        }
    }
}
