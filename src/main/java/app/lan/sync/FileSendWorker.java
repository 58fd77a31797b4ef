package app.lan.sync;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.valdavex.lanshare.service.LANService;

import java.io.IOException;
import java.net.Socket;
import java.util.List;

import app.device.Device;
import app.lan.net.BinaryReader;
import app.lan.net.FileTransferSession;
import app.lan.net.SendBatch;
import app.model.MusicItem;

/**
 * Sends files over the stream protocol (protocol version 4 and later).
 */
public class FileSendWorker {
    public static final Logger LOG = LoggerFactory.getLogger(FileSendWorker.class);
    public final LANService service;

    public FileSendWorker(LANService service) {
        this.service = service;
    }

    /**
     * Writes the identity block of the local identity facing target, in the order of
     * DeviceRegistry.createPacket.
     */
    public void writeHeader(Device target, FileTransferSession session) throws IOException {
        Device self = service.deviceManager.localDeviceFor(target);
        session.writeInt(self.id);
        session.writeString(self.address);
        session.writeString(self.name);
        session.writeInt(self.type);
        session.writeString(self.model);
        session.writeInt(self.state);
        session.writeInt(self.version);
        session.out.writeByte(self.flag);
    }

    // The file transfer itself is not part of this version yet
    public void sendMedia(Device self, Device target, Socket socket, BinaryReader reader,
                          FileTransferSession session, List<MusicItem> items) throws IOException {
        throw new IOException("Media transfer is not supported yet");
    }

    // The file transfer itself is not part of this version yet
    public void send(SendBatch payload, Socket socket, Runnable callback) throws IOException {
        throw new IOException("File transfer is not supported yet");
    }
}
