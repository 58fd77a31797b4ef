/*
 * Runs in the foreground and owns the LAN networking: a UDP packet handler, a TCP listener on
 * AppConfig.tcpPort, a send queue worker and the online/offline announcements. onCreate builds the
 * shared DeviceRegistry and the objects that use it, then start brings the receivers up in order,
 * waits for the UDP socket and announces this device. stop announces offline and shuts them down,
 * and restart runs both to apply new ports. Outgoing texts and files go through TaskRunner, and
 * sendMessage passes events to the main screen on the main thread.
 */
package com.valdavex.lanshare.service;

import android.app.Activity;
import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.Message;

import androidx.core.app.NotificationCompat;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.valdavex.lanshare.R;
import com.valdavex.lanshare.activity.DataCenterActivity;

import java.io.IOException;
import java.io.OutputStream;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import app.base.BaseActivity;
import app.config.AppConfig;
import app.datacenter.TaskRunnable;
import app.device.Device;
import app.io.AppUtils;
import app.io.MiscUtils;
import app.io.IoUtils;
import app.io.PacketWriter;
import app.io.SendQueueWorker;
import app.io.TaskRunner;
import app.lan.net.DeviceRegistry;
import app.lan.net.FileSender;
import app.lan.net.LanPacketHandler;
import app.lan.net.LanServer;
import app.lan.net.LanServerTask;
import app.lan.net.MessageSendTask;
import app.lan.net.NotifyAllTask;
import app.lan.net.SendBatch;
import app.lan.net.TcpListener;
import app.lan.sync.FileSendWorker;
import app.lan.sync.MediaObserver;
import app.model.Item;
import entity.PendingSend;
import http.server.WebServer;

/**
 * The LAN service: UDP discovery and messages, the TCP port shared by the LAN protocol and the
 * web server, and the send queue.
 */
public class LANService extends Service {
    public static final Logger LOG = LoggerFactory.getLogger(LANService.class);
    // "fgsq", the first four bytes of every LAN connection
    public static final int MAGIC = 1718055793;
    /**
     * Milliseconds allowed for a TCP connect in connect before it fails.
     */
    public static final int CONNECT_TIMEOUT = 5000;
    // Not 1: that id is the chat's new-message notification (ChatFragment.addMessage)
    public static final int NOTIFICATION_ID = 2;
    public static final String CHANNEL_ID = "lanshare_channel_id";
    // Peer announcements: this device is online / offline
    public static final int CMD_ONLINE = 1001;
    public static final int CMD_OFFLINE = 1003;

    /**
     * Where the online/offline announcements go: null sends each one to the subnet broadcast
     * address of every local identity; a host (e.g. 127.0.0.1 in tests) receives them all instead.
     * The port is always AppConfig.udpPort, the UDP port of every device. Its first value comes from
     * the system property lanshare.announceHost (unset on a device), so a test run can keep the
     * announcements on the loopback.
     */
    public static volatile String announceHost = System.getProperty("lanshare.announceHost");
    // One thread keeps the announcements in order (offline before online on a restart)
    private static final ExecutorService announcer = Executors.newSingleThreadExecutor();

    /**
     * Set in onCreate and cleared in onDestroy, so it is null whenever the service is not running.
     */
    public static LANService instance;

