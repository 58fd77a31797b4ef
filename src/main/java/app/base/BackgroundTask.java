/*
 * Runs one of six background or UI jobs. Each constructor stores a kind tag and up to three
 * arguments, and run() switches on the tag to cast them back and call the matching static method.
 * The jobs are: reporting a lost session, reporting a failed connection, asking the user to accept
 * a sync request, pushing a JSON list of new items, sending media to a device, and downloading an
 * update APK. Callers pick the job only by which constructor they use, so argument order must
 * match the casts in run().
 */
package app.base;

import android.app.Activity;
import android.app.ProgressDialog;

import app.datacenter.ItemActionCallback;
import app.device.Device;
import app.dialog.InfoDialog;
import app.io.FileUtils;
import app.io.IoUtils;
import app.io.LockRegistry;
import app.io.LogUtil;
import app.io.PacketWriter;
import app.io.TaskRunner;
import app.lan.net.BinaryReader;
import app.lan.net.FileTransferSession;
import app.lan.net.FileSender;
import app.lan.sync.FileSendWorker;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.util.TypeUtils;
import app.model.MediaItem;
import app.ui.ToastUtil;
import util.ByteHelper;

import com.valdavex.lanshare.R;
import com.valdavex.lanshare.service.LANService;
import com.valdavex.lanshare.service.LanSocketSession;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.Lock;

/**
 * Argument types depend on kind, and each constructor fixes which kind it is.
 */
public final class BackgroundTask implements Runnable {
    public final int kind;
    public final Object first;
    public final Object second;
    public final Object third;

    public BackgroundTask(com.valdavex.lanshare.service.LanSocketSession session,
                          Device target, Exception cause) {
        // kind 2 dispatches to runConnectFailed, and third must be the Exception whose message is
        // reported.
        this.kind = 2;
        this.first = session;
        this.second = target;
        this.third = cause;
    }

    public BackgroundTask(com.valdavex.lanshare.service.LanSocketSession session,
                          Device remote, Runnable after) {
        // kind 1 dispatches to runSessionLost; after may be null.
        this.kind = 1;
        this.first = session;
        this.second = remote;
        this.third = after;
    }

    public BackgroundTask(app.lan.net.FileSender sender, JSONArray payload,
                          Device target) {
        // kind 3 dispatches to runNotifyNewItems.
        this.kind = 3;
        this.first = sender;
        this.second = payload;
        this.third = target;
    }

    public BackgroundTask(app.lan.net.FileSender sender, Device target,
                          java.util.List<app.model.MediaItem> items) {
        // kind 4 dispatches to runSendMedia.
        this.kind = 4;
        this.first = sender;
        this.second = target;
        this.third = items;
    }

    public BackgroundTask(CountDownLatch latch, String clientName,
                          AtomicBoolean outcome) {
        // kind 0 is not matched by any case, so run() reaches it through default as runPromptUser.
        this.kind = 0;
        this.first = latch;
        this.second = clientName;
        this.third = outcome;
    }

