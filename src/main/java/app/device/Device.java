/*
 * Holds one device's identity, network details and status as public fields with no logic, so
 * callers fill and read it directly.
 */
package app.device;

import app.websocket.ClientConnection;

/** A LAN peer or one of this device's own identities (one per network interface). */
public class Device {
    /** Identity id: the TCP port the device listens on; with the address it keys the device. */
    public int id;
    /**
     * In the chat device picker, a null address stands for all devices.
     */
    public String address;
    public String name;
    public int type;
    public String model;
    public int state;
    public int version;
    public byte flag;
    /** Netmask of the interface (own identities). */
    public String netmask;
    public long lastSeen;
    /** Reached through one of this device's interfaces in the same subnet. */
    public boolean relayed;
    public boolean pinned;
    public int port;
    public boolean online;
    public boolean self;
    /** The browser connection of a web client. */
    public ClientConnection client;
}