    /**
     * Shared by the server, the file sender, the packet handler and the announcements; it holds
     * the local identities.
     */
    public DeviceRegistry deviceManager;
    public LanServer server;
    // Receives the UDP packets and sends texts on to browser clients
    public LanPacketHandler packetHandler;
    public TcpListener tcpListener;
    public FileSender fileSender;
    public SendQueueWorker sendQueue;
    public WebServer webServer;
    // Started once a media sync task exists
    public MediaObserver mediaObserver;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        deviceManager = new DeviceRegistry();
        server = new LanServer(deviceManager);
        fileSender = new FileSender(this, deviceManager, new FileSendWorker(this));
        webServer = new WebServer(this);
        mediaObserver = new MediaObserver(this);
        // The observer is built either way so onDestroy can stop it; it is only started when media
        // sync is on.
        if (AppConfig.mediaSyncEnabled) {
            mediaObserver.start();
        }
        // Called before start, whose waits for the TCP bind and the UDP socket can take about two
        // seconds together.
        startForeground(NOTIFICATION_ID, buildNotification());
        start();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Asks the system to recreate the service after it is killed; the intent is not read.
        return START_STICKY;
    }

    // The ongoing notification of the foreground service, on the app's channel
    private Notification buildNotification() {
        return new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(getDeviceName())
                .setOngoing(true)
                .build();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // No binding: other code reaches the service through the static instance instead.
        return null;
    }

    @Override
    public void onDestroy() {
        // stop runs first so the offline announcement is queued while deviceManager and the
        // sockets are still in place.
        stop();
        mediaObserver.stop();
        stopForeground(true);
        instance = null;
        super.onDestroy();
    }

    // Starts the UDP receiver, the TCP listener and the send queue on the configured ports
    private void start() {
        // The local identities first, so the announcement and the QR code see them
        new LanServerTask(server, 1).run();
        packetHandler = new LanPacketHandler(this, deviceManager);
        // The handler thread binds its UDP socket itself; awaitReceiverSocket later waits for
        // that.
        TaskRunner.execute(new TaskRunnable(packetHandler), false);
        // On a restart the old listening socket may still be closing: a bind is tried for a second
        for (int attempt = 0; ; attempt++) {
            try {
                // Attempts 0 to 20 give 21 tries with 50 ms between them, about one second; after
                // the last failure tcpListener is null, so stop skips it.
                tcpListener = new TcpListener(this, AppConfig.tcpPort);
                TaskRunner.execute(new TaskRunnable(tcpListener), false);
                break;
            } catch (IOException e) {
                if (attempt == 20) {
                    LOG.error("error: ", e);
                    tcpListener = null;
                    break;
                }
                try {
                    Thread.sleep(50);
                } catch (InterruptedException ie) {
                    break;
                }
            }
        }
        sendQueue = new SendQueueWorker(fileSender.worker);
        TaskRunner.execute(new TaskRunnable(sendQueue), false);
        // A peer answers a new device once: the answer must find the receiver's socket bound
        awaitReceiverSocket();
        // host is null, so each local identity goes to its subnet broadcast address unless
        // announceHost is set.
        announce(CMD_ONLINE, null);
    }

    // The receiver creates and binds its socket as its thread starts: waits for it (a second at most)
    private void awaitReceiverSocket() {
        // Up to 100 polls of 10 ms; it returns as soon as the socket exists and is bound, and
        // gives up without an error after a second.
        for (int i = 0; i < 100 && (packetHandler.socket == null || !packetHandler.socket.isBound()); i++) {
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                break;
            }
        }
    }

    private void stop() {
        // The identity list is copied now, so the offline packets name the identities in use
        // before a restart refreshes them.
        announce(CMD_OFFLINE, null);
        if (packetHandler != null) {
            // Clearing running lets the handler loop end; closing the socket below unblocks a
            // pending receive.
            packetHandler.running = false;
            // A stop right after a start waits for the socket, so that the port does not stay bound
            awaitReceiverSocket();
            IoUtils.closeQuietly(packetHandler.socket);
        }
        if (tcpListener != null) {
            tcpListener.close();
        }
        if (sendQueue != null) {
            sendQueue.running = false;
            // Queued sends not yet taken by the worker are dropped, not delivered.
            sendQueue.queue.clear();
        }
    }

    // Applies changed ports: the receivers are stopped and started again
    public void restart() {
        // start reads the AppConfig ports afresh, so new values take effect.
        stop();
        start();
    }

    /**
     * Sends each local identity as cmd (1001 online, 1003 offline) by UDP to AppConfig.udpPort: to
     * announceHost when set, else to the identity's subnet broadcast address (identities without
     * a netmask are skipped). With host given, only the identity on host's subnet goes to host.
     */
    public void announce(int cmd, String host) {
        // Copied so the announcer thread iterates a snapshot, not the registry's live list.
        List<Device> identities = new ArrayList<>(deviceManager.localDevices);
        if (host != null) {
            // A reply to one peer carries only the identity on the peer's subnet
            Device peer = new Device();
            peer.address = host;
            Device self = deviceManager.localDeviceFor(peer);
            identities.clear();
            // With no identity found for the host, the list stays empty and nothing is sent.
            if (self != null) identities.add(self);
        }
        // Read on the calling thread, so a packet queued before a restart still uses the port in
        // effect when announce was called.
        int port = AppConfig.udpPort;
        announcer.execute(() -> {
            for (Device self : identities) {
                // Precedence: announceHost, then the reply host, then the identity's broadcast
                // address.
                String target = announceHost != null ? announceHost : host != null ? host : broadcastAddress(self);
                if (target == null) continue;
                try {
                    PacketWriter writer = deviceManager.createPacket(self, 512);
                    writer.setCommand(cmd);
                    // Each packet goes out from a new socket on an ephemeral local port.
                    MiscUtils.sendDatagram(new DatagramSocket(), writer, target, port);
                } catch (IOException e) {
                    // A failure is logged and the loop goes on with the next identity.
                    LOG.error("announce " + cmd + " to " + target + ": ", e);
                }
            }
        });
    }

    // The subnet broadcast address of an identity (address | ~netmask), null without a netmask
    static String broadcastAddress(Device self) {
        if (self.address == null || self.netmask == null) return null;
        String[] a = self.address.split("\\.");
        String[] m = self.netmask.split("\\.");
        // Only dotted four-part forms are handled; anything else gives null and the identity is
        // skipped.
        if (a.length != 4 || m.length != 4) return null;
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < 4; i++) {
            int b = (Integer.parseInt(a[i]) | ~Integer.parseInt(m[i])) & 255;
            sb.append(i == 0 ? "" : ".").append(b);
        }
        return sb.toString();
    }

    public String getDeviceName() {
        return deviceManager.getDeviceName();
    }

    /**
     * Hands a message to the main screen (codes 1201-1213) on the main thread; in the background
     * it goes to the main screen whose chat page is still added (the chat then notifies), and it
     * is dropped when there is none.
     */
    public void sendMessage(Message message) {
        // Posted to the main handler; the target activity is chosen when the post runs, not when
        // it is queued.
        BaseActivity.mainHandler.post(() -> {
            Activity activity = BaseActivity.currentActivity;
            if (!(activity instanceof DataCenterActivity) && DataCenterActivity.chatFragment != null
                    && DataCenterActivity.chatFragment.isAdded()) {
                activity = DataCenterActivity.chatFragment.getActivity();
            }
            if (activity instanceof DataCenterActivity) {
                ((DataCenterActivity) activity).sendMessage(message);
            }
        });
    }

    // Shows a received chat item
    public void addItem(Item item) {
        Message message = Message.obtain();
        message.what = 1206;
        message.obj = item;
        sendMessage(message);
    }

    /**
     * Sends a text, encrypted with the message key, to one device, or to all when device is null:
     * a clipboard text or a text to all by UDP, any other text by TCP. notifyWeb also shows a text for all devices
     * to the browser clients.
     */
    public void sendText(Device device, String text, boolean isClip, String packageName, boolean notifyWeb) {
        // Devices get the encrypted text; the browser notification below gets the plain text.
        String encrypted = AppUtils.encrypt(text, AppConfig.messageKey);
        // The last argument is 1 for a clipboard text or a send to all and 0 otherwise:
        // sendText(null, "hi", false, p, true) passes 1 and also notifies the browsers.
        TaskRunner.execute(new MessageSendTask(packetHandler, device, encrypted, isClip, packageName, isClip || device == null ? 1 : 0), false);
        if (notifyWeb && device == null) {
            TaskRunner.execute(new NotifyAllTask(packetHandler, text, isClip), false);
        }
    }

    /**
     * Queues files for target; the connection is opened off the calling thread.
     */
    public void sendFiles(Device self, Device target, List items) {
        TaskRunner.execute(() -> {
            try {
                // Connecting here keeps the five-second connect timeout off the caller's thread; a
                // failure is only logged and the files are not queued.
                Socket socket = connectTo(target);
                // The callback is null, so nothing runs after this batch is sent.
                sendQueue.queue.add(new PendingSend(socket, new SendBatch(self, target, items), null));
            } catch (IOException e) {
                LOG.error("error: ", e);
            }
        }, false);
    }

    /**
     * Opens a LAN connection to the device (its port, or its identity id when no port is set)
     * and writes the magic.
     */
    public Socket connectTo(Device device) throws IOException {
        // A port of 0 counts as unset: a device with port 0 and id 5000 is reached on port 5000.
        int port = device.port != 0 ? device.port : device.id;
        return connect(InetAddress.getByName(device.address), port);
    }

    public Socket connect(InetAddress address, int port) throws IOException {
        Socket socket = new Socket();
        try {
            socket.connect(new InetSocketAddress(address, port), CONNECT_TIMEOUT);
            OutputStream out = socket.getOutputStream();
            // The magic goes out most significant byte first (big-endian).
            out.write(new byte[]{(byte) (MAGIC >>> 24), (byte) (MAGIC >>> 16), (byte) (MAGIC >>> 8), (byte) MAGIC});
            out.flush();
        } catch (IOException e) {
            // On any failure, connect timeout included, the socket is closed before the exception
            // is rethrown, so callers get either a ready socket or an exception.
            IoUtils.closeQuietly(socket);
            throw e;
        }
        return socket;
    }
}