    public BackgroundTask(String updateUrl, Activity host, ProgressDialog dialog) {
        // The host is stored in first and the URL in second, the reverse of the parameter order,
        // matching the casts in case 5.
        this.kind = 5;
        this.second = updateUrl;
        this.first = host;
        this.third = dialog;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 1: runSessionLost((com.valdavex.lanshare.service.LanSocketSession) first,
                                     (Device) second,
                                     (Runnable) third); break;
            case 2: runConnectFailed((com.valdavex.lanshare.service.LanSocketSession) first,
                                      (Device) second,
                                      (Exception) third); break;
            case 3: runNotifyNewItems((FileSender) first, (JSONArray) second,
                                      (Device) third); break;
            case 4: runSendMedia((FileSender) first, (Device) second,
                                  (List<app.model.MediaItem>) third); break;
            case 5: runDownloadApk((String) second,
                                    (Activity) first,
                                    (ProgressDialog) third); break;
            // Any unmatched kind lands here, so an unknown tag would fail with a
            // ClassCastException in the casts.
            default: runPromptUser((CountDownLatch) first,
                                   (String) second,
                                   (AtomicBoolean) third);
        }
    }

    private static void runSessionLost(LanSocketSession session, Device remote, Runnable after) {
        ToastUtil.showText("绘图设备连接已断开");
        LanSocketSession.SessionListener listener = session.listener;
        // The listener is told only when a remote device is known, but after runs either way.
        if (listener != null && remote != null) {
            listener.onSessionEnded(remote);
        }
        if (after != null) {
            after.run();
        }
    }

    private static void runConnectFailed(LanSocketSession session, Device target, Exception cause) {
        LanSocketSession.SessionListener listener = session.listener;
        if (listener != null) {
            // The reason passed on is getMessage(), which can be null for exceptions built without
            // a message.
            String reason = cause.getMessage();
            listener.onConnectFailed(target, reason);
        }
    }

    /**
     * Posted to the main thread by BaseActivity.awaitConfirm, which blocks on latch and then reads
     * outcome.
     */
    private static void runPromptUser(CountDownLatch latch, String clientName, AtomicBoolean outcome) {
        Activity top = BaseActivity.currentActivity;
        // With no live foreground activity, the latch is released at once and outcome keeps its
        // false default, so the waiting caller returns as if refused.
        if (top == null || top.isFinishing() || top.isDestroyed()) {
            latch.countDown();
            return;
        }
        InfoDialog dialog = new InfoDialog(top);
        dialog.tips = "绘图同步请求";
        dialog.message = "设备 \"" + clientName + "\" 请求与您同步绘图，是否接受？";
        dialog.setCancelable(false);
        dialog.cancelText = "拒绝";
        dialog.confirmText = "接受";
        // ItemActionCallback receives both the outcome flag and the latch, so the buttons can
        // record the answer.
        dialog.resultListener = new ItemActionCallback(outcome, latch);
        // Dismissal always counts the latch down, so the waiter is released even if the dialog
        // closes without a button press.
        dialog.setOnDismissListener(new LatchDismissListener(latch));
        dialog.show();
    }

    private static void runNotifyNewItems(FileSender sender, JSONArray items, Device target) {
        // getBytes() with no argument encodes with the platform default charset.
        byte[] wire = items.toJSONString().getBytes();
        Socket conn = null;
        try {
            conn = sender.service.connectTo(target);
            OutputStream rawOut = conn.getOutputStream();
            InputStream rawIn = conn.getInputStream();
            Device self = sender.deviceManager.localDeviceFor(target);
            // The capacity is the payload length plus 1024, so one buffer can hold the header and
            // then the payload after reset().
            PacketWriter pw = sender.deviceManager.createPacket(self, wire.length + 1024);
            pw.setCommand(1109);
            // Two packets go out: first the header carrying command 1109, then the same writer
            // reset and reused for the raw JSON bytes.
            rawOut.write(pw.build(), 0, pw.position);
            rawOut.flush();
            pw.reset();
            pw.writeBytes(wire);
            rawOut.write(pw.build(), 0, pw.position);
            rawOut.flush();
            IoUtils.closeQuietly(rawOut, rawIn, conn);
        } catch (IOException ex) {
            ex.printStackTrace();
            // On failure only the socket is closed; the streams belong to it and close with it.
            IoUtils.closeQuietly(conn);
        }
    }

    private static void runSendMedia(FileSender sender, Device target,
                                   List<app.model.MediaItem> items) {
        // Peers at version 4 and above speak a string protocol through FileTransferSession; older
        // peers get a hand-built binary packet. Both branches ask the peer which ids it wants,
        // then open a second connection to send only those.
        if (target.version >= 4) {
            FileSendWorker worker = sender.worker;
            Lock guard = LockRegistry.lockFor(target.address);
            // A per-address lock keeps two transfers to the same device apart; if one is running,
            // this call returns silently. The outer finally unlocks on every path.
            if (!guard.tryLock()) return;
            try {
                Socket bridge;
                // Relayed devices get a local identity made for that target; direct ones use the
                // shared local device.
                Device self = target.relayed
                        ? worker.service.deviceManager.localDeviceFor(target)
                        : worker.service.deviceManager.getLocalDevice();
                try {
                    bridge = LANService.instance.connectTo(target);
                } catch (IOException e) {
                    FileSendWorker.LOG.error("error: ", e);
                    return;
                }
                if (!bridge.isConnected()) {
                    ToastUtil.showText(String.format(worker.service.getString(R.string.connection_to_device_failed),
                              target.name));
                    IoUtils.closeQuietly(bridge);
                    return;
                }
                List<MediaItem> accepted = new ArrayList<>();
                try {
                    BinaryReader reader = new BinaryReader(bridge.getInputStream());
                    FileTransferSession writer = new FileTransferSession(bridge.getOutputStream());
                    worker.writeHeader(target, writer);
                    writer.sendCommand(1106);
                    JSONArray refs = new JSONArray();
                    for (MediaItem m : items) {
                        refs.add(m.mediaId);
                    }
                    writer.writeString(refs.toJSONString());
                    writer.out.flush();
                    // The peer answers with a JSON array of the ids it accepts. Each id is looked
                    // up in the media cache, and ids with no cached item are logged but skipped.
                    JSONArray accept = JSON.parseArray(reader.readString());
                    for (int i = 0; i < accept.size(); i++) {
                        long mediaId = TypeUtils.castToLong(accept.get(i));
                        MediaItem item = app.data.MediaCaches.mediaCache.items.get(mediaId);
                        if (item != null) {
                            accepted.add(item);
                        }
                        FileSendWorker.LOG.debug("mediaId: {}", mediaId);
                    }
                } catch (Exception ex) {
                    FileSendWorker.LOG.error("error: ", ex);
                    ToastUtil.showFormat(R.string.connection_to_device_failed, target.name);
                } finally {
                    // The query socket is always closed here. The transfer itself uses a fresh
                    // connection.
                    IoUtils.closeQuietly(null, null, bridge);
                }
                // An empty list means either no accepted ids or a failed exchange; both end here
                // with a toast.
                if (accepted.isEmpty()) {
                    ToastUtil.show(R.string.no_new_media_to_sync);
                    return;
                }
                try {
                    // A short pause before reconnecting. Interruption is swallowed, and the sleep
                    // can then end early.
                    TimeUnit.MILLISECONDS.sleep(100L);
                } catch (InterruptedException ignored) {
                }
                try {
                    Socket data = worker.service.connectTo(target);
                    InputStream dataIn = data.getInputStream();
                    OutputStream dataOut = data.getOutputStream();
                    BinaryReader dataReader = new BinaryReader(dataIn);
                    FileTransferSession dataWriter = new FileTransferSession(dataOut);
                    // The data socket and its streams are handed to worker.sendMedia and are not
                    // closed in this method.
                    worker.sendMedia(self, target, data, dataReader, dataWriter, accepted);
                } catch (Exception ex) {
                    FileSendWorker.LOG.error("error: ", ex);
                    ToastUtil.showFormat(R.string.connection_to_device_failed, target.name);
                }
            } finally {
                guard.unlock();
            }
        } else {
            Lock guard = LockRegistry.lockFor(target.address);
            if (!guard.tryLock()) return;
            try {
                Device self = target.relayed
                        ? sender.deviceManager.localDeviceFor(target)
                        : sender.deviceManager.getLocalDevice();
                Socket pipe;
                try {
                    pipe = sender.service.connectTo(target);
                } catch (IOException ex) {
                    FileSender.logger.error("error: ", ex);
                    return;
                }
                // Fixed 4194304-byte buffer. The body is an int count followed by one 8-byte id
                // per item, e.g. 3 items take 4 + 24 bytes after the header.
                PacketWriter pw = sender.deviceManager.createPacket(self, 4194304);
                pw.setCommand(1106);
                pw.writeInt(items.size());
                for (MediaItem m : items) {
                    pw.writeLong(m.mediaId);
                }
                if (!pipe.isConnected()) {
                    ToastUtil.showText(String.format(sender.service.getString(R.string.connection_to_device_failed),
                              target.name));
                    IoUtils.closeQuietly(pipe);
                    return;
                }
                List<MediaItem> accepted = new ArrayList<>();
                InputStream pin = null;
                OutputStream pout = null;
                try {
                    pin = pipe.getInputStream();
                    pout = pipe.getOutputStream();
                    // The 10 ms pause is taken before writing and can throw InterruptedException,
                    // which the catch below logs.
                    TimeUnit.MILLISECONDS.sleep(10L);
                    pout.write(pw.build(), 0, pw.position);
                    pout.flush();
                    byte[] packet = pw.build();
                    int length = packet.length;
                    int offset = 12;
                    // Reply layout as parsed: 12 header bytes, an int at offset 8 giving how many
                    // more bytes follow, an int at offset 4 giving the id count, then 8-byte ids
                    // starting at offset 12. Any short read returns early; the finally closes the
                    // streams and the outer finally unlocks.
                    if (IoUtils.readFully(pin, pw.build(), 0, 12) != 12) {
                        return;
                    }
                    int hdrLen = ByteHelper.readInt(packet, 8);
                    if (IoUtils.readFully(pin, pw.build(), 12, hdrLen) != hdrLen) {
                        return;
                    }
                    int count = ByteHelper.readInt(packet, 4);
                    for (int i = 0; i < count; i++) {
                        // Each id advances offset by 8, e.g. ids at 12, 20, 28. When offset + 8
                        // would pass the buffer length, the id becomes 0 and offset stays put.
                        int next = offset + 8;
                        long ref;
                        if (next <= length) {
                            ref = ByteHelper.readLong(packet, offset);
                            offset = next;
                        } else {
                            ref = 0L;
                        }
                        MediaItem item = app.data.MediaCaches.mediaCache.items.get(ref);
                        if (item != null) {
                            accepted.add(item);
                        }
                        FileSender.logger.debug("mediaId: " + ref);
                    }
                } catch (Exception ex) {
                    FileSender.logger.error("error: ", ex);
                } finally {
                    IoUtils.closeQuietly(pin, pout, pipe);
                }
                // Unlike the newer branch, no toast is shown when nothing is accepted.
                if (accepted.isEmpty()) {
                    return;
                }
                try {
                    TimeUnit.MILLISECONDS.sleep(100L);
                } catch (InterruptedException ignored) {
                }
                // Sent on a new connection opened by sender.sendMedia, after a 100 ms pause.
                sender.sendMedia(self, target, accepted);
            } finally {
                guard.unlock();
            }
        }
    }

    private static void runDownloadApk(String updateUrl, Activity host,
                                     ProgressDialog bar) {
        // Query parameters are appended as-is, so updateUrl must not already contain a query
        // string.
        String url = updateUrl + "?device=android&type=android";
        // The APK is written to a fixed name in the external cache directory, replacing any
        // earlier download.
        String dest = host.getExternalCacheDir().getPath() + "/update.apk";
        HttpURLConnection conn;
        InputStream src;
        try {
            URL u = new URL(url);
            conn = (HttpURLConnection) u.openConnection();
            conn.setRequestMethod("GET");
            // If the connection or response stream fails, the error is logged and the method
            // returns without touching the progress dialog.
            src = conn.getInputStream();
        } catch (IOException e) {
            LogUtil.error("", e);
            return;
        }
        try (FileOutputStream out = new FileOutputStream(dest)) {
            byte[] buf = new byte[4096];
            long total = conn.getContentLength();
            long read = 0;
            int n;
            while ((n = src.read(buf)) != -1) {
                out.write(buf, 0, n);
                read += n;
                // The percentage is bytes read over the Content-Length, e.g. 2048 of 8192 gives
                // 25. The value is captured per chunk and handed to TaskRunner.execute for the
                // bar.
                int pct = (int) (read * 100.0f / total);
                TaskRunner.execute(() -> bar.setProgress(pct), true);
            }
            // Reached only after the whole stream is read; the dialog is dismissed before
            // installing the file.
            bar.dismiss();
            FileUtils.installApk(host, new File(dest));
        } catch (IOException e) {
            try {
                src.close();
            } catch (Throwable ignored) {
            }
            LogUtil.error("", e);
            return;
        } catch (RuntimeException | Error e) {
            try {
                src.close();
            } catch (Throwable ignored) {
            }
            throw e;
        }
        try {
            // Runs only on the success path; the earlier returns skip disconnect().
            src.close();
            conn.disconnect();
        } catch (IOException e) {
            LogUtil.error("", e);
        }
    }
}
