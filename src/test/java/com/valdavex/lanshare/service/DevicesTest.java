/*
 * Starts the LAN service under Robolectric on free ports and plays the other devices from the test
 * itself over loopback. UDP datagrams announce peers online or offline, a TCP exchange adds
 * devices by address in either direction, and the QR, dialog and boot-receiver paths are driven
 * through their activities. Helpers build the wire format: a 12-byte header of command, argument
 * and body length, then ints and length-prefixed UTF-8 strings. Datagrams are masked after a
 * four-byte magic, and replies are unmasked the same way. Every test shares the service created in
 * setUp, and waitFor polls while idling the main looper because the service's network threads and
 * UI posts finish asynchronously.
 */
package com.valdavex.lanshare.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;

import org.robolectric.RuntimeEnvironment;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.valdavex.lanshare.App;
import com.valdavex.lanshare.R;
import com.valdavex.lanshare.activity.DataCenterActivity;
import com.valdavex.lanshare.activity.DeviceQrCodeActivity;
import com.valdavex.lanshare.receiver.AutoStartReceiver;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.concurrent.Callable;

import app.config.AppConfig;
import app.device.Device;
import app.dialog.DeviceSelectDialog;
import app.dialog.InfoDialog;

/**
 * Devices on the network over loopback: peers played by the test announce themselves by UDP,
 * add this device and are added by address over TCP (1104).
 */
@RunWith(RobolectricTestRunner.class)
public class DevicesTest {
    private static final InetAddress LOOPBACK = InetAddress.getLoopbackAddress();

    private ServiceController<LANService> controller;
    private LANService service;

    @Before
    public void setUp() throws IOException {
        // The ports come from the app's settings, as a user sets them
        App.instance.settings.prefs.edit().putInt("tcpPort", freeTcpPort()).putInt("udpPort", freeUdpPort()).commit();
        // AppConfig.init reads the two ports just written, so the service created below binds to
        // them.
        AppConfig.init(App.instance.settings);
        // Offline announcements at stop go to this host. Pointing it at the loopback lets the
        // first test's listener receive them.
        LANService.announceHost = "127.0.0.1";
        controller = Robolectric.buildService(LANService.class).create();
        service = controller.get();
    }

    @After
    public void tearDown() {
        // Destroying only while LANService.instance is set skips the tests that already stopped
        // the service themselves.
        if (LANService.instance != null) {
            controller.destroy();
        }
    }

    @Test(timeout = 60000)
    public void peerAppearsAndLeavesAndServiceAnnouncesOffline() throws Exception {
        int udpPort = AppConfig.udpPort;
        int tcpPort = AppConfig.tcpPort;
        // The online announcement went out once the receiver was bound, so a peer's answer to it is not lost
        assertTrue(service.packetHandler.socket.isBound());
        // The key is the peer's address joined with the number it sent, 6000 here.
        String key = "127.0.0.9:6000";
        try (DatagramSocket peer = new DatagramSocket(0, LOOPBACK)) {
            // Command 1001 announces the peer online. Its identity body is 47 bytes (4 id, 4+9
            // address, 4+4 name, 4 type, 4+5 model, 4 state, 4 version, 1 flag), so the packet is
            // 59 bytes and the datagram 63.
            byte[] online = datagram(1001, 6000, "127.0.0.9", "peer");
            peer.send(new DatagramPacket(online, online.length, LOOPBACK, udpPort));
            waitFor(() -> service.deviceManager.devices.containsKey(key));
            assertEquals("peer", service.deviceManager.devices.get(key).name);

            // The same identity sent under 1003 takes the peer off the list.
            byte[] offline = datagram(1003, 6000, "127.0.0.9", "peer");
            peer.send(new DatagramPacket(offline, offline.length, LOOPBACK, udpPort));
            waitFor(() -> !service.deviceManager.devices.containsKey(key));
        }
        // A foreground service, its notification on the app's channel
        assertEquals(LANService.CHANNEL_ID, shadowOf(service).getLastForegroundNotification().getChannelId());

        // At stop each identity is announced offline (to announceHost, the loopback here)
        service.deviceManager.localDevices.add(loopbackIdentity());
        try (DatagramSocket listener = new DatagramSocket(0, LOOPBACK)) {
            listener.setSoTimeout(5000);
            // Repointing udpPort to the listener before destroy makes the stop announcement land
            // on a socket the test owns. The five-second timeout fails the receive if nothing
            // arrives.
            AppConfig.udpPort = listener.getLocalPort();
            controller.destroy();
            DatagramPacket packet = new DatagramPacket(new byte[4096], 4096);
            listener.receive(packet);
            DataInputStream in = unmask(packet);
            assertEquals(1003, in.readInt());
            // The three skipped ints are the header's argument, its body length and the identity's
            // id. The first string is the address and the second the name.
            in.readInt();
            in.readInt();
            in.readInt();
            readString(in);
            assertEquals(service.getDeviceName(), readString(in));
        }
        // Stopped: both ports are free again (a socket closed under a blocked receive is released
        // once that thread wakes)
        waitFor(() -> canBind(tcpPort, udpPort));
    }

