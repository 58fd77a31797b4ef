/*
 * Serves the receiving side of the LAN protocol's file features. It decodes the sender's identity
 * block from a request packet and checks media-sync offers against a per-sender record in
 * SharedPreferences. It asks the user about file offers and writes accepted files to disk, replies
 * to app-update lists, and turns new-items notices into a chat message. TcpListener.handleSession
 * hands each packet to one of its public methods, which read further data from the shared
 * BinaryReader and reply through the FileTransferSession. Media ids recorded by receiveFiles are
 * what newMedia later filters out, so a re-offered id is not accepted again.
 */
package app.lan.net;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Message;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.valdavex.lanshare.R;
import com.valdavex.lanshare.service.LANService;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import app.config.AppConfig;
import app.data.MediaCaches;
import app.device.Device;
import app.event.MessageEvent;
import app.io.BitBuffer;
import app.io.FileUtils;
import app.io.IoUtils;
import app.io.PacketWriter;
import app.io.MediaLoader;
import app.lan.sync.FileSendWorker;
import app.model.FileItem;
import app.model.Item;
import app.model.MediaItem;
import app.model.ApkItem;
import entity.PendingSend;

/**
 * Sends files to peers and answers the peers' file, media-sync, app-update and new-items
 * requests on the TCP port. Sends waiting for a free connection collect in pendingSends (guarded
 * by the "sendBuffer" lock) and are flushed by TaskRunnable 10.
 */
public class FileSender {
    public static final Logger logger = LoggerFactory.getLogger(FileSender.class);
    /** How long an incoming file offer waits for the user's answer. */
    public static long acceptTimeoutSeconds = 120;
    public final LANService service;
    public final DeviceRegistry deviceManager;
    public final FileSendWorker worker;
    public final List<PendingSend> pendingSends = new ArrayList<>();

    public FileSender(LANService service, DeviceRegistry deviceManager, FileSendWorker worker) {
        this.service = service;
        this.deviceManager = deviceManager;
        this.worker = worker;
    }

    /**
     * Runs the whole transfer on the calling thread through FileSendWorker.send, which closes the
     * session afterwards; callback runs only if that returns without an exception.
     */
    public void send(Socket socket, List<FileItem> items, Runnable callback) throws IOException {
        worker.send(new SendBatch(items), socket, callback);
    }

    /**
     * Sends the media items a peer of protocol version below 4 accepted, as a media-sync batch.
     */
    public void sendMedia(Device self, Device target, List<MediaItem> items) {
        try {
            // The connection is opened here, before queuing; if connectTo throws, the error is
            // only logged and nothing is queued.
            Socket socket = service.connectTo(target);
            SendBatch batch = new SendBatch(self, target, new ArrayList<FileItem>(items));
            batch.sync = true;
            // The queued PendingSend carries no callback.
            service.sendQueue.queue.add(new PendingSend(socket, batch, null));
        } catch (IOException e) {
            logger.error("error: ", e);
        }
    }

    /** The identity block that follows the 12-byte header of a packet. */
    public static Device readIdentity(byte[] packet) {
        // The read order here is the wire order of the identity block; identityEnd repeats the
        // same reads and must change with it.
        BitBuffer reader = new BitBuffer(packet, 0, null);
        Device device = new Device();
        device.id = reader.readInt();
        device.address = reader.readString();
        device.name = reader.readString();
        device.type = reader.readInt();
        device.model = reader.readString();
        device.state = reader.readInt();
        device.version = reader.readInt();
        device.flag = reader.readByte();
        // lastSeen is the time of decoding, not a value from the packet.
        device.lastSeen = System.currentTimeMillis();
        return device;
    }

