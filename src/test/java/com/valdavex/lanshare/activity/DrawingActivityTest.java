/*
 * Plays the far end of the app's drawing sync over loopback sockets. Peers exchange big-endian
 * ints written by DataOutputStream. The handshake is LANService.MAGIC, 1110, an int, a byte count
 * and a length-prefixed UTF-8 name, answered by one int: 1 to accept, 0 to refuse. After that come
 * frames of 1110, a byte count and a JSON stroke event. The tests cover a peer sending strokes in,
 * the app connecting out through DeviceSelectListener, a refused request falling back to web sync,
 * and browsers on the /ws WebSocket trading strokes with the view. setUp creates LANService before
 * the activity on fresh ports.
 */
package com.valdavex.lanshare.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.graphics.RectF;
import android.os.Looper;
import android.view.MotionEvent;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.valdavex.lanshare.R;
import com.valdavex.lanshare.service.LANService;
import com.valdavex.lanshare.service.LanSocketSession;
import com.valdavex.lanshare.widget.DrawingView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import app.config.AppConfig;
import app.datacenter.DeviceSelectListener;
import app.device.Device;
import app.dialog.InfoDialog;
import share.ClientRegistry;

/** Drawing sync with a peer played by the test over loopback. */
@RunWith(RobolectricTestRunner.class)
public class DrawingActivityTest {
    ServiceController<LANService> service;
    DrawingActivity activity;

    static int freePort() throws IOException {
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    @Before
    public void setUp() throws IOException {
        AppConfig.tcpPort = freePort();
        AppConfig.udpPort = freePort();
        // create() runs onCreate, and the tests connect to AppConfig.tcpPort right after setUp, so
        // the listener must be up once onCreate returns.
        service = Robolectric.buildService(LANService.class).create();
        activity = Robolectric.buildActivity(DrawingActivity.class).setup().get();
    }

    @After
    public void tearDown() {
        // openFreePassword is a static AppConfig field, so it is reset here; otherwise the next
        // test would start with browsers let in.
        AppConfig.openFreePassword = false;
        service.destroy();
    }

    /**
     * This runs the due main-looper tasks and then sleeps 20 ms, so socket threads can make
     * progress before the caller checks again.
     */
    static void idle() throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idle();
        Thread.sleep(20);
    }

    /**
     * A frame is the int 1110, the payload's byte count and the UTF-8 JSON; a 70-byte JSON takes 4
     * + 4 + 70 = 78 bytes on the wire.
     */
    static void writeFrame(DataOutputStream out, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        out.writeInt(1110);
        out.writeInt(bytes.length);
        out.write(bytes);
        out.flush();
    }

    /** The next drawing frame from the app, skipping pings. */
    static JSONObject readFrame(DataInputStream in) throws IOException {
        int cmd;
        // A 1112 is read as a bare int with no length or payload after it, and the loop just reads
        // the next int.
        while ((cmd = in.readInt()) == 1112) {
        }
        assertEquals(1110, cmd);
        byte[] bytes = new byte[in.readInt()];
        in.readFully(bytes);
        return JSON.parseObject(new String(bytes, StandardCharsets.UTF_8));
    }

    static String event(String action, float x, float y) {
        // -65536 as a signed int is 0xFFFF0000, opaque red in ARGB, which the tests compare with
        // the recorded color.
        return "{\"action\":\"" + action + "\",\"x\":" + x + ",\"y\":" + y + ",\"color\":-65536,\"strokeWidth\":9}";
    }

