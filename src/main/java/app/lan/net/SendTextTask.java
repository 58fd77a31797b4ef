package app.lan.net;

import java.io.IOException;

import app.websocket.ClientConnection;

import json.JsonBuilder;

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
        if (!client.closed) {
            try {
                JsonBuilder builder = new JsonBuilder();
                builder.values.put("cmd", 1);
                builder.values.put("isLeft", Boolean.FALSE);
                builder.values.put("message", text);
                builder.values.put("devName", devName);
                builder.values.put("devType", devType);
                builder.values.put("messageType", 0);
                builder.values.put("isClip", isClip);
                builder.values.put("filePath", "");
                builder.values.put("fileSize", "");
                client.send(builder.build());
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
