package sync;

import com.valdavex.lanshare.service.LANService;

/** Holds the service whose addresses TaskRunnable type 8 reads again (LanServerTask mode 1) one second later. */
public final class DelayedAddressRefresh {
    public final LANService service;

    public DelayedAddressRefresh(LANService service) {
        this.service = service;
    }
}
