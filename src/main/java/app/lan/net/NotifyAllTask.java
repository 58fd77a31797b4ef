/*
 * Adds a message that was sent to every device to the ClientRegistry history. The sender label is
 * the localized "all devices" text, an arrow and this device's name, and the flag that incoming
 * messages pass as true is passed as false.
 */
package app.lan.net;

import com.valdavex.lanshare.R;

import share.ClientRegistry;

public final class NotifyAllTask implements Runnable {
    public final LanPacketHandler handler;
    public final String message;
    public final boolean isClip;

    public NotifyAllTask(LanPacketHandler handler, String message, boolean isClip) {
        this.handler = handler;
        this.message = message;
        this.isClip = isClip;
    }

    @Override
    public void run() {
        ClientRegistry.addMessage(message, handler.service.getString(R.string.all_devices) + " ← " + handler.registry.getDeviceName(), "", 0, 0, "", false, isClip);
    }
}
