/*
 * Two shared runnables that return the drawing screen to web sync. Mode 0 does the switch itself.
 * Mode 1 clears DrawingActivity.pendingSyncTask and posts mode 0 to DrawingActivity.mainHandler,
 * so the screen changes happen on that handler's thread.
 */
package app.datacenter;

import com.valdavex.lanshare.R;
import com.valdavex.lanshare.activity.DrawingActivity;
import com.valdavex.lanshare.service.LanSocketSession;

public final class SyncModeRunnable implements Runnable {
    public final int mode;
    public SyncModeRunnable(int mode){this.mode=mode;}
    /**
     * webSyncTask (mode 0) switches to web sync. postWebSyncTask (mode 1) clears pendingSyncTask and posts
     * webSyncTask.
     */
    public static final SyncModeRunnable webSyncTask=new SyncModeRunnable(0),
        postWebSyncTask=new SyncModeRunnable(1);

    @Override
    public final void run() {
        switch (mode) {
            case 0: {
                // Does nothing when DrawingActivity.instance is null.
                if (DrawingActivity.instance != null) {
                    LanSocketSession.ChannelType channel = DrawingActivity.instance.syncMode = LanSocketSession.ChannelType.WEB;
                    DrawingActivity.instance.drawingView.setSyncMode(channel);
                    DrawingActivity.instance.drawingView.setSyncSession(null);
                    DrawingActivity.instance.syncStatusView.setText(DrawingActivity.instance.getString(R.string.web_sync));
                }
                break;
            }
            default: {
                // The pending task reference is dropped before the switch is posted, so the switch
                // itself never runs on this thread.
                DrawingActivity.pendingSyncTask=null;
                DrawingActivity.mainHandler.post(webSyncTask);
            }
        }
    }
}
