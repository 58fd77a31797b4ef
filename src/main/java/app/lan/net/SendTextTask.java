/*
 * Pushes a decrypted text to the browser client attached to a device as one ordered JSON string;
 * relayMessage queues it on TaskRunner. The sender label is the device name, an arrow and this
 * device's name. A message type of 0 and empty file fields mark it as plain text.
 */
package app.lan.net;

import java.io.IOException;

import app.websocket.ClientConnection;

import com.alibaba.fastjson.JSONObject;

import app.device.Device;

public final class SendTextTask implements Runnable {
    public final LanPacketHandler handler;
    public final Device device;
    public final String text;
    public final boolean isClip;

    public SendTextTask(LanPacketHandler handler, Device device, String text, boolean isClip) {
        this.handler = handler;
        this.device = device;
        this.text = text;
        this.isClip = isClip;
    }

    @Override
    public void run() {
        ClientConnection client = device.client;
        String devName = device.name + " ← " + handler.registry.getDeviceName();
        int devType = device.type;
        // A closed client gets nothing, and a send IOException is only printed, so the caller
        // never learns whether delivery failed.
        if (!client.closed) {
            try {
                JSONObject json = new JSONObject(true);
                json.put("cmd", 1);
                json.put("isLeft", Boolean.FALSE);
                json.put("message", text);
                json.put("devName", devName);
                json.put("devType", devType);
                json.put("messageType", 0);
                json.put("isClip", isClip);
                json.put("filePath", "");
                json.put("fileSize", "");
                client.send(json.toJSONString());
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
