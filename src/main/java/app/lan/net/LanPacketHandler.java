package app.lan.net;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.valdavex.lanshare.App;
import com.valdavex.lanshare.R;
import com.valdavex.lanshare.service.LANService;

import app.io.BitBuffer;
import app.io.LogUtil;
import app.io.TaskRunner;

import app.model.Item;
import app.model.LocationItem;

import app.ui.ToastUtil;

import app.config.AppConfig;

import com.alibaba.fastjson.JSONObject;

import app.device.Device;

import share.ClientRegistry;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.DatagramSocket;

public class LanPacketHandler {
    public static final Logger LOG = LoggerFactory.getLogger(LanPacketHandler.class);
    public final LANService service;
    public final DeviceRegistry registry;
    public DatagramSocket socket = null;
    public boolean running = true;

    public LanPacketHandler(LANService service, DeviceRegistry registry) {
        this.service = service;
        this.registry = registry;
    }

    public final void handlePacket(byte[] data, int len) throws IOException {
        BitBuffer buder = new BitBuffer(data, len);
        // Unmask the 12-byte header first, then the body whose length the header holds
        for (int i = 0; i < 12; i++) {
            data[i] = (byte) ((byte) (data[i] ^ 0x45) + 1);
        }
        int l = buder.readThirdInt();
        if (l < 0 || l > Math.min(len, data.length) - 12) {
            throw new IOException("Invalid packet length: " + l);
        }
        for (int i = 12; i < l + 12; i++) {
            data[i] = (byte) ((byte) (data[i] ^ 0x45) + 1);
        }
        int cmd = buder.readIntAt(0);
        int deviceId = buder.readInt();
        String address = buder.readString();
        String name = buder.readString();
        int type = buder.readInt();
        String model = buder.readString();
        int state = buder.readInt();
        int version = buder.readInt();
        byte flag = buder.readByte();
        for (Device device : registry.deviceList) {
            if (address.equals(device.address)) {
                return;
            }
        }
        if (model.contains("-")) {
            try {
                String[] bt = model.split("-");
                state = Integer.parseInt(bt[1]);
                model = bt[0];
            } catch (Exception e) {
                LOG.error("error: ", e);
            }
        }
        Device devices = new Device();
        devices.id = deviceId;
        devices.address = address;
        devices.name = name;
        devices.type = type;
        devices.lastSeen = System.currentTimeMillis();
        devices.state = state;
        devices.model = model;
        devices.version = version;
        devices.flag = flag;
        // A peer heard for the first time learns of this device by a 1001 sent back to it
        boolean isNew = !registry.devices.containsKey(devices.address + ":" + devices.id);
        registry.addDevice(devices);
        String k = devices.address + ":" + devices.id;
        if (cmd == 1001) {
            registry.updateDevice(devices, false, true);
            if (isNew) service.announce(1001, devices.address);
        } else if (cmd == 1003) {
            // pinned peers stay listed when they go offline
            if (!registry.devices.get(k).pinned) {
                registry.removeDevice(k);
            }
        } else if (cmd == 1004) {
            String message = buder.readString();
            String clipMessage = buder.readString();
            try {
                String msg = LogUtil.decrypt(message, AppConfig.KEY);
                broadcastMessage(false, devices.address, msg, devices.name, clipMessage);
                ClientRegistry.addMessage(msg, devices.name, "", 0, 0, "", true, false);
                Item item = new Item();
                item.key = LogUtil.generateId();
                item.mask = 4;
                item.folder = devices.name;
                item.path = msg;
                item.sent = true;
                item.progress = devices.type;
                service.addItem(item);
                LOG.debug(msg);
            } catch (Exception e) {
                LOG.error("error: ", e);
                ToastUtil.show(R.string.message_decryption_failed);
            }
        } else if (cmd == 1005) {
            String message = buder.readString();
            String clipMessage = buder.readString();
            try {
                String msg = LogUtil.decrypt(message, AppConfig.KEY);
                broadcastMessage(true, devices.address, msg, devices.name, clipMessage);
                ClientRegistry.addMessage(msg, devices.name, "", 0, 0, "", true, true);
                Item item = new Item();
                item.key = LogUtil.generateId();
                item.mask = 4;
                item.folder = devices.name;
                item.path = msg;
                item.sent = true;
                item.progress = devices.type;
                service.addItem(item);
                ClipboardManager clip = (ClipboardManager) this.service.getSystemService("clipboard");
                clip.setPrimaryClip(ClipData.newPlainText("text", msg));
                ToastUtil.show(R.string.copy_text_to_clipboard_successful);
            } catch (Exception e) {
                LOG.error("error: ", e);
                ToastUtil.show(R.string.message_decryption_failed);
            }
        } else if (cmd == 1011) {
            String message = buder.readString();

            Item item = new LocationItem(message);
            item.sent = true;
            item.folder = devices.name;
            item.key = LogUtil.generateId();
            service.addItem(item);
        }
    }

    /**
     * A text (1105) that came over TCP, unmasked: the identity block, the message and the package
     * to hand it to.
     */
    public final void receiveText(byte[] packet, int len) {
        BitBuffer reader = new BitBuffer(packet, len);
        reader.readInt();
        String address = reader.readString();
        String name = reader.readString();
        int type = reader.readInt();
        reader.readString();
        reader.readInt();
        reader.readInt();
        reader.readByte();
        String message = reader.readString();
        String clipMessage = reader.readString();
        try {
            String msg = LogUtil.decrypt(message, AppConfig.KEY);
            broadcastMessage(false, address, msg, name, clipMessage);
            ClientRegistry.addMessage(msg, name, "", 0, 0, "", true, false);
            Item item = new Item();
            item.key = LogUtil.generateId();
            item.mask = 4;
            item.folder = name;
            item.path = msg;
            item.sent = true;
            item.progress = type;
            service.addItem(item);
        } catch (Exception e) {
            LOG.error("error: ", e);
            ToastUtil.show(R.string.message_decryption_failed);
        }
    }

    // Sends a text to a browser client that stands for the device
    public final void relayMessage(Device device, String message, boolean isClip) {
        TaskRunner.execute(new SendTextTask(this, device, LogUtil.decrypt(message, AppConfig.KEY), isClip), false);
    }

    public final void broadcastMessage(boolean isClip, String ip, String msg, String name, String clipMessage) {
        try {
            if (!App.AppHolder.settings.preferences.getBoolean("broadcast_message", false)) {
                return;
            }

            if (!LogUtil.isBlank(clipMessage) && !LogUtil.isBlank(msg)) {
                Intent intent = new Intent("com.valdavex.lanshare.LANSHARE_BORADCAST_EXPORT_INERFACE");
                intent.setPackage(clipMessage);
                JSONObject json = new JSONObject(true);
                json.put("ip", ip);
                json.put("msg", msg);
                json.put("isClip", isClip);
                json.put("devName", name);
                intent.putExtra("content", json.toJSONString());
                service.sendBroadcast(intent);
            }
        } catch (Exception e) {
            LOG.error("error: ", e);
        }
    }

}
