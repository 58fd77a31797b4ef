/*
 * Builds one chat row per file to send, offers the rows to the peer and streams each file's bytes.
 * It also provides the row helpers that FileSender uses on the receiving side. transfer expands a
 * batch into parallel lists of sources and rows, then writes the 1107 header, the 1111 offer and,
 * once the offer is accepted, each file; PayloadTask then reads the acknowledgements into the same
 * row objects. newRow, showRows, progress and finishRows take a row from pending creation, through
 * the chat and percent updates, to done, cancelled or failed.
 */
package app.lan.sync;

import android.os.Message;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.valdavex.lanshare.R;
import com.valdavex.lanshare.service.LANService;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

import app.config.AppConfig;
import app.datacenter.PayloadTask;
import app.db.MessageDbHelper;
import app.device.Device;
import app.io.FileUtils;
import app.io.IoUtils;
import app.io.LogUtil;
import app.io.PacketWriter;
import app.lan.net.BinaryReader;
import app.lan.net.FileTransferSession;
import app.lan.net.SendBatch;
import app.model.FileItem;
import app.model.FolderItem;
import app.model.MediaItem;
import app.model.UriItem;

/**
 * Sends files over the stream protocol (protocol version 4 and later).
 *
 * A stream session starts, after the magic, with a packet of command 1107 whose body is the
 * sender's identity block (writeHeader), followed by the stream command: 1106 (media-sync ids) or
 * 1111 (files). The files of 1111 go as:
 * int sync (1 = media sync, taken without asking), String offer (JSON array of
 * {key, path (the relative path under the receive folder), size, id (media id, sync only)});
 * the receiver answers the line "1" (accepted) or "0"; then, file by file in offer order,
 * String key, long size and the bytes. The receiver writes each received file's key as a line
 * (read by PayloadTask type 6) and closes the connection at the end. Cancelling a transfer
 * (TaskRunnable type 3) closes the session, which ends it on both sides.
 */
public class FileSendWorker {
    public static final Logger LOG = LoggerFactory.getLogger(FileSendWorker.class);
    public static final int CMD_STREAM = 1107;
    public static final int CMD_FILES = 1111;
    public final LANService service;

    public FileSendWorker(LANService service) {
        this.service = service;
    }

    /**
     * Writes the 1107 packet carrying the identity block of the local identity facing target, in
     * the order of DeviceRegistry.createPacket.
     */
    public void writeHeader(Device target, FileTransferSession session) throws IOException {
        // createPacket fills the identity block for self, and only the command is changed to 1107
        // before writing; nothing is flushed here.
        Device self = service.deviceManager.localDeviceFor(target);
        PacketWriter writer = service.deviceManager.createPacket(self, 1024);
        writer.setCommand(CMD_STREAM);
        session.out.write(writer.build(), 0, writer.position);
    }

    /**
     * Sends the media items a peer accepted for media sync.
     */
    public void sendMedia(Device self, Device target, Socket socket, BinaryReader reader,
                          FileTransferSession session, List<MediaItem> items) throws IOException {
        // With sync set, transfer adds each MediaItem's media id to its offer entry, and the
        // receiver takes the batch without asking.
        SendBatch batch = new SendBatch(self, target, new ArrayList<FileItem>(items));
        batch.sync = true;
        try {
            transfer(batch, reader, session);
        } finally {
            // This variant owns the connection and closes session, reader and socket whatever the
            // outcome.
            IoUtils.closeQuietly(session, reader, socket);
        }
    }

    /**
     * Sends a batch over an open connection (the magic is written); callback runs once it is done.
     */
    public void send(SendBatch batch, Socket socket, Runnable callback) throws IOException {
        // Only the session is closed here. The callback runs only if transfer returns without an
        // exception escaping.
        BinaryReader reader = new BinaryReader(socket.getInputStream());
        FileTransferSession session = new FileTransferSession(socket.getOutputStream());
        try {
            transfer(batch, reader, session);
        } finally {
            IoUtils.closeQuietly(session);
        }
        if (callback != null) {
            callback.run();
        }
    }

