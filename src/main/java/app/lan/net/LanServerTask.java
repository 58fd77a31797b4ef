/*
 * Refreshes a LanServer's address snapshot on whichever thread runs it. Mode 1 refreshes the
 * DeviceRegistry, copies its local devices into a new set and reads the global IPv6 addresses; any
 * other mode does nothing.
 */
package app.lan.net;

import java.util.LinkedHashSet;

import app.io.NetworkUtils;

/**
 * Mode 1 reads the network interfaces again and refreshes the server's addresses.
 */
public final class LanServerTask implements Runnable {
    public final LanServer server;
    public final int mode;

    public LanServerTask(LanServer server, int mode) {
        this.server = server;
        this.mode = mode;
    }

    @Override
    public void run() {
        if (mode == 1) {
            server.registry.refresh();
            // The registry's list is copied, so later registry changes reach the server only on
            // the next run.
            server.devices = new LinkedHashSet<>(server.registry.localDevices);
            server.ipv6Addresses = NetworkUtils.getIpv6Addresses();
        }
    }
}
