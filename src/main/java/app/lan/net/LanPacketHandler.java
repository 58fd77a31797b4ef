/*
 * Decodes the masked UDP datagrams that peers broadcast, keeps DeviceRegistry in step with who is
 * online, and turns incoming texts into history entries, clipboard content and app broadcasts.
 * handlePacket unmasks the bytes in place, reads a fixed identity block into a Device and
 * registers it. It then dispatches on the command: online and offline update the registry, 1004
 * and 1005 carry an encrypted text and a target package, and 1011 carries a location. receiveText
 * handles the same text payload when it arrives over TCP. relayMessage and broadcastMessage pass
 * texts on to web clients and to other apps, and every text is decrypted with
 * AppConfig.messageKey.
 */
package app.lan.net;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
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

    /**
     * Expects data to hold len received bytes and changes data in place, so the caller's buffer is
     * unmasked afterwards. Throws IOException when the header's body length does not fit in the
     * bytes received.
     */
    public final void handlePacket(byte[] data, int len) throws IOException {
        BitBuffer reader = new BitBuffer(data, len);
        // Unmask the 12-byte header first, then the body whose length the header holds
        for (int i = 0; i < 12; i++) {
            // Undoes the mask one byte at a time: XOR with 0x45, then add 1 with byte wraparound,
            // so a result of 0xFF becomes 0x00.
            data[i] = (byte) ((byte) (data[i] ^ 0x45) + 1);
        }
        int bodyLength = reader.readBodyLength();
        // Rejects a negative length or one that runs past the received bytes: with len 100 the
        // body may be at most 88 bytes. Taking min with data.length stops a len larger than the
        // array from passing the check.
        if (bodyLength < 0 || bodyLength > Math.min(len, data.length) - 12) {
            throw new IOException("Invalid packet length: " + bodyLength);
        }
        for (int i = 12; i < bodyLength + 12; i++) {
            data[i] = (byte) ((byte) (data[i] ^ 0x45) + 1);
        }
        // The command comes from absolute offset 0. The reads after it follow the identity block
        // order that receiveText also relies on.
        int cmd = reader.readIntAt(0);
        int deviceId = reader.readInt();
        String address = reader.readString();
        String name = reader.readString();
        int type = reader.readInt();
        String model = reader.readString();
        int state = reader.readInt();
        int version = reader.readInt();
        byte flag = reader.readByte();
        // Packets carrying the address of one of the registry's local devices are dropped, so this
        // device's own broadcasts never enter the peer list.
        for (Device device : registry.localDevices) {
            if (address.equals(device.address)) {
                return;
            }
        }
        // A model of the form name-number carries the state: "X1-3" gives model "X1" and state 3.
        // If the part after the dash is missing or not numeric, the error is logged and the
        // packet's model and state are both kept, because model is replaced only after the parse
        // succeeds.
        if (model.contains("-")) {
            try {
                String[] parts = model.split("-");
                state = Integer.parseInt(parts[1]);
                model = parts[0];
            } catch (Exception e) {
                LOG.error("error: ", e);
            }
        }
        Device device = new Device();
        device.id = deviceId;
        device.address = address;
        device.name = name;
        device.type = type;
        // lastSeen is stamped with the local clock at receipt, not taken from the packet.
        device.lastSeen = System.currentTimeMillis();
        device.state = state;
        device.model = model;
        device.version = version;
        device.flag = flag;
        // A peer heard for the first time learns of this device by a 1001 sent back to it
        boolean isNew = !registry.devices.containsKey(device.address + ":" + device.id);
        // isNew is computed before addDevice, so it reflects the registry as it was before this
        // packet arrived.
        registry.addDevice(device);
        String key = device.address + ":" + device.id;
        if (cmd == LANService.CMD_ONLINE) {
            registry.updateDevice(device, false, true);
            if (isNew) service.announce(LANService.CMD_ONLINE, device.address);
        } else if (cmd == LANService.CMD_OFFLINE) {
            // pinned peers stay listed when they go offline
            if (!registry.devices.get(key).pinned) {
                registry.removeDevice(key);
            }
        } else if (cmd == 1004) {
            // After the identity block, a text packet holds the encrypted message and the package
            // name for broadcastMessage. If decryption fails, a toast is shown and nothing is
            // recorded.
            String encrypted = reader.readString();
            String packageName = reader.readString();
            try {
                String message = LogUtil.decrypt(encrypted, AppConfig.messageKey);
                broadcastMessage(false, device.address, message, device.name, packageName);
                ClientRegistry.addMessage(message, device.name, "", 0, 0, "", true, false);
                Item item = new Item();
                item.key = LogUtil.newId();
                // The item keeps the message in path and the sender's device type in progress;
                // receiveText fills in the same values for incoming texts.
                item.mask = 4;
                item.folder = device.name;
                item.path = message;
                item.sent = true;
                item.progress = device.type;
                service.addItem(item);
                LOG.debug(message);
            } catch (Exception e) {
                LOG.error("error: ", e);
                ToastUtil.show(R.string.message_decryption_failed);
            }
        } else if (cmd == 1005) {
            String encrypted = reader.readString();
            String packageName = reader.readString();
            try {
                String message = LogUtil.decrypt(encrypted, AppConfig.messageKey);
                // 1005 is the clipboard variant: it is recorded like 1004 but with isClip true,
                // and then the text replaces the system clipboard's primary clip.
                broadcastMessage(true, device.address, message, device.name, packageName);
                ClientRegistry.addMessage(message, device.name, "", 0, 0, "", true, true);
                Item item = new Item();
                item.key = LogUtil.newId();
                item.mask = 4;
                item.folder = device.name;
                item.path = message;
                item.sent = true;
                item.progress = device.type;
                service.addItem(item);
                ClipboardManager clip = (ClipboardManager) this.service.getSystemService(Context.CLIPBOARD_SERVICE);
                clip.setPrimaryClip(ClipData.newPlainText("text", message));
                ToastUtil.show(R.string.copy_text_to_clipboard_successful);
            } catch (Exception e) {
                LOG.error("error: ", e);
                ToastUtil.show(R.string.message_decryption_failed);
            }
        } else if (cmd == 1011) {
            // A 1011 body is one string handed as it is to LocationItem; unlike the text items, no
            // mask is set here.
            String message = reader.readString();

            Item item = new LocationItem(message);
            item.sent = true;
            item.folder = device.name;
            item.key = LogUtil.newId();
            service.addItem(item);
        }
    }

    /**
     * A text (1105) that came over TCP, unmasked: the identity block, the message and the package
     * to hand it to.
     */
    public final void receiveText(byte[] packet, int len) {
        BitBuffer reader = new BitBuffer(packet, len);
        // Skips fields in the order handlePacket reads its identity block and keeps only address,
        // name and type. If that layout changes, this must change with it, or the message and
        // package are read from the wrong offsets. No Device is registered on this path.
        reader.readInt();
        String address = reader.readString();
        String name = reader.readString();
        int type = reader.readInt();
        reader.readString();
        reader.readInt();
        reader.readInt();
        reader.readByte();
        String encrypted = reader.readString();
        String packageName = reader.readString();
        try {
            String message = LogUtil.decrypt(encrypted, AppConfig.messageKey);
            broadcastMessage(false, address, message, name, packageName);
            ClientRegistry.addMessage(message, name, "", 0, 0, "", true, false);
            Item item = new Item();
            item.key = LogUtil.newId();
            item.mask = 4;
            item.folder = name;
            item.path = message;
            item.sent = true;
            item.progress = type;
            service.addItem(item);
        } catch (Exception e) {
            LOG.error("error: ", e);
            ToastUtil.show(R.string.message_decryption_failed);
        }
    }

    // Sends a text to a browser client that stands for the device
    public final void relayMessage(Device device, String encrypted, boolean isClip) {
        // Decryption runs on the calling thread before the task is queued, so if it throws, the
        // caller gets the exception and nothing is queued.
        TaskRunner.execute(new SendTextTask(this, device, LogUtil.decrypt(encrypted, AppConfig.messageKey), isClip), false);
    }

    /**
     * Forwards a received text to another app only when the broadcast_message preference is on (it
     * defaults to off) and both package and message are non-blank. The Intent is restricted to
     * that one package.
     */
    public final void broadcastMessage(boolean isClip, String ip, String msg, String name, String packageName) {
        try {
            if (!App.instance.settings.prefs.getBoolean("broadcast_message", false)) {
                return;
            }

            if (!LogUtil.isBlank(packageName) && !LogUtil.isBlank(msg)) {
                Intent intent = new Intent("com.valdavex.lanshare.LANSHARE_BORADCAST_EXPORT_INERFACE");
                intent.setPackage(packageName);
                // The ordered JSONObject keeps its keys in insertion order: ip, msg, isClip,
                // devName.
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