    @Test(timeout = 20000)
    public void strokeFromAPeerLandsInTheDrawingViewsPaths() throws Exception {
        try (Socket peer = new Socket("127.0.0.1", AppConfig.tcpPort)) {
            DataOutputStream out = new DataOutputStream(peer.getOutputStream());
            DataInputStream in = new DataInputStream(peer.getInputStream());
            byte[] name = "Peer".getBytes(StandardCharsets.UTF_8);
            out.writeInt(LANService.MAGIC);
            out.writeInt(1110);
            // The third int is written as 0.
            out.writeInt(0);
            // This count covers what follows: 4 bytes for the name's length plus the name itself,
            // so "Peer" gives 4 + 4 = 8.
            out.writeInt(name.length + 4);
            out.writeInt(name.length);
            out.write(name);
            out.flush();

            // the app's user is asked and accepts
            Dialog prompt = null;
            // The request arrives on a socket thread, so the loop polls until the app shows an
            // InfoDialog for it.
            while (!(prompt instanceof InfoDialog && prompt.isShowing())) {
                idle();
                prompt = ShadowDialog.getLatestDialog();
            }
            prompt.findViewById(R.id.info_layout_right).performClick();
            // After the user accepts, the app answers the peer with 1.
            assertEquals(1, in.readInt());

            writeFrame(out, event("start", 10, 10));
            writeFrame(out, event("move", 50, 60));
            writeFrame(out, event("end", 90, 100));
            DrawingView view = activity.drawingView;
            // Events are read off the main thread and reach the view through the looper, so the
            // loop polls until a path is recorded.
            while (view.paths.isEmpty()) {
                idle();
            }
            DrawingView.PathRecord record = view.paths.get(0);
            assertEquals(0xFFFF0000, record.color);
            assertEquals(9f, record.strokeWidth, 0f);
            RectF bounds = new RectF();
            record.path.computeBounds(bounds, true);
            // The exact bounds cover the points (10,10), (50,60) and (90,100): left 10, top 10,
            // right 90, bottom 100.
            assertEquals(new RectF(10, 10, 90, 100), bounds);
            assertEquals(LanSocketSession.ChannelType.DEVICE, activity.syncMode);
            assertEquals(activity.getString(R.string.device_prefix) + "Peer", activity.syncStatusView.getText().toString());
        }
    }

    /** A peer device played by a server socket; accept is the answer it gives to the request. */
    static Device peerDevice(ServerSocket server) {
        Device device = new Device();
        device.address = "127.0.0.1";
        device.port = server.getLocalPort();
        device.name = "Peer";
        return device;
    }

    static Socket acceptRequest(ServerSocket server, boolean accept) throws IOException {
        // This blocks until the app connects, then reads the same handshake the first test writes:
        // magic, 1110, two ints it skips, and the name, which must equal AppConfig.userName.
        Socket socket = server.accept();
        DataInputStream in = new DataInputStream(socket.getInputStream());
        assertEquals(LANService.MAGIC, in.readInt());
        assertEquals(1110, in.readInt());
        in.readInt();
        in.readInt();
        byte[] name = new byte[in.readInt()];
        in.readFully(name);
        assertEquals(AppConfig.userName, new String(name, StandardCharsets.UTF_8));
        DataOutputStream out = new DataOutputStream(socket.getOutputStream());
        out.writeInt(accept ? 1 : 0);
        out.flush();
        return socket;
    }

