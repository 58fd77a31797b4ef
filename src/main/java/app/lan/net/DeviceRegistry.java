/*
 * Keeps two sets of Device records. The local identities are rebuilt by refresh from every IPv4
 * address on an up, non-loopback interface. The peers are stored in a concurrent map under
 * address:id. localDeviceFor picks the local identity that shares a subnet with a peer, and
 * createPacket writes that identity at the start of a packet. The constructor calls refresh, so
 * local identities exist as soon as the registry is built.
 */
package app.lan.net;

import android.os.Build;

import java.net.Inet4Address;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Semaphore;

import app.config.AppConfig;
import app.device.Device;
import app.io.NetworkUtils;
import app.io.LogUtil;
import app.io.PacketWriter;

/**
 * The local identities (one per IPv4 interface address) and the peers heard on the LAN,
 * keyed "address:id".
 */
public class DeviceRegistry {
    // Phone; 2 is a PC
    public static final int TYPE_PHONE = 1;
    public static final int PROTOCOL_VERSION = 4;

    /**
     * Copy-on-write, so callers can iterate over the list while refresh replaces its contents.
     */
    public final List<Device> localDevices = new CopyOnWriteArrayList<>();
    public final Map<String, Device> devices = new ConcurrentHashMap<>();
    // Held by the UDP receiver around each receive
    public final Semaphore receiveLock = new Semaphore(1);
    // The local identities as text, for the log upload
    public String localInfo = "";

    public DeviceRegistry() {
        refresh();
    }

    /**
     * Reads the IPv4 interfaces again and rebuilds the local identities.
     */
    public void refresh() {
        List<Device> found = new ArrayList<>();
        StringBuilder info = new StringBuilder();
        try {
            for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (!ni.isUp() || ni.isLoopback()) continue;
                for (InterfaceAddress ia : ni.getInterfaceAddresses()) {
                    if (!(ia.getAddress() instanceof Inet4Address)) continue;
                    Device self = new Device();
                    // Every local identity uses the TCP port as its id, so peers key it as
                    // address:port.
                    self.id = AppConfig.tcpPort;
                    self.address = ia.getAddress().getHostAddress();
                    self.netmask = NetworkUtils.maskOf(ia.getNetworkPrefixLength());
                    self.name = getDeviceName();
                    self.type = TYPE_PHONE;
                    self.model = Build.MODEL;
                    self.version = PROTOCOL_VERSION;
                    self.lastSeen = System.currentTimeMillis();
                    found.add(self);
                    info.append(ni.getName()).append(' ').append(self.address).append('/').append(self.netmask).append('\n');
                }
            }
        } catch (SocketException e) {
            // When reading the interfaces fails, the identities found before the error are still
            // installed below.
            LogUtil.error("error", e);
        }
        localDevices.clear();
        localDevices.addAll(found);
        localInfo = info.toString();
    }

    public String getDeviceName() {
        String name = AppConfig.userName;
        // An unset or empty user name falls back to the device model.
        return name == null || name.isEmpty() ? Build.MODEL : name;
    }

    public Device getLocalDevice() {
        // Gives null when no IPv4 address was found, and localDeviceFor then returns the same
        // null.
        return localDevices.isEmpty() ? null : localDevices.get(0);
    }

    /**
     * The local identity on the target's subnet, or the first one when none matches.
     */
    public Device localDeviceFor(Device target) {
        for (Device self : localDevices) {
            if (NetworkUtils.sameSubnet(target.address, self.address, self.netmask)) {
                return self;
            }
        }
        return getLocalDevice();
    }

    /**
     * A packet that starts with the identity block of self, with room for extra more bytes.
     */
    public PacketWriter createPacket(Device self, int extra) {
        // Fields are written in a fixed order that forms the identity block; changing the order or
        // the types changes the packet format.
        PacketWriter writer = new PacketWriter(extra);
        writer.writeInt(self.id);
        writer.writeString(self.address);
        writer.writeString(self.name);
        writer.writeInt(self.type);
        writer.writeString(self.model);
        writer.writeInt(self.state);
        writer.writeInt(self.version);
        writer.writeByte(self.flag);
        return writer;
    }

    private static String keyOf(Device device) {
        return device.address + ":" + device.id;
    }

    // Adds a peer that is not known yet; a known one only gets its lastSeen renewed
    public void addDevice(Device device) {
        ensurePort(device);
        // putIfAbsent is atomic, so when two adds race for one key only one record is stored; the
        // other record contributes only its lastSeen.
        Device known = devices.putIfAbsent(keyOf(device), device);
        if (known != null) {
            known.lastSeen = device.lastSeen;
        }
    }

    /**
     * Stores the fresh identity of a peer: with replace it takes the place of the known record,
     * otherwise only lastSeen is renewed.
     */
    public void updateDevice(Device device, boolean relayed, boolean replace) {
        ensurePort(device);
        String key = keyOf(device);
        Device known = devices.get(key);
        // relayed is set only on the record that gets stored; a known record that is kept keeps
        // its old relayed value.
        if (known == null || replace) {
            device.relayed = relayed;
            devices.put(key, device);
        } else {
            known.lastSeen = device.lastSeen;
        }
    }

    // A peer heard by UDP names its TCP port only as its identity id
    private static void ensurePort(Device device) {
        // Only a port of 0 is filled in, so a port that is already set is kept.
        if (device.port == 0) device.port = device.id;
    }

    public void removeDevice(String key) {
        devices.remove(key);
    }

    // The known peers, one a line, for the log upload
    public StringBuilder describe() {
        StringBuilder sb = new StringBuilder();
        // ConcurrentHashMap iteration has no fixed order, so the lines can come out in any order.
        for (Map.Entry<String, Device> entry : devices.entrySet()) {
            Device d = entry.getValue();
            sb.append(entry.getKey()).append(' ').append(d.name).append(' ').append(d.model)
                    .append(" v").append(d.version).append('\n');
        }
        return sb;
    }
}
