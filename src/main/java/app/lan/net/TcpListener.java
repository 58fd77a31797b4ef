package app.lan.net;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.valdavex.lanshare.service.LANService;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;

import app.io.IoUtils;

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
        serverSocket.setReuseAddress(true);
        serverSocket.bind(new InetSocketAddress(port));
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
            if (length < 0 || length > 4 * 1024 * 1024) {
                throw new IOException("Invalid packet length: " + length);
            }
            byte[] packet = new byte[length + 12];
            reader.readFully(packet, 12, length);
            switch (cmd) {
                case 1105:
                    service.relay.receiveText(packet, length + 12);
                    break;
                case 1112:
                    // ping
                    break;
                default:
                    LOG.warn("Unhandled command {} ({})", cmd, arg);
                    break;
            }
        } finally {
            IoUtils.closeQuietly(reader, writer, socket);
        }
    }

    public void close() {
        running = false;
        IoUtils.closeQuietly(serverSocket);
    }
}
