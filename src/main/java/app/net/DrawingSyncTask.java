/*
 * Mode 1 and serve end the same way. They fill the session's socket, reader and writer, set
 * running, post a SyncRunnable to the session handler, start a mode 2 ping task through
 * TaskRunner, and then run the receive loop on the calling thread. The ping task keeps the socket
 * it started with, so it stops by itself once the session moves to another connection.
 */
package app.net;

import com.valdavex.lanshare.App;
import com.valdavex.lanshare.R;
import com.valdavex.lanshare.activity.DrawingActivity;
import com.valdavex.lanshare.service.LANService;
import com.valdavex.lanshare.service.LanSocketSession;

import java.io.IOException;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

import app.base.BackgroundTask;
import app.base.BaseActivity;
import app.datacenter.SyncRunnable;
import app.datacenter.TaskRunnable;
import app.device.Device;
import app.io.TaskRunner;
import app.lan.net.BinaryReader;
import app.lan.net.FileTransferSession;
import util.ByteHelper;

/**
 * Drawing sync session steps. Mode 0 (posted by LanSocketSession.stop) tells the listener that
 * device sync ended, so the screen falls back to web sync. Mode 1 (DeviceSelectListener) connects
 * the session to the device, asks it to accept (command 1110 with this device's name; the answer
 * is an int, 1 accepted), and then runs its receive loop on this thread. Mode 2 pings (1112) the
 * peer while the session runs on the same socket; a failed ping ends the session.
 */
public final class DrawingSyncTask implements Runnable {
    public static final int PING_SECONDS = 5;
    /** Time the other side has to accept a request. */
    public static final int CONFIRM_SECONDS = 30;

    public final LanSocketSession session;
    public final Device device;
    public final int mode;

    public DrawingSyncTask(LanSocketSession session, Device device, int mode) {
        this.session = session;
        this.device = device;
        this.mode = mode;
    }

    @Override
    public void run() {
        if (mode == 0) {
            LanSocketSession.SessionListener listener = session.listener;
            if (listener != null) {
                listener.onSessionEnded(device);
            }
            return;
        }
        if (mode == 2) {
            Socket socket = session.socket;
            // Even if running stays true, a new connection on the session ends this loop.
            while (session.running && session.socket == socket) {
                try {
                    TimeUnit.SECONDS.sleep(PING_SECONDS);
                    // Checked again because the session may end or change during the sleep.
                    if (session.running && session.socket == socket) {
                        session.sendPing();
                    }
                } catch (InterruptedException e) {
                    return;
                } catch (IOException | RuntimeException e) {
                    // Only a failure on the current connection ends the session; an old socket's
                    // error is dropped.
                    if (session.socket == socket) {
                        session.disconnectWithError();
                    }
                    return;
                }
            }
            return;
        }
        try {
            Socket socket = LANService.instance.connectTo(device);
            session.socket = socket;
            session.reader = new BinaryReader(socket.getInputStream());
            session.writer = new FileTransferSession(socket.getOutputStream());
            byte[] name = LANService.instance.getDeviceName().getBytes(StandardCharsets.UTF_8);
            // Written as three header ints (command 1110, 0, body length) and a body of the name
            // length and the UTF-8 name. A 6-byte name gives 1110, 0, 10, 6 and the six bytes,
            // matching serve's reads at offsets 12 and 16.
            session.writer.writeInt(1110);
            session.writer.writeInt(0);
            session.writer.writeInt(name.length + 4);
            session.writer.writeInt(name.length);
            session.writer.out.write(name);
            session.writer.out.flush();
            // Any other answer, such as the 0 that serve sends on refusal, becomes an IOException
            // with the refusal text.
            if (session.reader.readInt() != 1) {
                throw new IOException(App.getResString(R.string.drawing_sync_refused));
            }
            session.running = true;
        } catch (IOException e) {
            // The half-opened connection is released first, then the error is reported on the
            // session handler.
            session.releaseResources();
            session.handler.post(new BackgroundTask(session, device, e));
            return;
        }
        session.handler.post(new SyncRunnable(session, device.name, 0));
        TaskRunner.execute(new DrawingSyncTask(session, device, 2), false);
        new TaskRunnable(session).run();
    }

    /**
     * The other side of mode 1 (TcpListener, command 1110): the user of the open drawing screen is
     * asked; once accepted, the connection becomes that screen's session until either side leaves.
     * packet holds the 12-byte header and the asker's name.
     */
    public static void serve(Socket socket, BinaryReader reader, FileTransferSession writer, byte[] packet) throws IOException {
        int length = ByteHelper.readInt(packet, 12);
        String name = new String(packet, 16, length, StandardCharsets.UTF_8);
        // The instance is read again after the wait of up to CONFIRM_SECONDS, since the screen may
        // close while the user is being asked.
        boolean accepted = DrawingActivity.instance != null && BaseActivity.awaitConfirm(name, CONFIRM_SECONDS);
        DrawingActivity activity = DrawingActivity.instance;
        accepted = accepted && activity != null;
        // The answer is written even on refusal, so the asker's readInt gets 0 instead of waiting.
        writer.writeInt(accepted ? 1 : 0);
        writer.out.flush();
        if (!accepted) {
            return;
        }
        LanSocketSession session = activity.syncSession;
        // A session the screen already had is stopped before its fields are taken over by this
        // connection.
        session.stop();
        Device peer = new Device();
        peer.name = name;
        peer.address = socket.getInetAddress().getHostAddress();
        session.device = peer;
        session.socket = socket;
        session.reader = reader;
        session.writer = writer;
        session.running = true;
        session.handler.post(new SyncRunnable(session, name, 0));
        TaskRunner.execute(new DrawingSyncTask(session, peer, 2), false);
        new TaskRunnable(session).run();
    }
}