    @Test(timeout = 60000)
    public void announcementsInABurstEachListTheirPeer() throws Exception {
        // each datagram is handled as received, though the next one arrives before its handler runs
        try (DatagramSocket peer = new DatagramSocket(0, LOOPBACK)) {
            // Thirty datagrams with ids 6100 to 6129 are sent back to back, so each must be
            // handled on its own to produce its own key and name.
            for (int i = 0; i < 30; i++) {
                byte[] online = datagram(1001, 6100 + i, "127.0.0.9", "peer" + i);
                peer.send(new DatagramPacket(online, online.length, LOOPBACK, AppConfig.udpPort));
            }
        }
        for (int i = 0; i < 30; i++) {
            String key = "127.0.0.9:" + (6100 + i);
            waitFor(() -> service.deviceManager.devices.containsKey(key));
            assertEquals("peer" + i, service.deviceManager.devices.get(key).name);
        }
    }

    @Test(timeout = 60000)
    public void addsPeerByQrCodeTextAndToastsItsName() throws Exception {
        service.deviceManager.localDevices.add(loopbackIdentity());
        // A backlog of one is enough, since only the service's single connection is expected.
        try (ServerSocket peer = new ServerSocket(0, 1, LOOPBACK)) {
            int peerPort = peer.getLocalPort();
            // The helper peer reads and discards whatever body the service sends with its request.
            Thread answer = new Thread(() -> answerHandshake(peer, peerPort));
            answer.start();
            DataCenterActivity activity = Robolectric.buildActivity(DataCenterActivity.class).setup().get();
            // The text is an address and a port, as a QR code carries them. The service connects
            // there and stores the reply under that address and port.
            activity.addDeviceByQrCode("127.0.0.1:" + peerPort);
            String key = "127.0.0.1:" + peerPort;
            waitFor(() -> service.deviceManager.devices.containsKey(key));
            Device added = service.deviceManager.devices.get(key);
            assertEquals("peer", added.name);
            assertEquals(peerPort, added.port);
            // Joining lets the peer thread finish writing and closing before the toast is checked.
            answer.join(5000);
            // The toast is posted to the main looper after the device is stored, so waitFor idles
            // the looper until it appears.
            waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
            assertEquals(activity.getString(R.string.add_device_successful, "peer"), ShadowToast.getTextOfLatestToast());
        }
    }

    @Test(timeout = 60000)
    public void qrCodeDecodesToAddressAndClosesOnceAdded() throws Exception {
        Device self = loopbackIdentity();
        // With only this identity listed, the QR bitmap encodes exactly its address and id, and
        // loopbackIdentity sets that id to the TCP port.
        service.server.devices = new LinkedHashSet<>(Collections.singletonList(self));
        ActivityController<DeviceQrCodeActivity> qr = Robolectric.buildActivity(DeviceQrCodeActivity.class).setup();
        Bitmap bitmap = ((BitmapDrawable) qr.get().qrCodeView.getDrawable()).getBitmap();
        assertEquals("127.0.0.1:" + AppConfig.tcpPort, decode(bitmap));

        // A device adds this one: the service answers the handshake with its identity
        addThisDevice(7000);
        assertNotNull(service.deviceManager.devices.get("127.0.0.7:7000"));
        // Once a device adds this one, the QR screen finishes itself. waitFor idles the looper
        // until that happens.
        waitFor(() -> qr.get().isFinishing());
    }

    @Test(timeout = 60000)
    public void restartListensAgainOnTheSamePorts() throws Exception {
        // Waiting for a bound socket before and after the restart ensures the new listener is up
        // on the same ports, which the datagram and the TCP add below then use.
        waitFor(() -> service.packetHandler.socket != null && service.packetHandler.socket.isBound());
        service.restart();
        waitFor(() -> service.packetHandler.socket != null && service.packetHandler.socket.isBound());
        try (DatagramSocket peer = new DatagramSocket(0, LOOPBACK)) {
            byte[] online = datagram(1001, 6001, "127.0.0.9", "peer");
            peer.send(new DatagramPacket(online, online.length, LOOPBACK, AppConfig.udpPort));
            waitFor(() -> service.deviceManager.devices.containsKey("127.0.0.9:6001"));
        }
        addThisDevice(7001);
    }