    /**
     * A stream session (command 1107): the identity is in packet, the stream command follows.
     */
    public void receiveStream(byte[] packet, BinaryReader reader, FileTransferSession writer) throws IOException {
        // The identity comes from packet, while the stream command and everything after it come
        // from reader.
        Device sender = readIdentity(packet);
        int cmd = reader.readInt();
        // The stream form of 1106 gets its ids as one JSON array string and replies with a JSON
        // array of the ids not yet received. For example, offered [5,7,9] with 7 already recorded
        // gives "[5,9]".
        if (cmd == 1106) {
            JSONArray ids = JSON.parseArray(reader.readString());
            List<Long> offered = new ArrayList<>();
            for (int i = 0; i < ids.size(); i++) {
                offered.add(ids.getLong(i));
            }
            writer.writeString(JSON.toJSONString(newMedia(sender, offered)));
            writer.out.flush();
        } else if (cmd == FileSendWorker.CMD_FILES) {
            receiveFiles(sender, reader, writer);
        } else {
            logger.warn("Unhandled stream command {}", cmd);
        }
    }

    /**
     * Media sync of a peer below protocol version 4 (packet 1106): int count and the media ids;
     * the reply has the count of the accepted ids at @4, followed by them.
     */
    public void answerMediaSync(byte[] packet, FileTransferSession writer) throws IOException {
        Device sender = readIdentity(packet);
        // A second reader is placed just past the identity block so the id list after it can be
        // read.
        BitBuffer reader = new BitBuffer(packet, 0, null);
        reader.pos = identityEnd(packet);
        int count = reader.readInt();
        List<Long> offered = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            offered.add(reader.readLong());
        }
        List<Long> accepted = newMedia(sender, offered);
        // The accepted count goes in the packet's id field, and the body holds 8 bytes per id. For
        // example, 5 offered ids of which 2 are recorded give id 3 and a 24-byte body.
        PacketWriter reply = new PacketWriter(accepted.size() * 8);
        reply.setCommand(1106);
        reply.setId(accepted.size());
        for (Long id : accepted) {
            reply.writeLong(id);
        }
        // Only the first reply.position bytes of the built array are written.
        writer.out.write(reply.build(), 0, reply.position);
        writer.out.flush();
    }

    /**
     * Byte offset just past the identity block, found by repeating readIdentity's reads and
     * discarding the values.
     */
    private static int identityEnd(byte[] packet) {
        BitBuffer reader = new BitBuffer(packet, 0, null);
        reader.readInt();
        reader.readString();
        reader.readString();
        reader.readInt();
        reader.readString();
        reader.readInt();
        reader.readInt();
        reader.readByte();
        return reader.pos;
    }

    /**
     * One private preferences file holds, per sender, the set of media ids already received from
     * it.
     */
    private SharedPreferences syncedMedia() {
        return service.getSharedPreferences("media_sync", Context.MODE_PRIVATE);
    }

    private static String syncKey(Device sender) {
        // Address and id together form the key, so the same id at another address gets a separate
        // set.
        return sender.address + ":" + sender.id;
    }

    /** The offered media ids not yet received from sender. */
    private List<Long> newMedia(Device sender, List<Long> offered) {
        // Ids are compared as decimal strings because the store is a string set. An unknown sender
        // gives an empty set, so everything offered is accepted. Offer order and duplicates are
        // kept.
        Set<String> received = syncedMedia().getStringSet(syncKey(sender), new HashSet<String>());
        List<Long> accepted = new ArrayList<>();
        for (Long id : offered) {
            if (!received.contains(String.valueOf(id))) {
                accepted.add(id);
            }
        }
        return accepted;
    }

    /**
     * Synchronized so that two receipts finishing together cannot each read the old set and
     * overwrite the other's addition. The stored set is copied before adding, because the set
     * returned by getStringSet must not be changed in place.
     */
    private synchronized void markReceived(Device sender, long id) {
        SharedPreferences prefs = syncedMedia();
        Set<String> received = new HashSet<>(prefs.getStringSet(syncKey(sender), new HashSet<String>()));
        received.add(String.valueOf(id));
        prefs.edit().putStringSet(syncKey(sender), received).apply();
    }

    /** A file offer the user answers in the chat (Msg 1201, ScreenCallback kind 7). */
    public static class FileOffer extends MessageEvent {
        /**
         * Counted down once by onResult; receiveFiles waits on it for at most
         * acceptTimeoutSeconds.
         */
        public final CountDownLatch answered = new CountDownLatch(1);
        public volatile boolean accepted;

        public FileOffer(Device sender) {
            packet = new Packet();
            packet.sender = sender;
        }

        @Override
        public void onResult(boolean accepted) {
            // accepted is written before countDown, so the waiting thread sees the answer once
            // await returns.
            this.accepted = accepted;
            answered.countDown();
        }
    }

    /** The receiving side of FileSendWorker.transfer: files are saved under the receive folder. */
    public void receiveFiles(Device sender, BinaryReader reader, FileTransferSession writer) throws IOException {
        // A sync batch (flag 1) skips the user prompt and is taken at once.
        boolean sync = reader.readInt() == 1;
        JSONArray offer = JSON.parseArray(reader.readString());
        if (!sync) {
            FileOffer request = new FileOffer(sender);
            Message message = Message.obtain();
            message.what = 1201;
            message.arg1 = offer.size();
            message.obj = request;
            // Message 1201 shows the offer with the file count in arg1, and this thread then
            // blocks until the user answers or the timeout passes.
            service.sendMessage(message);
            try {
                request.answered.await(acceptTimeoutSeconds, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                // After an interrupt the flag is restored and the code falls through. accepted is
                // then still false unless the user had already answered, so the offer is refused.
                Thread.currentThread().interrupt();
            }
            // A timeout also leaves accepted false, so no answer counts as a refusal: the line "0"
            // is sent and nothing more is read.
            if (!request.accepted) {
                writer.out.write("0\n".getBytes(FileUtils.UTF8));
                writer.out.flush();
                return;
            }
        }
        Map<String, FileItem> rowsByKey = new HashMap<>();
        Map<String, Long> mediaIds = new HashMap<>();
        List<FileItem> rows = new ArrayList<>();
        for (int i = 0; i < offer.size(); i++) {
            JSONObject entry = offer.getJSONObject(i);
            String path = entry.getString("path");
            // The offered relative path is resolved under AppConfig.savePath and passed through
            // FileUtils.nextAvailableFile before it becomes the row's local path.
            File dest = FileUtils.nextAvailableFile(new File(AppConfig.savePath, path));
            FileItem row = FileSendWorker.newRow(dest.getPath(), path, entry.getLongValue("size"));
            row.sent = true;
            row.progress = sender.type;
            row.folder = sender.name;
            row.extra = service.getDeviceName();
            row.transferState = writer;
            // keyed by the sender's file key, which the data and the acknowledgements name
            rowsByKey.put(entry.getString("key"), row);
            rows.add(row);
            // Only sync entries carry an id; it is recorded as received once its file is complete.
            if (entry.containsKey("id")) {
                mediaIds.put(entry.getString("key"), entry.getLong("id"));
            }
        }
        // Rows are shown before "1" is sent, so they are in the chat before any data arrives.
        FileSendWorker.showRows(service, rows);
        writer.out.write("1\n".getBytes(FileUtils.UTF8));
        writer.out.flush();
        byte[] buf = new byte[64 * 1024];
        try {
            // Exactly one file per offered row is read, in whatever key order the sender uses. The
            // key picks the row, and an unknown key ends the transfer through the catch below.
            for (int i = 0; i < rows.size(); i++) {
                String key = reader.readString();
                long size = reader.readLong();
                FileItem row = rowsByKey.get(key);
                if (row == null) {
                    throw new IOException("Unknown file " + key);
                }
                File dest = new File(row.name);
                File parent = dest.getParentFile();
                if (parent != null) {
                    parent.mkdirs();
                }
                // FileOutputStream replaces any existing content at dest.
                OutputStream out = new FileOutputStream(dest);
                try {
                    long done = 0;
                    // Exactly size bytes are read, in chunks of at most 64 KiB with progress
                    // reported after each. For example, 150000 bytes arrive as 65536, 65536 and
                    // 18928.
                    while (done < size) {
                        int n = (int) Math.min(buf.length, size - done);
                        reader.readFully(buf, 0, n);
                        out.write(buf, 0, n);
                        done += n;
                        FileSendWorker.progress(service, row, done);
                    }
                } finally {
                    IoUtils.closeQuietly(out);
                }
                // pending is cleared only after the whole file is written, which makes finishRows
                // report this row as done.
                row.pending = false;
                Long mediaId = mediaIds.get(key);
                if (mediaId != null) {
                    markReceived(sender, mediaId);
                }
                // The key line acknowledges this file to the sender, and is sent only after the
                // media id is recorded.
                writer.out.write((key + "\n").getBytes(FileUtils.UTF8));
                writer.out.flush();
            }
        } catch (IOException e) {
            // Any IOException, including a connection cut by cancel, is logged and stops the loop.
            // finishRows then reports rows still pending as cancelled or with
            // file_transfer_failed.
            logger.error("error: ", e);
        }
        FileSendWorker.finishRows(service, rows, R.string.file_transfer_failed);
    }

    /** The follow-on packet (cmd -1) of 1108 and 1109: a length-prefixed JSON text. */
    private static String readFollowOn(BinaryReader reader) throws IOException {
        // The three header ints of the follow-on packet are skipped; only its length-prefixed
        // string is used.
        reader.readInt();
        reader.readInt();
        reader.readInt();
        return reader.readString();
    }

    /**
     * App updates (1108): the peer's app list comes in; the reply names the apps this device has
     * in a newer version, and the user is asked to send them (Msg 1213, ItemActionCallback mode 3).
     */
    public void answerAppUpdates(byte[] packet, BinaryReader reader, FileTransferSession writer) throws IOException {
        Device sender = readIdentity(packet);
        JSONArray theirs = JSON.parseArray(readFollowOn(reader));
        // The local app list is loaded before comparing; if MediaCaches.apps stays null, mine
        // stays empty and no update is offered.
        MediaLoader.loadApps(service, false);
        Map<String, ApkItem> mine = new HashMap<>();
        if (MediaCaches.apps != null) {
            for (ApkItem app : MediaCaches.apps) {
                mine.put(app.packageName, app);
            }
        }
        JSONArray updates = new JSONArray();
        List<FileItem> files = new ArrayList<>();
        for (int i = 0; i < theirs.size(); i++) {
            JSONObject entry = theirs.getJSONObject(i);
            ApkItem app = mine.get(entry.getString("packageName"));
            // Only a strictly higher local versionCode counts: local 30 against their 25 is
            // listed. Equal versions are not listed, nor are apps the peer has that this device
            // lacks.
            if (app != null && app.versionCode > entry.getIntValue("versionCode")) {
                JSONObject update = new JSONObject();
                update.put("packageName", app.packageName);
                update.put("versionCode", app.versionCode);
                update.put("versionName", app.value);
                updates.add(update);
                files.add(app);
            }
        }
        // The reply is sent even when nothing is newer, as the JSON text "[]".
        byte[] body = updates.toJSONString().getBytes(FileUtils.UTF8);
        PacketWriter reply = new PacketWriter(body.length + 4);
        reply.setCommand(1108);
        reply.writeBytes(body);
        writer.out.write(reply.build(), 0, reply.position);
        writer.out.flush();
        // The user is asked only after the reply is flushed and only when something newer exists.
        // The message carries the sender and the ApkItems to send.
        if (!files.isEmpty()) {
            Message message = Message.obtain();
            message.what = 1213;
            message.obj = new Object[]{sender, files};
            service.sendMessage(message);
        }
    }

    /**
     * New-items notice (1109): the JSON list of the peer's new items is shown in the chat as one
     * received message.
     */
    public void receiveNotice(byte[] packet, BinaryReader reader) throws IOException {
        Device sender = readIdentity(packet);
        JSONArray items = JSON.parseArray(readFollowOn(reader));
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < items.size(); i++) {
            Object entry = items.get(i);
            // Entries may be objects, which give their path, or plain values, which give their
            // string form. For example, ["a.jpg", {"path":"b/c.txt"}] becomes the two lines
            // "a.jpg" and "b/c.txt".
            String name = entry instanceof JSONObject ? ((JSONObject) entry).getString("path") : String.valueOf(entry);
            if (text.length() > 0) {
                text.append('\n');
            }
            text.append(name);
        }
        Item item = new Item();
        // Each notice gets a fresh key, so repeated notices become separate chat items.
        item.key = app.io.LogUtil.newId();
        item.sent = true;
        item.progress = sender.type;
        item.path = text.toString();
        item.folder = sender.name;
        item.extra = service.getDeviceName();
        service.addItem(item);
    }
}