    public void transfer(SendBatch batch, BinaryReader reader, FileTransferSession session) throws IOException {
        Device target = batch.target;
        Device self = batch.self != null ? batch.self : service.deviceManager.localDeviceFor(target);
        // sources and rows are parallel lists: sources.get(i) is where row i's bytes come from, so
        // every addRows and addFolder path adds to both together.
        List<FileItem> sources = new ArrayList<>();
        List<FileItem> rows = new ArrayList<>();
        for (FileItem item : batch.items) {
            addRows(item, sources, rows);
        }
        JSONArray offer = new JSONArray();
        for (int i = 0; i < rows.size(); i++) {
            FileItem row = rows.get(i);
            row.folder = self.name;
            row.extra = target.name;
            row.sent = false;
            // Tying each row to this session lets a cancel by transfer id reach it, and lets
            // finishRows tell cancellation from failure.
            row.transferState = session;
            JSONObject entry = new JSONObject();
            entry.put("key", row.key);
            entry.put("path", row.path);
            entry.put("size", row.size);
            FileItem source = sources.get(i);
            // A media id is offered only in sync batches and only for rows whose source is a
            // MediaItem.
            if (batch.sync && source instanceof MediaItem) {
                entry.put("id", ((MediaItem) source).mediaId);
            }
            offer.add(entry);
        }
        // An empty batch, such as one holding only empty folders, returns before anything is shown
        // or written.
        if (rows.isEmpty()) {
            return;
        }
        showRows(service, rows);
        // sent holds the same row objects, so what PayloadTask records on them is visible to
        // finishRows below.
        SendBatch sent = new SendBatch(self, target, rows);
        try {
            writeHeader(target, session);
            session.sendCommand(CMD_FILES);
            session.writeInt(batch.sync ? 1 : 0);
            session.writeString(offer.toJSONString());
            session.out.flush();
            // Any reply other than the line "1", including the end of the stream, marks all rows
            // refused and returns before any file data is sent.
            if (!"1".equals(reader.readLine())) {
                finishRows(service, rows, R.string.file_transfer_refused);
                return;
            }
            byte[] buf = new byte[64 * 1024];
            for (int i = 0; i < rows.size(); i++) {
                FileItem row = rows.get(i);
                session.writeString(row.key);
                session.out.writeLong(row.size);
                InputStream in = openSource(sources.get(i), row);
                try {
                    long done = 0;
                    // Exactly row.size bytes are sent, using the size measured when the row was
                    // built. A source that has shrunk throws, and bytes beyond that size are not
                    // sent.
                    while (done < row.size) {
                        int n = in.read(buf, 0, (int) Math.min(buf.length, row.size - done));
                        if (n < 0) {
                            throw new IOException("File shorter than offered: " + row.name);
                        }
                        session.out.write(buf, 0, n);
                        done += n;
                        progress(service, row, done);
                    }
                } finally {
                    IoUtils.closeQuietly(in);
                }
            }
            session.out.flush();
            // The receiver acknowledges each file by its key and closes the connection at the end
            new PayloadTask(reader, sent).run();
        } catch (IOException e) {
            LOG.error("error: ", e);
        }
        finishRows(service, rows, R.string.file_transfer_failed);
    }

    private InputStream openSource(FileItem source, FileItem row) throws IOException {
        // A UriItem is read through the content resolver. Everything else, including files found
        // under a folder, is read from the row's local path rather than from the source item.
        if (source instanceof UriItem) {
            return service.getContentResolver().openInputStream(((UriItem) source).uri);
        }
        return new FileInputStream(row.name);
    }

    /**
     * One chat row per file: a folder gives one for each file under it, with its path relative to
     * the folder's parent.
     */
    private static void addRows(FileItem item, List<FileItem> sources, List<FileItem> rows) {
        if (item instanceof UriItem) {
            // A UriItem uses its path as both local and shown name, and keeps its given size
            // instead of a measured one.
            FileItem row = newRow(item.path, item.path, item.size);
            row.name = item.path;
            sources.add(item);
            rows.add(row);
            return;
        }
        File file = new File(item.name);
        // A FolderItem, or any item whose name is a directory, expands into the files under it.
        if (item instanceof FolderItem || file.isDirectory()) {
            addFolder(file, file.getName(), item, sources, rows);
            return;
        }
        // An empty path falls back to the file name, and the size is measured from the file now
        // rather than taken from the item.
        String name = LogUtil.isEmpty(item.path) ? file.getName() : item.path;
        FileItem row = newRow(file.getPath(), name, file.length());
        sources.add(item);
        rows.add(row);
    }

