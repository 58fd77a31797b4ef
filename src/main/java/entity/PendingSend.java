/*
 * Immutable holder pairing an open socket with its batch and an optional completion callback;
 * LANService.sendFiles queues these with a null callback.
 */
package entity;

import java.net.Socket;

import app.lan.net.SendBatch;

/**
 * A batch of files waiting to go out over an open connection; the callback runs once it is sent.
 */
public class PendingSend {
    public final Socket socket;
    public final SendBatch payload;
    public final Runnable callback;

    public PendingSend(Socket socket, SendBatch payload, Runnable callback) {
        this.socket = socket;
        this.payload = payload;
        this.callback = callback;
    }
}
