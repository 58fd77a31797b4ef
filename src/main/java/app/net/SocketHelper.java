package app.net;

import com.valdavex.lanshare.service.LANService;
import com.valdavex.lanshare.service.LanSocketSession;

import java.io.IOException;
import java.net.Socket;

import app.base.BackgroundTask;
import app.datacenter.SyncRunnable;
import app.datacenter.TaskRunnable;
import app.device.Device;
import app.lan.net.BinaryReader;
import app.lan.net.FileTransferSession;

/**
 * Drawing sync session steps. Mode 0 (posted by LanSocketSession.stop) tells the listener that
 * device sync ended, so the screen falls back to web sync. Mode 1 (DeviceSelectListener) connects
 * the session to the device and then runs its receive loop on this thread.
 */
public final class SocketHelper implements Runnable {
    public final LanSocketSession session;
    public final Device device;
    public final int mode;

    public SocketHelper(LanSocketSession session, Device device, int mode) {
        this.session = session;
        this.device = device;
        this.mode = mode;
    }

    @Override
    public void run() {
        if (mode == 0) {
            LanSocketSession.SessionListener listener = session.listener;
            if (listener != null) {
                listener.onWebSyncStarted(device);
            }
            return;
        }
        try {
            Socket socket = LANService.instance.connectTo(device);
            session.socket = socket;
            session.reader = new BinaryReader(socket.getInputStream());
            session.writer = new FileTransferSession(socket.getOutputStream());
            session.running = true;
        } catch (IOException e) {
            session.releaseResources();
            session.handler.post(new BackgroundTask(session, device, e));
            return;
        }
        session.handler.post(new SyncRunnable(session, device.name, 0));
        new TaskRunnable(session).run();
    }
}