    private static void addFolder(File dir, String relative, FileItem source, List<FileItem> sources, List<FileItem> rows) {
        File[] files = dir.listFiles();
        // listFiles gives null when the path is not a readable directory, and then nothing is
        // added; empty subfolders also yield no rows.
        if (files == null) {
            return;
        }
        for (File file : files) {
            // Relative paths start with the top folder's name: sending Pics holding a/b.jpg gives
            // "Pics/a/b.jpg".
            String path = relative + "/" + file.getName();
            if (file.isDirectory()) {
                addFolder(file, path, source, sources, rows);
            } else {
                rows.add(newRow(file.getPath(), path, file.length()));
                // Every file under a folder shares the folder's item as its source.
                sources.add(source);
            }
        }
    }

    /**
     * A chat row for one file: a MediaItem for an image or video (video marks a video, as the
     * chat row's opening expects), else a FileItem. name is the local file, path the relative path
     * shown; mimeType holds the transfer id for TaskRunnable type 3.
     */
    public static FileItem newRow(String localPath, String relativePath, long size) {
        // The type comes from the extension of the relative path alone.
        String mime = FileUtils.findMimeByExtension(relativePath);
        FileItem row;
        if (mime.startsWith("image/") || mime.startsWith("video/")) {
            MediaItem media = new MediaItem();
            media.video = mime.startsWith("video/");
            row = media;
        } else {
            row = new FileItem();
        }
        row.key = LogUtil.newId();
        row.name = localPath;
        row.path = relativePath;
        row.size = size;
        // A new row starts pending at 0 percent with mask 2; finishRows later sets mask 4 or 8.
        // The key doubles as the transfer id in mimeType, which isCancelled is checked against.
        row.mask = 2;
        row.order = 0;
        row.pending = true;
        row.mimeType = row.key;
        return row;
    }

    /** Shows new rows in the chat (Msg 1202) and stores them. */
    public static void showRows(LANService service, List<FileItem> rows) {
        // Rows are stored only when history is on. The chat always gets a copy of the list, so
        // later changes to the caller's list do not reach it.
        if (AppConfig.saveHistory) {
            MessageDbHelper db = new MessageDbHelper(service);
            for (FileItem row : rows) {
                db.saveMessage(row);
            }
        }
        Message message = Message.obtain();
        message.what = 1202;
        message.obj = new ArrayList<>(rows);
        service.sendMessage(message);
    }

    /** Progress of a row in percent (Msg 1203), sent when the percentage changes. */
    public static void progress(LANService service, FileItem row, long done) {
        // order holds the last percentage posted: 65536 of 150000 bytes gives 43, and later chunks
        // post only when that number changes. A zero-byte file counts as 100.
        int percent = row.size == 0 ? 100 : (int) (done * 100 / row.size);
        if (percent != row.order) {
            row.order = percent;
            Message message = Message.obtain();
            message.what = 1203;
            message.obj = row;
            service.sendMessage(message);
        }
    }

    /**
     * The final status of each row (Msg 1204): done once acknowledged (pending cleared), else
     * cancelled when its transfer was cancelled, else failStatus.
     */
    public static void finishRows(LANService service, List<FileItem> rows, int failStatus) {
        MessageDbHelper db = AppConfig.saveHistory ? new MessageDbHelper(service) : null;
        for (FileItem row : rows) {
            FileTransferSession session = row.transferState;
            // transferState is cleared so that finished rows no longer hold the session.
            row.transferState = null;
            // A row whose pending flag was cleared counts as done whatever failStatus says; on the
            // receiving side that happens after each file is fully written.
            if (!row.pending) {
                row.mask = 4;
                row.order = 100;
                row.thumbPath = service.getString(R.string.file_transfer_done);
            } else {
                row.mask = 8;
                // A row of a cancelled transfer shows the cancel text instead of failStatus.
                boolean cancelled = session != null && session.isCancelled(row.mimeType);
                row.thumbPath = service.getString(cancelled ? R.string.cancel_file_transfer_success : failStatus);
            }
            if (db != null) {
                db.updateMessage(row);
            }
            Message message = Message.obtain();
            message.what = 1204;
            message.obj = row;
            service.sendMessage(message);
        }
    }
}