    @Test(timeout = 20000)
    public void strokeDrawnInTheAppReachesThePeer() throws Exception {
        try (ServerSocket server = new ServerSocket(0)) {
            new DeviceSelectListener(activity, 0).onDeviceSelected(peerDevice(server));
            try (Socket peer = acceptRequest(server, true)) {
                // session.running turns true only after the app has processed the accepting
                // answer, so strokes drawn before that could not be sent.
                while (!activity.syncSession.running) {
                    idle();
                }
                DrawingView view = activity.drawingView;
                // The arguments of obtain are downTime, eventTime, action, x, y and metaState;
                // down at (5,6), a move to (30,40) and up at (70,80) make one path.
                view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 6, 0));
                view.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 30, 40, 0));
                view.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, 70, 80, 0));
                // The path is recorded synchronously on dispatch, while its three frames go out
                // over the socket.
                assertEquals(1, view.paths.size());

                DataInputStream in = new DataInputStream(peer.getInputStream());
                // Frames arrive in the order start, move, end and carry the touch coordinates
                // unchanged: the start's x is 5 and the end's y is 80.
                JSONObject first = readFrame(in);
                assertEquals("start", first.getString("action"));
                assertEquals(5f, first.getFloatValue("x"), 0f);
                assertEquals("move", readFrame(in).getString("action"));
                JSONObject last = readFrame(in);
                assertEquals("end", last.getString("action"));
                assertEquals(80f, last.getFloatValue("y"), 0f);
                assertEquals(view.currentColor, last.getIntValue("color"));
            }
        }
    }

    @Test(timeout = 20000)
    public void refusedSyncRequestToastsAndFallsBackToWebSync() throws Exception {
        try (ServerSocket server = new ServerSocket(0)) {
            new DeviceSelectListener(activity, 0).onDeviceSelected(peerDevice(server));
            // syncMode is already DEVICE when the device is selected, before any answer arrives.
            assertEquals(LanSocketSession.ChannelType.DEVICE, activity.syncMode);
            acceptRequest(server, false).close();
            // The expected toast is connect_device_failed formatted with drawing_sync_refused.
            String toast = activity.getString(R.string.connect_device_failed, activity.getString(R.string.drawing_sync_refused));
            while (!toast.equals(ShadowToast.getTextOfLatestToast())) {
                idle();
            }
            assertEquals(LanSocketSession.ChannelType.WEB, activity.syncMode);
            assertEquals(activity.getString(R.string.web_sync), activity.syncStatusView.getText().toString());
            assertFalse(activity.syncSession.running);
            // The view's syncSession is cleared, so its strokes stop going to the refused device.
            assertTrue(activity.drawingView.syncSession == null);
        }
    }

    /** A browser on the WebSocket (the filter lets it in: openFreePassword). */
    static Socket browser() throws Exception {
        Socket socket = new Socket("127.0.0.1", AppConfig.tcpPort);
        OutputStream out = socket.getOutputStream();
        out.write(("GET /ws HTTP/1.1\r\nHost: 127.0.0.1\r\nUpgrade: websocket\r\nConnection: Upgrade\r\n"
                + "Sec-WebSocket-Key: dGhlIHNhbXBsZSBub25jZQ==\r\nSec-WebSocket-Version: 13\r\n\r\n").getBytes(StandardCharsets.UTF_8));
        out.flush();
        InputStream in = socket.getInputStream();
        ByteArrayOutputStream head = new ByteArrayOutputStream();
        while (!head.toString("ISO-8859-1").endsWith("\r\n\r\n")) head.write(in.read());
        // Status 101 means the server switched the connection to WebSocket.
        assertTrue(head.toString("ISO-8859-1").startsWith("HTTP/1.1 101"));
        return socket;
    }

    static void sendMasked(Socket socket, String text) throws IOException {
        byte[] payload = text.getBytes(StandardCharsets.UTF_8);
        // RFC 6455 requires frames from client to server to be masked; a fixed mask keeps the
        // bytes predictable.
        byte[] mask = {1, 2, 3, 4};
        OutputStream out = socket.getOutputStream();
        // 0x81 sets FIN and the text opcode.
        out.write(0x81);
        // The mask bit is set together with a 7-bit length, so this only frames payloads of up to
        // 125 bytes; the event strings stay well under that.
        out.write(0x80 | payload.length);
        out.write(mask);
        // Byte i is XORed with mask[i mod 4]; for a non-negative i, i & 3 equals i mod 4.
        for (int i = 0; i < payload.length; i++) out.write(payload[i] ^ mask[i & 3]);
        out.flush();
    }

    static JSONObject readText(Socket socket) throws IOException {
        InputStream in = socket.getInputStream();
        assertEquals(0x81, in.read());
        int len = in.read();
        // A length byte of 126 means the next two bytes hold a big-endian 16-bit length; 0x01
        // followed by 0x2C gives 300.
        if (len == 126) len = (in.read() << 8) | in.read();
        byte[] data = new byte[len];
        int off = 0;
        while (off < len) off += in.read(data, off, len - off);
        return JSON.parseObject(new String(data, StandardCharsets.UTF_8));
    }

    @Test(timeout = 20000)
    public void webStrokesAreDrawnAndRelayedAndTheAppsStrokesReachTheBrowsers() throws Exception {
        AppConfig.webServerEnabled = true;
        AppConfig.openFreePassword = true;
        try (Socket a = browser(); Socket b = browser()) {
            while (ClientRegistry.clients.size() < 2) Thread.sleep(20);
            DrawingView view = activity.drawingView;

            sendMasked(a, event("start", 10, 20));
            // Before it is drawn, a's start event is relayed to b tagged with from "web".
            assertEquals("web", readText(b).getString("from"));
            while (!view.drawing) idle();
            sendMasked(a, event("end", 30, 40));
            JSONObject relayed = readText(b);
            assertEquals("end", relayed.getString("action"));
            while (view.paths.isEmpty()) idle();
            assertEquals(0xFFFF0000, view.paths.get(0).color);

            // Strokes drawn in the app go out to the browsers tagged with from "app", in order
            // start and then end.
            view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 2, 0));
            view.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, 3, 4, 0));
            JSONObject first = readText(a);
            assertEquals("start", first.getString("action"));
            assertEquals("app", first.getString("from"));
            assertEquals("end", readText(a).getString("action"));
        }
    }
}
