/*
 * Turns a broadcast with a JSON "content" extra into a text send through the running LANService,
 * when the "receive_broadcast_messages" preference is on. It reads ip, msg, isClip and
 * packageName, then records an outgoing item with the service as message 1206. The text then goes
 * to all devices when ip is empty, to a known device with that address, or to a new Device at that
 * address. Any failure is printed, logged and shown as a toast.
 */
package com.valdavex.lanshare.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Message;

import app.model.Item;

import com.valdavex.lanshare.App;
import com.valdavex.lanshare.R;
import com.valdavex.lanshare.service.LANService;

import app.io.LogUtil;

import app.ui.ToastUtil;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import app.device.Device;

public class LANShareReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        boolean receiveBroadcastMessages = App.instance.settings.prefs.getBoolean("receive_broadcast_messages", false);
        if (!receiveBroadcastMessages) {
            return;
        }
        try {
            String content = intent.getStringExtra("content");
            // Any exception from parsing or reading the fields lands in the catch at the end,
            // which shows the reception toast.
            JSONObject jsonObject = JSON.parseObject(content);
            String ip = jsonObject.getString("ip");
            String msg = jsonObject.getString("msg");
            // getBooleanValue gives false when isClip is absent, while getString gives null for a
            // missing key.
            boolean isClip = jsonObject.getBooleanValue("isClip");
            String packageName = jsonObject.getString("packageName");
            if (LogUtil.isEmpty(msg)||LogUtil.isEmpty(packageName)) return;
            // With no running service the broadcast is dropped silently, with no toast.
            LANService service = LANService.instance;
            if (service != null) {
                Item item = new Item();
                item.key = LogUtil.newId();
                item.sent = false;
                item.path = msg;
                item.folder = LANService.instance.getDeviceName();
                // Shows the target: the all-devices label when ip is empty, otherwise the ip
                // itself.
                item.extra = LogUtil.isEmpty(ip) ? context.getString(R.string.all_devices) : ip;
                Message msgToSend = Message.obtain();
                msgToSend.what = 1206;
                msgToSend.obj = item;
                // The item reaches the service before any send, so it is recorded even if the send
                // below then throws.
                service.sendMessage(msgToSend);
                if (LogUtil.isEmpty(ip)) {
                    // A null device is passed when no ip was given, the case labelled all devices
                    // above.
                    service.sendText(null, msg, isClip, packageName, false);
                } else {
                    // Linear scan of the known devices by address. The first match gets the text,
                    // and the return skips the fallback below.
                    for (Device device : service.deviceManager.devices.values()) {
                        if (device.address.equals(ip)) {
                            service.sendText(device, msg, isClip, packageName, false);
                            return;
                        }
                    }
                    // Address not among the known devices: send to it directly on port 5856
                    Device device = new Device();
                    device.address = ip;
                    device.port = 5856;
                    service.sendText(device, msg, isClip, packageName, false);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            ToastUtil.show(R.string.broadcast_service_reception_exception);
            LogUtil.error("error",e);
        }
    }
}
