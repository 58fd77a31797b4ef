package control;

import com.valdavex.lanshare.activity.DataCenterActivity;

/** Holds the screen that TaskRunnable type 7 updates (MediaLoader.reloadApps, then refresh) five seconds later. */
public final class ServiceStopper {
    public final DataCenterActivity owner;

    public ServiceStopper(DataCenterActivity owner) {
        this.owner = owner;
    }
}
