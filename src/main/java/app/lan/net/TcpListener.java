/*
 * Owns the listening socket of the LAN protocol and handles one request per accepted connection.
 * handleSession reads the 12-byte header, limits the body size, reads the body into a packet
 * buffer and routes it by command. The targets are FileSender, the packet handler, the drawing
 * sync and the device-add reply. Every path ends with reader, writer and socket closed. close
 * stops accepting by clearing running and closing the server socket.
 */
package app.lan.net;

import android.os.Build;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.valdavex.lanshare.activity.DeviceQrCodeActivity;
import com.valdavex.lanshare.service.LANService;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;

import app.config.AppConfig;
import app.device.Device;
import app.io.IoUtils;
import app.io.PacketWriter;
import app.lan.sync.FileSendWorker;

/**
 * The TCP port of the LAN protocol (also serving HTTP). TaskRunnable 11 accepts connections while
 * running is set; each one whose first four bytes are the magic comes to handleSession.
 */
public class TcpListener {
    public static final Logger LOG = LoggerFactory.getLogger(TcpListener.class);
    public final LANService service;
    public final ServerSocket serverSocket;
    public volatile boolean running = true;

    public TcpListener(LANService service, int port) throws IOException {
        this.service = service;
        this.serverSocket = new ServerSocket();
        // Address reuse must be set before bind to take effect; it lets the port be bound again
        // soon after an earlier socket on it closed.
        serverSocket.setReuseAddress(true);
        try {
            serverSocket.bind(new InetSocketAddress(port));
        } catch (IOException e) {
            // If bind fails, the unbound socket is closed before rethrowing, so a failed
            // constructor leaves no socket open.
            serverSocket.close();
            throw e;
        }
    }

    /**
     * Handles one LAN session after the magic: a packet of the 12-byte header (cmd, arg, body
     * length) and its body.
     */
    public void handleSession(Socket socket, BinaryReader reader, FileTransferSession writer) throws IOException {
        try {
            int cmd = reader.readInt();
            int arg = reader.readInt();
            int length = reader.readInt();
            // Negative lengths and bodies over 4 MiB end the session before any buffer is
            // allocated.
            if (length < 0 || length > 4 * 1024 * 1024) {
                throw new IOException("Invalid packet length: " + length);
            }
            // The body is read into offset 12, and the first 12 bytes stay zero, so offsets in
            // packet count from the start of the header. For length 100 the array holds 112 bytes.
            byte[] packet = new byte[length + 12];
            reader.readFully(packet, 12, length);
            switch (cmd) {
                case 1104:
                    addedBy(socket, packet, writer);
                    break;
                case 1105:
                    // receiveText gets the full length, header included.
                    service.packetHandler.receiveText(packet, length + 12);
                    break;
                case 1106:
                    service.fileSender.answerMediaSync(packet, writer);
                    break;
                case FileSendWorker.CMD_STREAM:
                    service.fileSender.receiveStream(packet, reader, writer);
                    break;
                case 1108:
                    service.fileSender.answerAppUpdates(packet, reader, writer);
                    break;
                case 1109:
                    service.fileSender.receiveNotice(packet, reader);
                    break;
                case 1110:
                    // a drawing sync request: the session runs on this connection until it ends
                    app.net.DrawingSyncTask.serve(socket, reader, writer, packet);
                    break;
                case 1112:
                    // ping
                    break;
                default:
                    LOG.warn("Unhandled command {} ({})", cmd, arg);
                    break;
            }
        } finally {
            // Because of this close, every handler, including the long drawing session, has the
            // connection only until it returns.
            IoUtils.closeQuietly(reader, writer, socket);
        }
    }

    /**
     * A device added this one by its address (1104): the asker's identity block and an IPv6 byte.
     * The asker is listed, the device QR code screen may close, and the reply carries this
     * device's identity as PayloadTask reads it: int type, String ip, String name, int port,
     * String model, int version, bool offline.
     */
    private void addedBy(Socket socket, byte[] packet, FileTransferSession writer) throws IOException {
        Device peer = FileSender.readIdentity(packet);
        // The id read from the identity block is stored as the peer's port.
        peer.port = peer.id;
        service.deviceManager.addDevice(peer);
        DeviceQrCodeActivity.shouldClose = true;

        String ip = socket.getLocalAddress().getHostAddress();
        // A zone suffix on an IPv6 local address is cut off: "fe80::1%wlan0" becomes "fe80::1".
        int scope = ip.indexOf('%');
        PacketWriter reply = new PacketWriter(512);
        reply.setCommand(1104);
        reply.writeInt(DeviceRegistry.TYPE_PHONE);
        reply.writeString(scope >= 0 ? ip.substring(0, scope) : ip);
        reply.writeString(service.getDeviceName());
        reply.writeInt(AppConfig.tcpPort);
        reply.writeString(Build.MODEL);
        reply.writeInt(DeviceRegistry.PROTOCOL_VERSION);
        reply.writeByte((byte) 0);
        IoUtils.sendPacket(writer.out, reply);
    }

    public void close() {
        // running is cleared first; closing the server socket then makes a blocked accept throw.
        running = false;
        IoUtils.closeQuietly(serverSocket);
    }
}