    // The test's device adds this one by its address (1104) and reads the reply
    private void addThisDevice(int askerId) throws IOException {
        // The five-second read timeout turns a missing reply into an exception instead of a hang.
        try (Socket socket = new Socket(LOOPBACK, AppConfig.tcpPort)) {
            socket.setSoTimeout(5000);
            DataOutputStream out = new DataOutputStream(socket.getOutputStream());
            // Over TCP, the magic and the packet go out unmasked.
            out.write("fgsq".getBytes(StandardCharsets.US_ASCII));
            // packet joins the identity and one extra zero byte into a single body, and the
            // header's length counts both.
            out.write(packet(1104, identity(askerId, "127.0.0.7", "asker"), new byte[]{0}));
            out.flush();
            DataInputStream in = new DataInputStream(socket.getInputStream());
            assertEquals(1104, in.readInt());
            // The skipped ints are the reply's argument, its body length and the identity id. The
            // address, name and TCP port that follow show the service answers with its own
            // identity.
            in.readInt();
            in.readInt();
            in.readInt();
            assertEquals("127.0.0.1", readString(in));
            assertEquals(service.getDeviceName(), readString(in));
            assertEquals(AppConfig.tcpPort, in.readInt());
        }
    }

    @Test(timeout = 60000)
    public void deviceRowLongPressCopiesUrl() throws Exception {
        Device peer = new Device();
        peer.id = 6000;
        peer.address = "127.0.0.9";
        peer.name = "peer";
        service.deviceManager.addDevice(peer);
        ActivityController<Activity> host = Robolectric.buildActivity(Activity.class);
        // The theme is set before setup, so the activity and the dialog built on it inflate with
        // the app's styles.
        host.get().setTheme(R.style.AppTheme);
        DeviceSelectDialog dialog = new DeviceSelectDialog(host.setup().get());
        dialog.show();
        shadowOf(Looper.getMainLooper()).idle();
        // Exact 800-pixel specs give the list a real size, so layout creates its child rows and
        // getChildAt(1) is not null.
        dialog.deviceList.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        dialog.deviceList.layout(0, 0, 800, 800);
        // Row 0 is "all devices", row 1 the peer
        assertTrue(dialog.deviceList.getChildAt(1).performLongClick());
        Dialog menu = ShadowDialog.getLatestDialog();
        ((InfoDialog) menu).itemListener.onItemClick(2);
        ClipboardManager clipboard = (ClipboardManager) host.get().getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("http://127.0.0.9:6000", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void bootStartsServiceOnlyWhenAutoStartIsOn() {
        controller.destroy();
        App app = (App) RuntimeEnvironment.getApplication();
        Intent boot = new Intent(Intent.ACTION_BOOT_COMPLETED);
        app.settings.prefs.edit().putBoolean("auto_start", false).commit();
        new AutoStartReceiver().onReceive(app, boot);
        // With auto_start off, the receiver starts nothing, so the shadow's queue of started
        // services is empty.
        assertNull(shadowOf(app).getNextStartedService());

        app.settings.prefs.edit().putBoolean("auto_start", true).commit();
        new AutoStartReceiver().onReceive(app, boot);
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(LANService.class.getName(), started.getComponent().getClassName());
        // The started intent must also carry auto_start set to true.
        assertTrue(started.getBooleanExtra("auto_start", false));
    }

    // The test's TCP peer: reads the magic and the 1104 packet, answers with its identity
    private static void answerHandshake(ServerSocket server, int port) {
        // accept blocks until the service connects. The socket closes after the reply, which ends
        // the exchange.
        try (Socket socket = server.accept()) {
            socket.setSoTimeout(5000);
            DataInputStream in = new DataInputStream(socket.getInputStream());
            byte[] magic = new byte[4];
            in.readFully(magic);
            assertEquals("fgsq", new String(magic, StandardCharsets.US_ASCII));
            // After the magic come command 1104 and the argument, which is skipped. Then the body
            // length is read and that many bytes are discarded.
            assertEquals(1104, in.readInt());
            in.readInt();
            in.readFully(new byte[in.readInt()]);
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            DataOutputStream b = new DataOutputStream(body);
            // The reply body holds id 1, the address, the name, the listening port, the model, 4
            // and a zero byte. The port is what the test later finds as the added device's port.
            b.writeInt(1);
            writeString(b, "127.0.0.1");
            writeString(b, "peer");
            b.writeInt(port);
            writeString(b, "Pixel");
            b.writeInt(4);
            b.writeByte(0);
            socket.getOutputStream().write(packet(1104, body.toByteArray()));
            socket.getOutputStream().flush();
        } catch (IOException e) {
            // Wrapping the I/O failure in AssertionError fails this helper thread. The test itself
            // notices only through its own waits on the added device.
            throw new AssertionError(e);
        }
    }

    private static Device loopbackIdentity() {
        Device self = new Device();
        self.id = AppConfig.tcpPort;
        self.address = "127.0.0.1";
        self.netmask = "255.0.0.0";
        // The name is read from the running service, so this static helper needs
        // LANService.instance to be set.
        self.name = LANService.instance.getDeviceName();
        self.model = "test";
        return self;
    }

    private static String decode(Bitmap bitmap) throws Exception {
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        int[] pixels = new int[w * h];
        // getPixels fills ARGB ints row by row with stride w, the layout RGBLuminanceSource
        // expects.
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
        return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(w, h, pixels)))).getText();
    }

    // The identity block: id, address, name, type, model, state, version, flag
    private static byte[] identity(int id, String address, String name) throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(body);
        out.writeInt(id);
        writeString(out, address);
        writeString(out, name);
        out.writeInt(1);
        writeString(out, "Pixel");
        out.writeInt(0);
        out.writeInt(4);
        out.writeByte(0);
        return body.toByteArray();
    }

    // 12-byte header (cmd, arg, body length) and the body parts
    private static byte[] packet(int cmd, byte[]... parts) throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        // The parts are joined first so the header can carry the total body length.
        for (byte[] part : parts) body.write(part);
        ByteArrayOutputStream all = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(all);
        out.writeInt(cmd);
        // The argument is always 0 in packets this test builds.
        out.writeInt(0);
        out.writeInt(body.size());
        body.writeTo(out);
        return all.toByteArray();
    }

    // A discovery datagram: "fgsq" in the clear, then the packet masked as (b - 1) ^ 0x45
    private static byte[] datagram(int cmd, int id, String address, String name) throws IOException {
        byte[] packet = packet(cmd, identity(id, address, name));
        byte[] out = new byte[packet.length + 4];
        System.arraycopy("fgsq".getBytes(StandardCharsets.US_ASCII), 0, out, 0, 4);
        for (int i = 0; i < packet.length; i++) {
            // Every byte after the magic is masked. For the first byte of command 1001, 0x00: (0 -
            // 1) is -1, and 0xFF ^ 0x45 gives 0xBA.
            out[i + 4] = (byte) ((packet[i] - 1) ^ 0x45);
        }
        return out;
    }

    private static DataInputStream unmask(DatagramPacket packet) {
        // The first four bytes are the magic. Math.max keeps a datagram shorter than that from
        // producing a negative array size.
        byte[] data = new byte[Math.max(0, packet.getLength() - 4)];
        for (int i = 0; i < data.length; i++) {
            // This is the inverse of the mask: 0xBA ^ 0x45 is 0xFF, and adding one wraps to 0x00
            // in the byte cast.
            data[i] = (byte) ((packet.getData()[i + 4] ^ 0x45) + 1);
        }
        return new DataInputStream(new java.io.ByteArrayInputStream(data));
    }

    private static void writeString(DataOutputStream out, String s) throws IOException {
        byte[] bytes = s.getBytes(StandardCharsets.UTF_8);
        // The prefix is the UTF-8 byte count, not the character count, and readString reads it
        // back the same way.
        out.writeInt(bytes.length);
        out.write(bytes);
    }

    private static String readString(DataInputStream in) throws IOException {
        byte[] bytes = new byte[in.readInt()];
        in.readFully(bytes);
        return new String(bytes, StandardCharsets.UTF_8);
    }

    private static void waitFor(Callable<Boolean> condition) throws Exception {
        // Runs up to 100 rounds of 50 ms, about five seconds, idling the main looper each round so
        // posted work runs. The final assert fails if the condition is still false.
        for (int i = 0; i < 100 && !condition.call(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertTrue(condition.call());
    }

    private static boolean canBind(int tcpPort, int udpPort) {
        // Both binds succeed only once the service has released its ports. The try block closes
        // them again at once.
        try (ServerSocket tcp = new ServerSocket(tcpPort); DatagramSocket udp = new DatagramSocket(udpPort)) {
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    private static int freeTcpPort() throws IOException {
        // Binding port 0 lets the system choose a free port, which is released on return for the
        // service to take.
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    private static int freeUdpPort() throws IOException {
        try (DatagramSocket s = new DatagramSocket(0)) {
            return s.getLocalPort();
        }
    }
}
