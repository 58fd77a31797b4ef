package sync;

import com.valdavex.lanshare.service.LANService;

/** Holds the service whose LAN server task (mode 1) TaskRunnable type 8 starts one second later. */
public final class DelayedSyncTask {
    public final LANService service;

    public DelayedSyncTask(LANService service) {
        this.service = service;
    }
}
