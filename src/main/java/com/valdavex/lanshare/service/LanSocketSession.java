/*
 * Holds one socket link to a device for shared drawing. receiveLoop reads framed commands and
 * replays drawing strokes on DrawingActivity, while outgoing messages are queued on one shared
 * sender thread. The running flag gates both directions. releaseResources clears it and closes the
 * reader, writer and socket, and stop or disconnectWithError then post a follow-up task to the
 * main thread.
 */
package com.valdavex.lanshare.service;

import android.os.Handler;
import android.os.Looper;

import com.valdavex.lanshare.activity.DrawingActivity;

import app.base.BackgroundTask;

import app.io.IoUtils;

import app.datacenter.SyncRunnable;

import app.lan.net.BinaryReader;
import app.lan.net.FileTransferSession;
import app.net.DrawingSyncTask;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import app.device.Device;

import java.io.IOException;
import java.net.Socket;

public class LanSocketSession {
    public Socket socket;
    public BinaryReader reader;
    public FileTransferSession writer;
    public Device device;

    /**
     * Volatile so a change made on one thread is seen by receiveLoop's thread at its next check.
     */
    public volatile boolean running = false;

    public interface SessionListener {
        /** The device session was stopped or lost; the screen falls back to web sync. */
        void onSessionEnded(Device device);

        void onConnectFailed(Device device, String errorMsg);
    }

    public SessionListener listener;

    /** One thread sends the drawing frames, so they leave in the order they were drawn. */
    public static final java.util.concurrent.ExecutorService SENDER = java.util.concurrent.Executors.newSingleThreadExecutor();
    /**
     * disconnectWithError reads this before releasing the session and passes it to the task it
     * posts.
     */
    public Runnable onDisconnect;

    /**
     * Bound to the main looper, so the posted end-of-session tasks run on the UI thread.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Blocks on socket reads, so it must run off the main thread. It returns when running goes
     * false, the socket is gone, a command other than 1110 or 1112 arrives, or a read fails.
     */
    public void receiveLoop() {
        while (running) {
            String json;
            try {
                if (socket == null || socket.isClosed()) {
                    break;
                }
                // Only frames of type 1110 carry drawing data
                int cmd = reader.readInt();
                if (cmd == 1112) continue; // a ping
                // Any other command ends the loop without calling disconnectWithError, so no
                // disconnect task is posted.
                if (cmd != 1110) break;
                json = reader.readString();
            } catch (IOException e) {
                // A read that fails after running was cleared is expected and is not reported
                // again.
                if (running) {
                    disconnectWithError();
                }
                break;
            }
            try {
                // A malformed frame is skipped, and the loop keeps reading.
                JSONObject frame = JSON.parseObject(json);
                DrawingActivity.drawRemote(frame.getString("action"), frame.getFloatValue("x"), frame.getFloatValue("y"), frame.getIntValue("color"), frame.getFloatValue("strokeWidth"));
            } catch (Exception ignore) {
            }
        }
    }

    public void sendPing() throws IOException {
        // The command int and the flush happen as one step under the session lock.
        synchronized (this) {
            writer.writeInt(1112);
            writer.out.flush();
        }
    }

    public void sendMessage(String message) {
        // Messages sent before the session starts or after release are dropped.
        if (!running || writer == null) return;
        SENDER.execute(new SyncRunnable(this, message, 1));
    }

    public final void releaseResources() {
        running = false;
        // The fields are nulled after closing, which is what the null checks in receiveLoop and
        // sendMessage test.
        IoUtils.closeQuietly(reader,writer,socket);
        reader = null;
        writer = null;
        socket = null;
    }

    public void stop() {
        Device savedDevice = device;
        releaseResources();
        // No follow-up task is posted unless there is both a device and a listener.
        if (savedDevice != null) {
            if (listener != null) {
                handler.post(new DrawingSyncTask(this,savedDevice,0));
            }
        }
    }

    public final void disconnectWithError() {
        // Returns at once if the session is already stopped, so a second error, or an error after
        // stop, posts nothing.
        if (!running) return;
        Device savedDevice = device;
        // Both values are read before release, and the posted task gets these copies.
        Runnable cb = onDisconnect;
        releaseResources();
        handler.post(new BackgroundTask(this,savedDevice,cb));
    }

    public enum ChannelType {
        WEB, DEVICE
    }
}
