/*
 * Holds the addresses this device currently serves on; LanServerTask refreshes them. Both
 * collections are replaced whole rather than changed in place, and the fields are volatile so
 * threads reading them see the new object.
 */
package app.lan.net;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import app.device.Device;
import app.net.IpAddressInfo;

/**
 * The addresses this device serves on: its local IPv4 identities and its global IPv6 addresses.
 */
public class LanServer {
    public final DeviceRegistry registry;
    public volatile List<IpAddressInfo> ipv6Addresses = new ArrayList<>();
    public volatile Set<Device> devices = new LinkedHashSet<>();

    public LanServer(DeviceRegistry registry) {
        this.registry = registry;
    }
}
