package app.lan.net;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.valdavex.lanshare.service.LANService;

import java.io.IOException;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

import app.device.Device;
import app.lan.sync.FileSendWorker;
import app.model.FileItem;
import app.model.MusicItem;
import entity.PendingSend;

/**
 * Sends files to peers. Sends waiting for a free connection collect in pendingSends (guarded by
 * the "sendBuffer" lock) and are flushed by TaskRunnable 10.
 */
public class FileSender {
    public static final Logger logger = LoggerFactory.getLogger(FileSender.class);
    public final LANService service;
    public final DeviceRegistry deviceManager;
    public final FileSendWorker worker;
    public final List<PendingSend> pendingSends = new ArrayList<>();

    public FileSender(LANService service, DeviceRegistry deviceManager, FileSendWorker worker) {
        this.service = service;
        this.deviceManager = deviceManager;
        this.worker = worker;
    }

    public void send(Socket socket, List<FileItem> items, Runnable callback) throws IOException {
        worker.send(new SendBatch(items), socket, callback);
    }

    /**
     * Sends the media items a peer of protocol version below 4 accepted.
     */
    public void sendMedia(Device self, Device target, List<MusicItem> items) {
        service.sendFiles(self, target, items);
    }
}
