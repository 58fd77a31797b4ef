/*
 * Tests chat traffic between a real LANService and a peer played by the test over loopback
 * sockets. setUp picks free ports and starts the service, making sure it has a local device. It
 * registers the peer under address:id and attaches the chat fragment; tearDown destroys the
 * service and closes the peer's server socket. The peer builds packets with packet() and sends
 * them by TCP or scrambled UDP, and it reads the app's packets with acceptTcp or receiveDatagram,
 * both of which end in parseBody. Tests poll chat.messages with awaitItem and read stored history
 * back with reload.
 */
package app.datacenter2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.valdavex.lanshare.App;
import com.valdavex.lanshare.R;
import com.valdavex.lanshare.activity.DataCenterActivity;
import com.valdavex.lanshare.service.LANService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import app.config.AppConfig;
import app.device.Device;
import app.io.AppUtils;
import app.io.LogUtil;
import app.io.PacketWriter;
import app.datacenter.ItemActionCallback;
import app.dialog.InfoDialog;
import app.model.EmptyItem;
import app.model.FileItem;
import app.model.Item;
import app.model.LocationItem;
import app.model.MediaItem;

/**
 * Chat messages between the app (LANService on real sockets, the chat page of the main screen) and
 * a peer played by the test over 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public class ChatMessagesTest {
    private static final InetAddress LOOPBACK = InetAddress.getLoopbackAddress();

    private Application app;
    private ServiceController<LANService> serviceController;
    private ActivityController<DataCenterActivity> activityController;
    private LANService service;
    private ChatFragment chat;
    private ServerSocket peerServer;
    private Device peer;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Ports come from binding port 0 and closing again; the service then binds these numbers
        // itself.
        AppConfig.tcpPort = freeTcpPort();
        AppConfig.udpPort = freeUdpPort();
        // The same key is used by AppUtils.encrypt and LogUtil.decrypt on both sides of every
        // message.
        AppConfig.messageKey = "chat-key";
        // the service's online/offline announcements stay on loopback
        LANService.announceHost = "127.0.0.1";
        // A backlog of 5, bound to loopback; its port serves as both the peer's id and its TCP
        // port.
        peerServer = new ServerSocket(0, 5, LOOPBACK);
        peerServer.setSoTimeout(8000);

        serviceController = Robolectric.buildService(LANService.class).create();
        service = serviceController.get();
        // Waits until the service's UDP socket is bound, so datagrams the tests send are not lost.
        awaitTrue("UDP receiver", () -> service.packetHandler.socket != null && service.packetHandler.socket.isBound());
        // A machine without a LAN interface gets one local identity by hand.
        if (service.deviceManager.getLocalDevice() == null) {
            Device self = new Device();
            // Uses the TCP port as the id and a loopback address that differs from the peer's.
            self.id = AppConfig.tcpPort;
            self.address = "127.0.0.2";
            self.name = service.getDeviceName();
            self.model = "test";
            self.netmask = "255.0.0.0";
            service.deviceManager.localDevices.add(self);
        }
        peer = new Device();
        peer.address = "127.0.0.1";
        peer.id = peerServer.getLocalPort();
        peer.port = peerServer.getLocalPort();
        peer.name = "Peer";
        peer.type = 2;
        peer.model = "PC";
        peer.version = 4;
        service.deviceManager.devices.put(peer.address + ":" + peer.id, peer);

        activityController = Robolectric.buildActivity(DataCenterActivity.class).setup();
        DataCenterActivity activity = activityController.get();
        // chatFragment is a static field of the activity; if setup did not attach it, it is added
        // to the content view so its views exist.
        chat = DataCenterActivity.chatFragment;
        if (!chat.isAdded()) {
            activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, chat).commitNow();
        }
        idle();
    }

    @After
    public void tearDown() throws IOException {
        // The service is destroyed before the peer socket closes; each test gets a new service and
        // new ports.
        serviceController.destroy();
        peerServer.close();
    }

    @Test(timeout = 30000)
    public void textEachWayIsShownStoredAndReloaded() throws Exception {
        // app -> peer: tap send to the chosen device, TCP 1105
        chat.selectedDevice = peer;
        chat.inputEdit.setText("hello peer");
        chat.sendButton.performClick();
        Received sent = acceptTcp();
        // The header's command must be the TCP text command, and the body decrypts with the shared
        // key.
        assertEquals(1105, sent.cmd);
        assertEquals("hello peer", LogUtil.decrypt(sent.message, AppConfig.messageKey));

        // app -> all devices: a tap send without a chosen device goes to every known one as UDP 1004
        chat.selectedDevice = null;
        chat.inputEdit.setText("hello all");
        // receiveDatagram points AppConfig.udpPort at a temporary socket during the click, which
        // is where the datagram arrives.
        Received all = receiveDatagram(() -> chat.sendButton.performClick());
        assertEquals(1004, all.cmd);
        assertEquals("hello all", LogUtil.decrypt(all.message, AppConfig.messageKey));

        // peer -> app: 1105 over TCP
        sendTcp(1105, AppUtils.encrypt("hi app", AppConfig.messageKey), "");
        Item received = awaitItem("hi app");
        // sent is true for messages that came in; the app's own messages have sent false, as the
        // reloaded own row below shows.
        assertTrue(received.sent);
        // For an incoming message, folder holds the sender's device name.
        assertEquals("Peer", received.folder);

        List<Item> reloaded = reload();
        // Stored own messages keep their target in extra: the all-devices string for the
        // broadcast, and the peer's name for the direct message.
        assertEquals(app.getString(R.string.all_devices), find(reloaded, "hello all").extra);
        Item own = find(reloaded, "hello peer");
        assertFalse(own.sent);
        assertEquals("Peer", own.extra);
        assertEquals("Peer", find(reloaded, "hi app").folder);
        // The first reloaded row is an EmptyItem rather than a message.
        assertTrue(reloaded.get(0) instanceof EmptyItem);
    }

    @Test(timeout = 30000)
    public void clipboardEachWayAndLocation() throws Exception {
        // app -> peer: long-press send, UDP 1005 to the peer's UDP port
        chat.selectedDevice = peer;
        chat.inputEdit.setText("clip to peer");
        // performLongClick must report the long press as handled; it sends a clipboard packet
        // instead of a text.
        Received clip = receiveDatagram(() -> assertTrue(chat.sendButton.performLongClick()));
        assertEquals(1005, clip.cmd);
        assertEquals("clip to peer", LogUtil.decrypt(clip.message, AppConfig.messageKey));

        // peer -> app: UDP 1005 sets this device's clipboard and toasts
        sendUdp(1005, AppUtils.encrypt("clip to app", AppConfig.messageKey), "");
        awaitItem("clip to app");
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("clip to app", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals(app.getString(R.string.copy_text_to_clipboard_successful), ShadowToast.getTextOfLatestToast());

        // peer -> app: UDP 1004 is a plain text
        sendUdp(1004, AppUtils.encrypt("udp text", AppConfig.messageKey), "");
        assertTrue(awaitItem("udp text").sent);
        // A plain text leaves the clipboard as the 1005 packet set it.
        assertEquals("clip to app", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        // peer -> app: UDP 1011 shows a location row
        String location = "{\"type\":1,\"latitude\":\"30.1\",\"longitude\":\"120.2\",\"address\":\"Street 1\",\"name\":\"Home\"}";
        // Only one string is sent, so no extra field follows the location JSON.
        sendUdp(1011, location);
        // The row's path holds the raw JSON, so awaitItem matches it verbatim.
        Item row = awaitItem(location);
        assertTrue(row instanceof LocationItem);
        assertEquals("Home", ((LocationItem) row).placeName);
        assertEquals("Peer", row.folder);

        List<Item> reloaded = reload();
        // find fails the test if a row is missing, so these calls are the checks.
        find(reloaded, "clip to peer");
        find(reloaded, "clip to app");
    }

    @Test(timeout = 30000)
    public void otherAppsBroadcastInAndOut() throws Exception {
        // commit writes both switches synchronously, so they hold before the broadcasts below.
        App.instance.settings.prefs.edit()
                .putBoolean("receive_broadcast_messages", true)
                .putBoolean("broadcast_message", true)
                .commit();

        // in: another app hands a text to LANShareReceiver, which sends it to the device at ip
        JSONObject content = new JSONObject();
        // ip selects the device to send to, here the peer's loopback address.
        content.put("ip", "127.0.0.1");
        content.put("msg", "from other app");
        content.put("isClip", false);
        content.put("packageName", "com.example.other");
        // The action string must match exactly; the out half of the test expects the same string
        // on the exported intent.
        Intent in = new Intent("com.valdavex.lanshare.LANSHARE_BORADCAST_EXPORT_INERFACE");
        in.setPackage(app.getPackageName());
        in.putExtra("content", content.toJSONString());
        app.sendBroadcast(in);
        idle();
        Received sent = acceptTcp();
        assertEquals("from other app", LogUtil.decrypt(sent.message, AppConfig.messageKey));
        // The package of the calling app travels in the packet's extra field.
        assertEquals("com.example.other", sent.extra);
        // The forwarded text is stored as an own message, with sent false.
        assertFalse(awaitItem("from other app").sent);

        // out: a received text is handed to the package the peer named
        sendTcp(1105, AppUtils.encrypt("for other app", AppConfig.messageKey), "com.example.reader");
        // The incoming packet's extra, com.example.reader, names the package that should get the
        // text.
        awaitItem("for other app");
        Intent out = null;
        // Keeps the last broadcast addressed to that package.
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if ("com.example.reader".equals(intent.getPackage())) {
                out = intent;
            }
        }
        assertNotNull(out);
        assertEquals("com.valdavex.lanshare.LANSHARE_BORADCAST_EXPORT_INERFACE", out.getAction());
        JSONObject exported = JSON.parseObject(out.getStringExtra("content"));
        assertEquals("for other app", exported.getString("msg"));
        // The exported JSON carries the sender's device name and marks the text as not a
        // clipboard.
        assertEquals("Peer", exported.getString("devName"));
        assertFalse(exported.getBooleanValue("isClip"));
    }

    @Test(timeout = 30000)
    public void wrongKeyToastsDecryptionFailed() throws Exception {
        // Encrypted with a different key, so decrypting with chat-key fails.
        sendTcp(1105, AppUtils.encrypt("secret", "another-key"), "");
        String expected = app.getString(R.string.message_decryption_failed);
        awaitTrue("toast", () -> expected.equals(ShadowToast.getTextOfLatestToast()));
        // No row may hold the plaintext.
        for (Item item : chat.messages) {
            assertFalse("secret".equals(item.path));
        }
    }

    @Test(timeout = 30000)
    public void messageInBackgroundNotifies() throws Exception {
        // Pausing and stopping the activity leaves only the service to handle the text, which it
        // reports as notification id 1, titled with the sender's name.
        activityController.pause().stop();
        sendTcp(1105, AppUtils.encrypt("while away", AppConfig.messageKey), "");
        awaitItem("while away");
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(manager).getNotification(1);
        assertNotNull(notification);
        assertEquals("Peer", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("while away", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }

    @Test(timeout = 30000)
    public void historyPagesRowMenuAndClear() throws Exception {
        // 24 texts plus one file row give 25 stored rows; with the EmptyItem, 26 are shown.
        for (int i = 0; i < 24; i++) {
            service.addItem(received("m" + i));
        }
        FileItem file = new FileItem();
        file.key = LogUtil.newId();
        file.sent = true;
        file.folder = "Peer";
        file.path = "gone.txt";
        file.name = new File(app.getCacheDir(), "gone.txt").getPath();
        // mask 4 marks a completed transfer; the file at name under the cache dir is never
        // created.
        file.mask = 4;
        service.addItem(file);
        awaitItem("gone.txt");

        // reopened: the newest page first, the older one once the list is at its top
        chat.messages.clear();
        // Restarting from page 0 mimics a reopened chat.
        chat.pageIndex = 0;
        chat.loadMessages();
        // Only the newest 6 rows come first; the older 20 arrive in one step, for 6 + 20 = 26.
        assertEquals(6, chat.messages.size());
        // Bringing the list to its top starts loading the older page.
        chat.recyclerView.scrollToPosition(0);
        awaitTrue("older page", () -> chat.messages.size() > 6);
        idle();
        assertEquals(26, chat.messages.size());
        java.util.Set<String> keys = new java.util.HashSet<>();
        for (Item item : chat.messages) {
            // Set.add returns false on a repeated key, which catches a row loaded by both pages.
            assertTrue("shown twice: " + item.path, keys.add(item.key));
        }
        assertTrue(chat.messages.get(0) instanceof EmptyItem);

        // the row's long-press menu (recy_menu, answered by ItemActionCallback mode 5): copy, select, delete
        idle();
        // The long press on the last laid-out row must be handled; the menu items are then taken
        // from an inflated copy of recy_menu and passed to ItemActionCallback directly.
        assertTrue(chat.recyclerView.getChildAt(chat.recyclerView.getChildCount() - 1).performLongClick());
        Item m3 = find(chat.messages, "m3");
        androidx.appcompat.widget.PopupMenu popup = new androidx.appcompat.widget.PopupMenu(app, chat.recyclerView);
        popup.inflate(R.menu.recy_menu);
        assertTrue(new ItemActionCallback(chat, m3).onMenuItemClick(popup.getMenu().findItem(R.id.menu_copy)));
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("m3", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        new ItemActionCallback(chat, m3).onMenuItemClick(popup.getMenu().findItem(R.id.menu_select));
        assertTrue(chat.adapter.selectMode);
        assertTrue(m3.selected);
        // Back leaves select mode and reports that it was handled.
        assertTrue(chat.consumesBackPress());
        assertFalse(chat.adapter.selectMode);
        new ItemActionCallback(chat, m3).onMenuItemClick(popup.getMenu().findItem(R.id.menu_delete));
        assertFalse(chat.messages.contains(m3));
        // reload counts the EmptyItem too: 23 texts, the file row and the EmptyItem make 25.
        assertEquals(25, reload().size());

        // clear history from the main menu: text messages, then files whose file is gone
        clearHistory(1);
        List<Item> left = reload();
        // Choice 1 removes only the texts, so the file row is all that remains, with no EmptyItem.
        assertEquals(1, left.size());
        assertEquals("gone.txt", left.get(0).path);
        // Choice 3 removes the file row, whose file does not exist, leaving nothing.
        clearHistory(3);
        assertEquals(0, reload().size());
    }

    @Test(timeout = 30000)
    public void olderPageAfterNewMessagesShowsNoRowTwice() throws Exception {
        // a divider and 19 texts fill the first page
        for (int i = 0; i < 19; i++) {
            // Together with the EmptyItem, these 19 texts make exactly 20 rows.
            service.addItem(received("old" + i));
        }
        awaitItem("old18");
        chat.messages.clear();
        chat.pageIndex = 0;
        chat.loadMessages();
        assertEquals(20, chat.messages.size());
        // two texts arrive, then the list reaches its top: there is no older page
        service.addItem(received("new0"));
        service.addItem(received("new1"));
        awaitItem("new1");
        // A second load after two new rows adds only those two: 20 + 2 = 22, with no old row
        // repeated.
        chat.loadMessages();
        assertEquals(22, chat.messages.size());
    }

    @Test(timeout = 30000)
    public void receivedFilesGoneFromStorageShowDeletedOnReload() throws Exception {
        // a received file and a received photo, completed (mask 4), whose files are gone: 24 = failed + deleted
        FileItem file = new FileItem();
        MediaItem photo = new MediaItem();
        for (FileItem row : new FileItem[]{file, photo}) {
            row.key = LogUtil.newId();
            row.sent = true;
            row.folder = "Peer";
            row.mask = 4;
        }
        file.path = "a.txt";
        // name is the on-disk path, under the cache dir and never written, so the reload finds the
        // file missing.
        file.name = new File(app.getCacheDir(), "a.txt").getPath();
        photo.path = "b.jpg";
        photo.name = new File(app.getCacheDir(), "b.jpg").getPath();
        service.addItem(file);
        service.addItem(photo);
        awaitItem("b.jpg");
        List<Item> reloaded = reload();
        assertEquals(24, find(reloaded, "a.txt").mask);
        assertEquals(24, find(reloaded, "b.jpg").mask);
    }

    private void clearHistory(int choice) {
        DataCenterActivity activity = activityController.get();
        androidx.appcompat.widget.PopupMenu menu = new androidx.appcompat.widget.PopupMenu(activity, chat.recyclerView);
        menu.inflate(R.menu.data_center_menu);
        // Calls the activity's menu handler directly, with the item taken from an inflated
        // data_center_menu.
        activity.onMenuItemClick(menu.getMenu().findItem(R.id.menu_clear_history));
        InfoDialog dialog = (InfoDialog) ShadowDialog.getLatestDialog();
        idle();
        // The dialog's list is measured and laid out by hand so that the row at choice has a view
        // holder to click.
        dialog.listView.measure(0, 0);
        dialog.listView.layout(0, 0, 400, 800);
        dialog.listView.findViewHolderForAdapterPosition(choice).itemView.performClick();
        // Picking a choice must close the dialog.
        assertFalse(dialog.isShowing());
    }

    private static Item received(String text) {
        Item item = new Item();
        item.key = LogUtil.newId();
        // sent true and folder Peer make this an incoming message from the peer; mask 4 matches
        // the stored rows.
        item.sent = true;
        item.folder = "Peer";
        item.path = text;
        item.mask = 4;
        return item;
    }

    // ---- the peer ----

    private static final class Received {
        int cmd;
        String message;
        String extra;
    }

    /** The identity block of the peer, then the strings, after a 12-byte header of cmd. */
    private PacketWriter packet(int cmd, String... strings) {
        // The identity fields are written in the order parseBody skips them: id, address, name,
        // type, model, an int 0, version, then a zero byte.
        PacketWriter writer = new PacketWriter(8192);
        writer.setCommand(cmd);
        writer.writeInt(peer.id);
        writer.writeString(peer.address);
        writer.writeString(peer.name);
        writer.writeInt(peer.type);
        writer.writeString(peer.model);
        writer.writeInt(0);
        writer.writeInt(peer.version);
        writer.writeByte((byte) 0);
        for (String s : strings) {
            writer.writeString(s);
        }
        // After build, buffer up to position holds the whole packet, which both senders copy.
        writer.build();
        return writer;
    }

    private void sendTcp(int cmd, String... strings) throws IOException {
        PacketWriter writer = packet(cmd, strings);
        // A new connection for each packet; closing it ends the message.
        try (Socket socket = new Socket(LOOPBACK, AppConfig.tcpPort)) {
            OutputStream out = socket.getOutputStream();
            // Four ASCII bytes go before the header, the same bytes acceptTcp reads back as the
            // int 0x66677371.
            out.write("fgsq".getBytes(StandardCharsets.US_ASCII));
            out.write(writer.buffer, 0, writer.position);
            out.flush();
        }
    }

    private void sendUdp(int cmd, String... strings) throws IOException {
        PacketWriter writer = packet(cmd, strings);
        byte[] out = new byte[writer.position + 4];
        System.arraycopy("fgsq".getBytes(StandardCharsets.US_ASCII), 0, out, 0, 4);
        for (int i = 0; i < writer.position; i++) {
            // Each byte after the four-byte prefix becomes (b - 1) XOR 0x45, which parseDatagram
            // reverses; e.g. 0x46 becomes 0x45 ^ 0x45 = 0x00, and 0x00 ^ 0x45 + 1 gives 0x46 back.
            out[i + 4] = (byte) ((writer.buffer[i] - 1) ^ 0x45);
        }
        try (DatagramSocket socket = new DatagramSocket(0, LOOPBACK)) {
            socket.send(new DatagramPacket(out, out.length, LOOPBACK, AppConfig.udpPort));
        }
    }

    /** One LAN connection from the app: magic, header, identity, message, extra. */
    /** Runs send with the UDP port pointed at a peer socket, and returns the datagram it got. */
    private Received receiveDatagram(Runnable send) throws IOException {
        try (DatagramSocket peerUdp = new DatagramSocket(0, LOOPBACK)) {
            peerUdp.setSoTimeout(8000);
            int appUdpPort = AppConfig.udpPort;
            // The app's UDP port is swapped for the test socket only while send runs; finally
            // restores it, so later datagrams reach the service again.
            AppConfig.udpPort = peerUdp.getLocalPort();
            try {
                send.run();
                byte[] buf = new byte[4096];
                DatagramPacket packet = new DatagramPacket(buf, buf.length);
                peerUdp.receive(packet);
                // packet.getLength, not the 4096-byte buffer, bounds the parse.
                return parseDatagram(buf, packet.getLength());
            } finally {
                AppConfig.udpPort = appUdpPort;
            }
        }
    }

    private Received acceptTcp() throws IOException {
        try (Socket socket = acceptWhileIdling()) {
            socket.setSoTimeout(8000);
            DataInputStream in = new DataInputStream(socket.getInputStream());
            // The first int must be the same four prefix bytes sendTcp writes.
            assertEquals(0x66677371, in.readInt());
            int cmd = in.readInt();
            // The second header int is skipped; the third gives the body length.
            in.readInt();
            byte[] body = new byte[in.readInt()];
            in.readFully(body);
            return parseBody(cmd, body);
        }
    }

    private Socket acceptWhileIdling() throws IOException {
        // A 100 ms accept timeout lets the main looper be idled between tries, since the app's
        // send may be queued on it; after about 8 s the last timeout is rethrown.
        peerServer.setSoTimeout(100);
        long end = System.currentTimeMillis() + 8000;
        while (true) {
            try {
                return peerServer.accept();
            } catch (java.net.SocketTimeoutException e) {
                idle();
                if (System.currentTimeMillis() > end) {
                    throw e;
                }
            }
        }
    }

    private static Received parseDatagram(byte[] buf, int length) throws IOException {
        assertEquals("fgsq", new String(buf, 0, 4, StandardCharsets.US_ASCII));
        // The four prefix bytes are sent unscrambled; only the bytes after them are decoded.
        byte[] data = new byte[length - 4];
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) ((byte) (buf[i + 4] ^ 0x45) + 1);
        }
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
        int cmd = in.readInt();
        in.readInt();
        byte[] body = new byte[in.readInt()];
        in.readFully(body);
        return parseBody(cmd, body);
    }

    private static Received parseBody(int cmd, byte[] body) throws IOException {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(body));
        // Skips the identity block in the order packet() writes it; message and extra are the next
        // two strings.
        in.readInt();
        readString(in);
        readString(in);
        in.readInt();
        readString(in);
        in.readInt();
        in.readInt();
        in.readByte();
        Received received = new Received();
        received.cmd = cmd;
        received.message = readString(in);
        received.extra = readString(in);
        return received;
    }

    private static String readString(DataInputStream in) throws IOException {
        // Each string is an int byte length followed by that many UTF-8 bytes.
        byte[] bytes = new byte[in.readInt()];
        in.readFully(bytes);
        return new String(bytes, StandardCharsets.UTF_8);
    }

    // ---- helpers ----

    /** All stored rows, read back page by page as the chat does. */
    private List<Item> reload() {
        chat.messages.clear();
        chat.pageIndex = 0;
        int before;
        // Loads pages until a call adds no rows, starting with the newest.
        do {
            before = chat.messages.size();
            chat.loadMessages();
        } while (chat.messages.size() > before);
        return new ArrayList<>(chat.messages);
    }

    private static Item find(List<Item> items, String text) {
        for (Item item : items) {
            if (text.equals(item.path)) {
                return item;
            }
        }
        // fail throws, so the null return is never reached.
        fail("no message " + text + " in " + items.size() + " rows");
        return null;
    }

    private Item awaitItem(String text) throws InterruptedException {
        // A one-slot array lets the lambda hand the matching item back.
        Item[] found = new Item[1];
        awaitTrue("message " + text, () -> {
            for (Item item : chat.messages) {
                if (text.equals(item.path)) {
                    found[0] = item;
                    return true;
                }
            }
            return false;
        });
        return found[0];
    }

    private static void awaitTrue(String what, BooleanSupplier condition) throws InterruptedException {
        // Allows up to 8 s, sleeping 20 ms and idling the main looper between checks so that
        // posted UI updates reach chat.messages.
        long end = System.currentTimeMillis() + 8000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            Thread.sleep(20);
            idle();
        }
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static int freeTcpPort() throws IOException {
        // Binding port 0 lets the system choose a port; the socket is closed so that the service
        // can bind the number.
        try (ServerSocket socket = new ServerSocket(0, 1, LOOPBACK)) {
            return socket.getLocalPort();
        }
    }

    private static int freeUdpPort() throws IOException {
        try (DatagramSocket socket = new DatagramSocket(0, LOOPBACK)) {
            return socket.getLocalPort();
        }
    }
}
