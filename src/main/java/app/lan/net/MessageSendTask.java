/*
 * Delivers one already encrypted text to a single peer or, when device is null, to every device in
 * the registry, with mode choosing the transport. In TCP mode each target gets a 1105 packet over
 * its own connection from LANService.connectTo. Devices whose state is STATE_WEB or above are the
 * exception and go through relayMessage to their browser client instead. In UDP mode each target
 * gets a 1004 datagram, or 1005 for clipboard, on AppConfig.udpPort. For relayed devices, the
 * sender identity is the first local device on the peer's subnet, and nothing is sent when none
 * matches.
 */
package app.lan.net;

import app.io.MiscUtils;
import app.io.NetworkUtils;
import app.io.IoUtils;
import app.io.PacketWriter;

import app.config.AppConfig;

import app.device.Device;

import app.websocket.WebSocketHandler;

import java.io.IOException;
import java.io.OutputStream;
import java.net.DatagramSocket;
import java.net.Socket;

/**
 * Sends a text/clipboard message to one device, or to all known devices when no device is given.
 *
 * mode=0: TCP send
 * any other mode: UDP send
 */
public final class MessageSendTask implements Runnable {
    public final LanPacketHandler handler;
    public final int mode;
    public final Device device;
    /**
     * Must already be encrypted with AppConfig.messageKey: receiving peers decrypt it, and
     * relayMessage decrypts it before handing it to a web client.
     */
    public final String message;
    /**
     * On UDP this picks command 1005 over 1004. On TCP it reaches only web clients through
     * relayMessage, because the 1105 packet carries no such flag.
     */
    public final boolean isClip;
    /**
     * Written after the message so that the receiving side can pass the text on to that app
     * through broadcastMessage.
     */
    public final String packageName;

    public MessageSendTask(LanPacketHandler handler, Device device, String message,
                    boolean isClip, String packageName, int mode) {
        this.mode = mode;
        this.handler = handler;
        this.device = device;
        this.message = message;
        this.isClip = isClip;
        this.packageName = packageName;
    }

    @Override
    public void run() {
        // Only 0 selects TCP; every other value, negatives included, falls through to UDP.
        switch (mode) {
            case 0:
                runTcp();
                break;
            default:
                runUdp();
                break;
        }
    }

    /**
     * For each target, a device in STATE_WEB or above is relayed; otherwise a 1105 packet is built
     * and written over a new socket. When one device fails, the error is logged, its socket is
     * closed and the loop moves on, so one unreachable peer does not stop the rest.
     */
    private void runTcp() {
        if (device == null) {
            for (Device device : handler.registry.devices.values()) {
                byte[] data;
                Socket socket = null;
                OutputStream os;
                if (device.relayed) {
                    // Only the first matching registered device is used
                    for (Device local : handler.registry.localDevices) {
                        if (!NetworkUtils.sameSubnet(device.address, local.address, local.netmask))continue;

                        // Devices in state 4 or above get the message through the relay
                        if (device.state >= WebSocketHandler.STATE_WEB) {
                            handler.service.packetHandler.relayMessage(device, message, isClip);
                            break;
                        }

                        // Capacity is the message's byte length in the default charset plus 1024
                        // bytes for the rest of the packet; a 10-byte message gets a 1034-byte
                        // writer.
                        PacketWriter writer = handler.registry.createPacket(local, message.getBytes().length + 1024);
                        writer.setCommand(1105);
                        writer.writeString(message);
                        writer.writeString(packageName);
                        try {
                            socket = handler.service.connectTo(device);
                            os = socket.getOutputStream();
                            data = writer.build();
                            // Only writer.position bytes are sent, because the built array can be
                            // longer than what was written into it.
                            os.write(data, 0, writer.position);
                            os.flush();
                            IoUtils.closeQuietly(os, socket);
                        } catch (Exception e) {
                            LanPacketHandler.LOG.error("error: ", e);
                            IoUtils.closeQuietly(socket);
                        }
                        break;
                    }
                    // The inner loop has fully handled a relayed device, even when no local device
                    // matched, so the direct send below is skipped.
                    continue;
                }
                if (device.state >= WebSocketHandler.STATE_WEB) {
                    handler.service.packetHandler.relayMessage(device, message, isClip);
                    continue;
                }

                // Non-relayed devices use the registry's main local device as the sender identity.
                PacketWriter writer = handler.registry.createPacket(handler.registry.getLocalDevice(), message.getBytes().length + 1024);
                writer.setCommand(1105);
                writer.writeString(message);
                writer.writeString(packageName);
                try {
                    socket = handler.service.connectTo(device);
                    os = socket.getOutputStream();
                    data = writer.build();
                    os.write(data, 0, writer.position);
                    os.flush();
                    IoUtils.closeQuietly(os, socket);
                } catch (Exception e) {
                    LanPacketHandler.LOG.error("error: ", e);
                    IoUtils.closeQuietly(socket);
                }
            }
            return;
        }
        // A single target follows the same choices as the loop above, but a relayed device with no
        // matching local device returns without sending anything.
        if (device.relayed) {
            for (Device local : handler.registry.localDevices) {
                if (!NetworkUtils.sameSubnet(device.address, local.address, local.netmask))continue;

                if (device.state >= WebSocketHandler.STATE_WEB) {
                    handler.service.packetHandler.relayMessage(device, message, isClip);
                    return;
                }

                PacketWriter writer = handler.registry.createPacket(local, message.getBytes().length + 1024);
                writer.setCommand(1105);
                writer.writeString(message);
                writer.writeString(packageName);
                Socket socket = null;
                try {
                    socket = handler.service.connectTo(device);
                    OutputStream os = socket.getOutputStream();
                    byte[] data = writer.build();
                    os.write(data, 0, writer.position);
                    os.flush();
                    IoUtils.closeQuietly(os, socket);
                } catch (Exception e) {
                    LanPacketHandler.LOG.error("error: ", e);
                    IoUtils.closeQuietly(socket);
                }
                return;
            }
            return;
        }
        if (device.state >= WebSocketHandler.STATE_WEB) {
            handler.service.packetHandler.relayMessage(device, message, isClip);
            return;
        }

        PacketWriter writer = handler.registry.createPacket(handler.registry.getLocalDevice(), message.getBytes().length + 1024);
        writer.setCommand(1105);
        writer.writeString(message);
        writer.writeString(packageName);
        Socket socket = null;
        try {
            socket = handler.service.connectTo(device);
            OutputStream os = socket.getOutputStream();
            byte[] data = writer.build();
            os.write(data, 0, writer.position);
            os.flush();
            IoUtils.closeQuietly(os, socket);
        } catch (Exception e) {
            LanPacketHandler.LOG.error("error: ", e);
            IoUtils.closeQuietly(socket);
        }
    }

