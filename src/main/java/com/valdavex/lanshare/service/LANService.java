package com.valdavex.lanshare.service;

import android.app.Activity;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.Message;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.valdavex.lanshare.activity.DataCenterActivity;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.List;

import app.base.BaseActivity;
import app.config.AppConfig;
import app.datacenter.TaskRunnable;
import app.device.Device;
import app.io.AppUtils;
import app.io.IoUtils;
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
    public static final int CONNECT_TIMEOUT = 5000;

    public static LANService instance;

    public DeviceRegistry deviceManager;
    public LanServer server;
    // Receives the UDP packets and sends texts on to browser clients
    public LanPacketHandler relay;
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
        start();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        stop();
        mediaObserver.stop();
        instance = null;
        super.onDestroy();
    }

    // Starts the UDP receiver, the TCP listener and the send queue on the configured ports
    private void start() {
        TaskRunner.execute(new LanServerTask(server, 1), false);
        relay = new LanPacketHandler(this, deviceManager);
        TaskRunner.execute(new TaskRunnable(relay), false);
        try {
            tcpListener = new TcpListener(this, AppConfig.port);
            TaskRunner.execute(new TaskRunnable(tcpListener), false);
        } catch (IOException e) {
            LOG.error("error: ", e);
        }
        sendQueue = new SendQueueWorker(fileSender.worker);
        TaskRunner.execute(new TaskRunnable(sendQueue), false);
    }

    private void stop() {
        if (relay != null) {
            relay.running = false;
            IoUtils.closeQuietly(relay.socket);
        }
        if (tcpListener != null) {
            tcpListener.close();
        }
        if (sendQueue != null) {
            sendQueue.running = false;
            sendQueue.queue.clear();
        }
    }

    // Applies changed ports: the receivers are stopped and started again
    public void restart() {
        stop();
        start();
    }

    public String getDeviceName() {
        return deviceManager.getDeviceName();
    }

    /**
     * Hands a message to the main screen (codes 1201-1213) on the main thread; dropped when the
     * main screen is not in front.
     */
    public void sendMessage(Message message) {
        BaseActivity.mainHandler.post(() -> {
            Activity activity = BaseActivity.currentActivity;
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
     * a clipboard text by UDP, any other text by TCP. notifyWeb also shows a text for all devices
     * to the browser clients.
     */
    public void sendText(Device device, String text, boolean isClip, String extra, boolean notifyWeb) {
        String encrypted = AppUtils.encrypt(text, AppConfig.KEY);
        TaskRunner.execute(new MessageSendTask(relay, device, encrypted, isClip, extra, isClip ? 1 : 0), false);
        if (notifyWeb && device == null) {
            TaskRunner.execute(new NotifyAllTask(relay, text, isClip), false);
        }
    }

    // A text handed over by another app
    public void sendMessage(Device device, String text, boolean isClip, String extra) {
        sendText(device, text, isClip, extra, false);
    }

    /**
     * Queues files for target; the connection is opened off the calling thread.
     */
    public void sendFiles(Device self, Device target, List items) {
        TaskRunner.execute(() -> {
            try {
                Socket socket = connectTo(target);
                sendQueue.queue.add(new PendingSend(socket, new SendBatch(items), null));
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
        int port = device.port != 0 ? device.port : device.id;
        return connect(InetAddress.getByName(device.address), port);
    }

    public Socket connect(InetAddress address, int port) throws IOException {
        Socket socket = new Socket();
        try {
            socket.connect(new InetSocketAddress(address, port), CONNECT_TIMEOUT);
            OutputStream out = socket.getOutputStream();
            out.write(new byte[]{(byte) (MAGIC >>> 24), (byte) (MAGIC >>> 16), (byte) (MAGIC >>> 8), (byte) MAGIC});
            out.flush();
        } catch (IOException e) {
            IoUtils.closeQuietly(socket);
            throw e;
        }
        return socket;
    }
}