    /**
     * Follows the same structure as runTcp but never checks STATE_WEB, so devices in web state are
     * sent a datagram like any other peer. Each send opens a new DatagramSocket. An IOException is
     * logged, and the broadcast loop goes on to the next target.
     */
    private void runUdp() {
        if (device == null) {
            for (Device device : handler.registry.devices.values()) {
                if (device.relayed) {
                    for (Device local : handler.registry.localDevices) {
                        if (device.relayed && !NetworkUtils.sameSubnet(device.address, local.address, local.netmask)) continue;

                        PacketWriter writer = handler.registry.createPacket(local, message.getBytes().length + 1024);
                        // The receiver's handlePacket records both commands and also copies a 1005
                        // text to its clipboard.
                        writer.setCommand(isClip ? 1005 : 1004);
                        writer.writeString(message);
                        writer.writeString(packageName);
                        try {
                            MiscUtils.sendDatagram(new DatagramSocket(), writer, device.address, AppConfig.udpPort);
                        } catch (IOException e) {
                            LanPacketHandler.LOG.error("error: ", e);
                        }
                        LanPacketHandler.LOG.debug("onLineDevices:" + device.name + " " + device.address);
                        break;
                    }
                    continue;
                }
                PacketWriter writer = handler.registry.createPacket(handler.registry.getLocalDevice(), message.getBytes().length + 1024);
                writer.setCommand(isClip ? 1005 : 1004);
                writer.writeString(message);
                writer.writeString(packageName);
                try {
                    MiscUtils.sendDatagram(new DatagramSocket(), writer, device.address, AppConfig.udpPort);
                } catch (IOException e) {
                    LanPacketHandler.LOG.error("error: ", e);
                }
            }
            return;
        }
        if (device.relayed) {
            for (Device local : handler.registry.localDevices) {
                if (!NetworkUtils.sameSubnet(device.address, local.address, local.netmask)) continue;

                PacketWriter writer = handler.registry.createPacket(local, message.getBytes().length + 1024);
                writer.setCommand(isClip ? 1005 : 1004);
                writer.writeString(message);
                writer.writeString(packageName);
                try {
                    MiscUtils.sendDatagram(new DatagramSocket(), writer, device.address, AppConfig.udpPort);
                } catch (IOException e) {
                    LanPacketHandler.LOG.error("error: ", e);
                }
                break;
            }
            return;
        }
        PacketWriter writer = handler.registry.createPacket(handler.registry.getLocalDevice(), message.getBytes().length + 1024);
        writer.setCommand(isClip ? 1005 : 1004);
        writer.writeString(message);
        writer.writeString(packageName);
        try {
            MiscUtils.sendDatagram(new DatagramSocket(), writer, device.address, AppConfig.udpPort);
        } catch (IOException e) {
            LanPacketHandler.LOG.error("error: ", e);
        }
    }
}
