/*
 * Drives the app's LAN transfers end to end: each test starts DataCenterActivity and LANService on
 * free loopback ports, then plays the other device with raw sockets, writing or reading the wire
 * format by hand. An offer starts with MAGIC, an identity packet from the device manager, command
 * 1111, a zero int and a length-prefixed JSON list of key, path and size. The answer is a "1" or
 * "0" line, after which each file goes as its key, a long length and the bytes, and is
 * acknowledged by its key on its own line. Results are checked in files under the receive folder
 * and in chat rows, whose mask and thumbPath hold the outcome. While polling, await pumps the main
 * looper through StartApp.idle, so UI effects of background transfers show up there.
 */
package app.lan.net;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.View;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.valdavex.lanshare.R;
import com.valdavex.lanshare.StartApp;
import com.valdavex.lanshare.activity.DataCenterActivity;
import com.valdavex.lanshare.activity.FileSyncManagerActivity;
import com.valdavex.lanshare.activity.preview.ReviewImages;
import com.valdavex.lanshare.service.LANService;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.DatagramSocket;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.function.BooleanSupplier;

import app.base.BackgroundTask;
import app.base.BaseActivity;
import app.data.MediaCaches;
import app.datacenter.ItemActionCallback;
import app.datacenter.media.MediaStoreProvider;
import app.datacenter.media.PhotoFolderCallback;
import app.datacenter.media.PhotoFragment;
import app.datacenter2.ChatFragment;
import app.db.FileSyncDbHelper;
import app.device.Device;
import app.dialog.DeviceSelectDialog;
import app.dialog.InfoDialog;
import app.io.PacketWriter;
import app.model.FileItem;
import app.model.FolderItem;
import app.model.Item;
import app.model.ApkItem;
import app.ui.gallery.ItemClickListener;

/** Files and folders between the app and a peer played by the test over loopback. */
@RunWith(RobolectricTestRunner.class)
public class FileTransferTest {
    /**
     * Each test gets its own receive folder and source files, removed afterwards.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * The port LANService listens on; the played peer connects here to push files.
     */
    int tcpPort;
    File receive;
    LANService service;

    /**
     * The receive path is stored before the app starts, so incoming files land in the temporary
     * folder.
     */
    @Before
    public void start() throws IOException {
        receive = tmp.newFolder("receive");
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("filePath", receive.getPath()).commit();
        // Binding port 0 picks free ports, and try-with-resources closes both probe sockets before
        // startApp, so LANService can bind the same numbers.
        try (ServerSocket tcp = new ServerSocket(0); DatagramSocket udp = new DatagramSocket(0)) {
            tcpPort = tcp.getLocalPort();
            StartApp.usePorts(tcpPort, udp.getLocalPort());
        }
        service = startApp();
    }

    /** The main screen after consent and permission, with LANService running on real sockets. */
    static LANService startApp() {
        // The consent flags and storage permission are set before the activity is built, because
        // setup runs only once here.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("privacy_agree", true).putInt("privacy_version", 1).commit();
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.MANAGE_EXTERNAL_STORAGE);
        Robolectric.buildActivity(DataCenterActivity.class).setup();
        StartApp.idle(0);
        // If the activity started a service, its intent is reused; otherwise a plain LANService
        // intent is built, so the service starts either way.
        Intent intent = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        if (intent == null) {
            intent = new Intent(RuntimeEnvironment.getApplication(), LANService.class);
        }
        // startCommand passes no flags and start id 1; the method returns the static
        // LANService.instance, not the controller's object.
        Robolectric.buildService(LANService.class, intent).create().startCommand(0, 1);
        StartApp.idle(0);
        return LANService.instance;
    }

    @After
    public void stop() {
        // The null check lets teardown run even when start failed before a service existed;
        // onDestroy is called directly so the service does not outlive its test.
        if (LANService.instance != null) {
            LANService.instance.onDestroy();
        }
    }

    /**
     * id and port are both the given port, so two peers in one test differ by port; type, model
     * and version are fixed test values.
     */
    static Device peer(int port) {
        Device peer = new Device();
        peer.id = port;
        peer.port = port;
        peer.address = "127.0.0.1";
        peer.name = "Peer";
        peer.type = 1;
        peer.model = "test";
        peer.version = 4;
        return peer;
    }

    /**
     * Seeding Random with the size makes content repeatable per length: two calls with 10 give the
     * same bytes, and size 0 gives the empty array used for an empty file.
     */
    static byte[] randomBytes(int size) {
        byte[] data = new byte[size];
        new Random(size).nextBytes(data);
        return data;
    }

    /**
     * The chat fragment's live message list, reached statically through DataCenterActivity.
     */
    static List<Item> chat() {
        return DataCenterActivity.chatFragment.messages;
    }

    /**
     * Returns the first FileItem with this path whose sent flag equals the argument, or null; the
     * tests look incoming rows up with true and outgoing ones with false.
     */
    static FileItem row(String path, boolean received) {
        for (Item item : chat()) {
            if (item instanceof FileItem && path.equals(item.path) && item.sent == received) {
                return (FileItem) item;
            }
        }
        return null;
    }

    /** Runs the main looper until the condition holds (at most 10 s). */
    static void await(BooleanSupplier condition) throws InterruptedException {
        // At most 1000 rounds of a 10 ms idle plus a 10 ms sleep; the closing assert evaluates the
        // condition once more, so a timeout fails the test instead of passing silently.
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            StartApp.idle(10);
            Thread.sleep(10);
        }
        assertTrue(condition.getAsBoolean());
    }

    /**
     * A 300000-byte file, a 10-byte one and an empty one cover a large payload, a tiny one and
     * zero length, under Docs and Docs/sub, which do not exist yet in receive.
     */
    @Test(timeout = 30000)
    public void fileAndFolderArriveWholeAfterTheUserAccepts() throws Exception {
        byte[] a = randomBytes(300000);
        byte[] b = randomBytes(10);
        byte[] c = randomBytes(0);
        String[] paths = {"a.bin", "Docs/b.txt", "Docs/sub/c.txt"};
        byte[][] contents = {a, b, c};
        try (Socket socket = new Socket("127.0.0.1", tcpPort)) {
            DataOutputStream out = new DataOutputStream(socket.getOutputStream());
            DataInputStream in = new DataInputStream(socket.getInputStream());
            // Order matters: MAGIC, then an identity packet for a peer at port 4000 under 1107,
            // then 1111, a zero int and the offer; only the first position bytes of the built
            // array are sent.
            out.writeInt(LANService.MAGIC);
            PacketWriter identity = service.deviceManager.createPacket(peer(4000), 1024);
            identity.setCommand(1107);
            out.write(identity.build(), 0, identity.position);
            out.writeInt(1111);
            out.writeInt(0);
            // Each entry's key, k0 to k2, is what the file header and the acknowledgement later
            // echo.
            JSONArray offer = new JSONArray();
            for (int i = 0; i < paths.length; i++) {
                JSONObject entry = new JSONObject();
                entry.put("key", "k" + i);
                entry.put("path", paths[i]);
                entry.put("size", contents[i].length);
                offer.add(entry);
            }
            writeString(out, offer.toJSONString());
            out.flush();

            // The chat asks the user (Msg 1201), who accepts
            await(() -> ShadowDialog.getLatestDialog() instanceof InfoDialog && ShadowDialog.getLatestDialog().isShowing()
                    && String.valueOf(((InfoDialog) ShadowDialog.getLatestDialog()).message).contains("Peer"));
            // Requiring "Peer" in the dialog message ties it to this sender; the right button
            // accepts, and the app answers with the line "1".
            StartApp.clickDialog(R.id.info_layout_right);
            assertEquals("1", readLine(in));

            // Files go in offer order as key, long length and bytes; the empty file sends length 0
            // and nothing after it.
            for (int i = 0; i < paths.length; i++) {
                writeString(out, "k" + i);
                out.writeLong(contents[i].length);
                out.write(contents[i]);
            }
            out.flush();
            List<String> acks = new ArrayList<>();
            String line;
            // Reads acknowledgement lines until the app closes the socket, so the list holds one
            // key per file in arrival order.
            while ((line = readLine(in)) != null) {
                acks.add(line);
            }
            assertEquals(Arrays.asList("k0", "k1", "k2"), acks);
        }
        // Paths with slashes must be recreated under receive, and byte equality also covers the
        // zero-length file.
        for (int i = 0; i < paths.length; i++) {
            assertArrayEquals(contents[i], Files.readAllBytes(new File(receive, paths[i]).toPath()));
        }
        // The last file's row reaching mask 4 is the signal; then every row must show mask 4, the
        // text Done and the sender's name as folder.
        await(() -> row("Docs/sub/c.txt", true) != null && row("Docs/sub/c.txt", true).mask == 4);
        for (String path : paths) {
            FileItem row = row(path, true);
            assertEquals(4, row.mask);
            assertEquals("Done", row.thumbPath);
            assertEquals("Peer", row.folder);
        }
    }

    /**
     * The FolderItem holds the absolute folder path in name and the bare folder name in path, so
     * offer paths are relative to the folder's parent, e.g. Album/x.txt and Album/inner/y.txt.
     */
    @Test(timeout = 30000)
    public void theAppSendsAFolderWithItsRelativePaths() throws Exception {
        File folder = tmp.newFolder("Album");
        Files.write(new File(folder, "x.txt").toPath(), randomBytes(5000));
        new File(folder, "inner").mkdir();
        Files.write(new File(folder, "inner/y.txt").toPath(), randomBytes(7));
        FolderItem item = new FolderItem();
        item.name = folder.getPath();
        item.path = folder.getName();
        try (ServerSocket server = new ServerSocket(0)) {
            Device target = peer(server.getLocalPort());
            // The target listens on a fresh server socket; sendFiles connects out to it, and
            // accept below gets the app's connection.
            service.sendFiles(service.deviceManager.localDeviceFor(target), target, Collections.singletonList(item));
            try (Socket socket = server.accept()) {
                DataInputStream in = new DataInputStream(socket.getInputStream());
                DataOutputStream out = new DataOutputStream(socket.getOutputStream());
                // The identity packet is passed over: after its command come an int and a
                // length-prefixed body, neither checked.
                assertEquals(LANService.MAGIC, in.readInt());
                assertEquals(1107, in.readInt());
                in.readInt();
                in.skipBytes(in.readInt());
                assertEquals(1111, in.readInt());
                assertEquals(0, in.readInt());
                JSONArray offer = JSON.parseArray(readString(in));
                // The folder expands into its two files, not one entry for the folder itself.
                assertEquals(2, offer.size());
                // "1\n" accepts, the same answer the app itself gives when its user accepts.
                out.write("1\n".getBytes());
                out.flush();
                for (int i = 0; i < offer.size(); i++) {
                    String key = readString(in);
                    byte[] data = new byte[(int) in.readLong()];
                    in.readFully(data);
                    String path = offer.getJSONObject(i).getString("path");
                    // Each header must arrive in offer order, with the key of the matching entry;
                    // the bytes are compared against the file found under the folder's parent.
                    assertEquals(key, offer.getJSONObject(i).getString("key"));
                    assertArrayEquals(Files.readAllBytes(new File(folder.getParentFile(), path).toPath()), data);
                    out.write((key + "\n").getBytes());
                }
                out.flush();
            }
        }
        // Outgoing rows are keyed by path relative to the folder's parent and looked up with
        // false.
        await(() -> row("Album/inner/y.txt", false) != null && row("Album/inner/y.txt", false).mask == 4
                && row("Album/x.txt", false).mask == 4);
    }

    /**
     * A 32 MiB file lets the peer stop after 64 KiB with most of the file still pending when the
     * user cancels.
     */
    @Test(timeout = 30000)
    public void aCancelledTransferStops() throws Exception {
        File big = tmp.newFile("big.bin");
        int size = 32 * 1024 * 1024;
        Files.write(big.toPath(), new byte[size]);
        FileItem item = new FileItem();
        item.name = big.getPath();
        item.path = big.getName();
        long received = 0;
        try (ServerSocket server = new ServerSocket(0)) {
            Device target = peer(server.getLocalPort());
            service.sendFiles(service.deviceManager.localDeviceFor(target), target, Collections.singletonList(item));
            try (Socket socket = server.accept()) {
                socket.setSoTimeout(10000); // a transfer that does not stop ends the read, not the run
                DataInputStream in = new DataInputStream(socket.getInputStream());
                // Reads past MAGIC, the identity packet, 1111, the zero int and the offer without
                // checking them, then accepts.
                in.readInt();
                in.readInt();
                in.readInt();
                in.skipBytes(in.readInt());
                in.readInt();
                in.readInt();
                readString(in);
                socket.getOutputStream().write("1\n".getBytes());
                // After the key string, the announced length must be the whole file.
                readString(in);
                assertEquals(size, in.readLong());
                byte[] buf = new byte[65536];
                // Reading a full 64 KiB first shows data is flowing before the cancel.
                in.readFully(buf);
                received += buf.length;

                // The user cancels from the row's menu
                await(() -> row("big.bin", false) != null);
                FileItem row = row("big.bin", false);
                // A non-null transferState shows the row is bound to a live transfer, which is
                // what the cancel item acts on.
                assertNotNull(row.transferState);
                // Invokes the row's menu handler with the cancel item's id, as a tap on that entry
                // would.
                new ItemActionCallback(DataCenterActivity.chatFragment, row)
                        .onMenuItemClick(new RoboMenuItem(ItemActionCallback.MENU_CANCEL_TRANSFER));
                int n;
                try {
                    // Drains what the app had already sent until it closes the stream; the total
                    // staying below size shows the send stopped early.
                    while ((n = in.read(buf)) > 0) {
                        received += n;
                    }
                } catch (IOException ended) {
                    // a reset also ends it
                }
            }
        }
        assertTrue(received < size);
        // A cancelled row ends with mask 8 and the cancel text in thumbPath.
        await(() -> row("big.bin", false).mask == 8);
        assertEquals("Transfer cancelled", row("big.bin", false).thumbPath);
    }

    /**
     * Registers MediaStoreProvider under the MediaStore authority, so queries and change
     * notifications in this test reach the provider that addPhoto fills.
     */
    @Test(timeout = 40000)
    public void aMediaSyncSendsANewPhotoOnce() throws Exception {
        Robolectric.buildContentProvider(MediaStoreProvider.class).create(MediaStore.AUTHORITY);
        File folder = tmp.newFolder("DCIM");
        // DATE_ADDED is in seconds, hence the division; one.jpg is dated 1000 s back, two.jpg
        // later 10 s ahead.
        long now = System.currentTimeMillis() / 1000;
        addPhoto(new File(folder, "one.jpg"), now - 1000);
        // This device is the peer: its own TCP port under the name the task keeps
        Device me = peer(tcpPort);
        me.name = "Me";
        service.deviceManager.devices.put("127.0.0.1:" + tcpPort, me);
        // Index 1 on both pagers puts the photo page, fragments.get(1), on screen before the
        // refresh.
        StartApp.bindServices();
        PhotoFragment photos = (PhotoFragment) ((DataCenterActivity) BaseActivity.currentActivity).filesFragment.fragments.get(1);
        ((DataCenterActivity) BaseActivity.currentActivity).pager.setCurrentItem(1, false);
        ((DataCenterActivity) BaseActivity.currentActivity).filesFragment.viewPager.setCurrentItem(1, false);
        photos.reloadMedia(true); // pull to refresh
        // Waits until the folder list built from the provider's rows is filled.
        await(() -> photos.folders != null && !photos.folders.isEmpty());

        // The folder's long-press menu: sync with a device (modes 11 and 10)
        new ItemActionCallback(new PhotoFolderCallback(photos), photos.folders.get(0)).onItemClick(0);
        ((DeviceSelectDialog) ShadowDialog.getLatestDialog()).listener.onDeviceSelected(me);
        // The first sync sends the photo already present.
        await(() -> row("one.jpg", true) != null && row("one.jpg", true).mask == 4);
        // One saved sync task is the one just created.
        assertEquals(1, new FileSyncDbHelper(service).loadAllFiles().size());

        // The received photo opens from its chat row in ReviewImages
        ChatFragment chatPage = DataCenterActivity.chatFragment;
        FileItem received = row("one.jpg", true);
        // Clicking the received row must start ReviewImages with the file's path under receive as
        // the first pending item.
        new ItemClickListener(chatPage.adapter, received, chatPage.messages.indexOf(received)).onClick(null);
        Intent opened = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(ReviewImages.class.getName(), opened.getComponent().getClassName());
        assertEquals(new File(receive, "one.jpg").getPath(), ReviewImages.pendingItems.get(0).name);

        // two.jpg is dated after the first sync, and the change notification is what makes the
        // sync look again.
        addPhoto(new File(folder, "two.jpg"), now + 10);
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        resolver.notifyChange(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null);
        await(() -> row("two.jpg", true) != null && row("two.jpg", true).mask == 4);
        // Byte equality shows the photo arrived whole.
        assertArrayEquals(Files.readAllBytes(new File(folder, "two.jpg").toPath()), Files.readAllBytes(new File(receive, "two.jpg").toPath()));

        // Another change offers it again; the peer has it already
        resolver.notifyChange(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null);
        // A second notification with nothing new ends in this toast rather than a transfer, and
        // receive still holds only the two files.
        await(() -> "No new media to sync".equals(ShadowToast.getTextOfLatestToast()));
        String[] names = receive.list();
        // File.list gives no set order, so the names are sorted before comparing.
        Arrays.sort(names);
        assertEquals(Arrays.asList("one.jpg", "two.jpg"), Arrays.asList(names));

        // The sync manager lists the task and deletes it
        FileSyncManagerActivity manager = Robolectric
                .buildActivity(FileSyncManagerActivity.class).setup().get();
        // The manager lists the one task.
        assertEquals(1, manager.adapter.getItemCount());
        // Measuring and laying out the RecyclerView at phone size makes it bind a holder for
        // position 0; without layout, findViewHolderForAdapterPosition returns null.
        manager.recyclerView.measure(1080, 1920);
        manager.recyclerView.layout(0, 0, 1080, 1920);
        ((FileSyncManagerActivity.DeviceAdapter.DeviceViewHolder)
                manager.recyclerView.findViewHolderForAdapterPosition(0)).deleteButton.performClick();
        // Deleting removes the task from the table and shows the empty layout.
        assertEquals(0, new FileSyncDbHelper(service).loadAllFiles().size());
        assertEquals(View.VISIBLE, manager.emptyLayout.getVisibility());
    }

    @Test(timeout = 30000)
    public void theNewItemsNoticeReachesThePeer() throws Exception {
        Device me = peer(tcpPort);
        JSONArray items = JSON.parseArray("[{\"path\":\"x.jpg\"},{\"path\":\"y.mp4\"}]");
        // A BackgroundTask with the file sender, a list of paths and this device as target sends
        // the notice to the app itself; it shows as a chat row whose path joins the item paths
        // with newlines.
        new BackgroundTask(service.fileSender, items, me).run();
        await(() -> !chat().isEmpty() && "x.jpg\ny.mp4".equals(chat().get(chat().size() - 1).path));
    }

    static void addPhoto(File file, long added) throws IOException {
        // The length is (added % 1000) + 100 bytes, so photos with different dates differ in size
        // and, through the seeded randomBytes, in content; now - 1000 and now + 10 always differ
        // by 10 modulo 1000.
        Files.write(file.toPath(), randomBytes((int) (added % 1000) + 100));
        ContentValues row = new ContentValues();
        row.put(MediaStore.MediaColumns.DATA, file.getPath());
        row.put(MediaStore.MediaColumns.DISPLAY_NAME, file.getName());
        row.put(MediaStore.MediaColumns.SIZE, file.length());
        row.put(MediaStore.MediaColumns.DATE_ADDED, added);
        row.put(MediaStore.MediaColumns.DATE_MODIFIED, added);
        row.put(MediaStore.MediaColumns.MIME_TYPE, "image/jpeg");
        // A fixed bucket id named after the parent folder puts every photo in one album.
        row.put(MediaStore.Images.ImageColumns.BUCKET_ID, 7);
        row.put(MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME, file.getParentFile().getName());
        RuntimeEnvironment.getApplication().getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, row);
    }

    @Test(timeout = 30000)
    public void appUpdatesFromTheMenuToastTheCountAndAPeersAppListGetsTheAcceptedApps() throws Exception {
        List<ApkItem> apps = new ArrayList<>();
        String[][] mine = {{"com.a", "5"}, {"com.b", "3"}, {"com.c", "1"}};
        for (String[] app : mine) {
            ApkItem item = new ApkItem();
            File apk = tmp.newFile(app[0] + ".apk");
            Files.write(apk.toPath(), randomBytes(2000));
            item.name = apk.getPath();
            item.path = app[0] + ".apk";
            item.packageName = app[0];
            item.versionCode = Integer.parseInt(app[1]);
            // value holds the version name text, e.g. "5.0" for code 5.
            item.value = app[1] + ".0";
            apps.add(item);
        }
        // Setting MediaCaches.apps makes these three apks, with codes 5, 3 and 1, the list this
        // device reports and offers.
        MediaCaches.apps = apps;
        // The user asks a device for app updates (menu entry, then the device): this device's app
        // list goes as 1108, and the count of the device's answer is toasted
        try (ServerSocket server = new ServerSocket(0)) {
            Device other = peer(server.getLocalPort());
            ((DataCenterActivity) BaseActivity.currentActivity).onMenuItemClick(new RoboMenuItem(R.id.menu_app_updates));
            ((DeviceSelectDialog) ShadowDialog.getLatestDialog()).listener.onDeviceSelected(other);
            try (Socket socket = server.accept()) {
                DataInputStream in = new DataInputStream(socket.getInputStream());
                // The outgoing 1108 request is the identity packet, three ints, then a JSON list
                // of this device's apps with packageName and versionCode.
                assertEquals(LANService.MAGIC, in.readInt());
                assertEquals(1108, in.readInt());
                in.readInt();
                in.skipBytes(in.readInt());
                in.readInt();
                in.readInt();
                in.readInt();
                JSONArray sent = JSON.parseArray(readString(in));
                assertEquals(3, sent.size());
                assertEquals("com.a", sent.getJSONObject(0).getString("packageName"));
                assertEquals(5, sent.getJSONObject(0).getIntValue("versionCode"));
                // The reply is a bare 1108 packet listing only com.b at code 4, so the toasted
                // count comes from this one-entry answer; only the first position bytes are
                // written.
                PacketWriter reply = new PacketWriter(100);
                reply.setCommand(1108);
                reply.writeBytes("[{\"packageName\":\"com.b\",\"versionCode\":4}]".getBytes("UTF-8"));
                socket.getOutputStream().write(reply.build(), 0, reply.position);
            }
            await(() -> "\u5728Peer\u4e2d\u627e\u52301\u4e2a\u66f4\u65b0".equals(ShadowToast.getTextOfLatestToast()));
        }
        // A device asks this one: the apps it has in a newer version are named, and sent once accepted
        JSONArray theirs = JSON.parseArray("[{\"packageName\":\"com.a\",\"versionCode\":4},{\"packageName\":\"com.b\",\"versionCode\":3},"
                + "{\"packageName\":\"com.c\",\"versionCode\":0},{\"packageName\":\"com.z\",\"versionCode\":1}]");
        // The identity packet carries this server's port, and the app connects there with the
        // files once its user accepts.
        try (ServerSocket server = new ServerSocket(0)) {
            try (Socket socket = new Socket("127.0.0.1", tcpPort)) {
                DataOutputStream out = new DataOutputStream(socket.getOutputStream());
                DataInputStream in = new DataInputStream(socket.getInputStream());
                out.writeInt(LANService.MAGIC);
                PacketWriter packet = service.deviceManager.createPacket(peer(server.getLocalPort()), 4096);
                packet.setCommand(1108);
                out.write(packet.build(), 0, packet.position);
                // The writer is reset and reused, so the JSON list follows the identity packet as
                // a second 1108 packet.
                packet.reset();
                packet.writeBytes(theirs.toJSONString().getBytes("UTF-8"));
                out.write(packet.build(), 0, packet.position);
                out.flush();
                // The answer comes back on the same socket: command, two ints, then the list.
                assertEquals(1108, in.readInt());
                in.readInt();
                in.readInt();
                JSONArray updates = JSON.parseArray(readString(in));
                assertEquals(2, updates.size());
                assertEquals("com.a", updates.getJSONObject(0).getString("packageName"));
                assertEquals("com.c", updates.getJSONObject(1).getString("packageName"));
            }
            // The app asks its user (Msg 1213) to send them; accepted, they go as files
            await(() -> ShadowDialog.getLatestDialog() instanceof InfoDialog && ShadowDialog.getLatestDialog().isShowing()
                    && String.valueOf(((InfoDialog) ShadowDialog.getLatestDialog()).message).contains("2"));
            // Accepting the dialog whose message contains the count 2 makes the app offer both
            // apks, named by package, to the asker's server.
            StartApp.clickDialog(R.id.info_layout_right);
            try (Socket socket = server.accept()) {
                DataInputStream in = new DataInputStream(socket.getInputStream());
                in.readInt();
                assertEquals(1107, in.readInt());
                in.readInt();
                in.skipBytes(in.readInt());
                assertEquals(1111, in.readInt());
                in.readInt();
                JSONArray offer = JSON.parseArray(readString(in));
                assertEquals("com.a.apk", offer.getJSONObject(0).getString("path"));
                assertEquals("com.c.apk", offer.getJSONObject(1).getString("path"));
                // "0\n" refuses the offer, so no file data follows.
                socket.getOutputStream().write("0\n".getBytes());
            }
        }
        // A refused send ends with mask 8 and "Refused" in thumbPath.
        await(() -> row("com.c.apk", false) != null && "Refused".equals(row("com.c.apk", false).thumbPath));
        assertEquals(8, row("com.c.apk", false).mask);
    }

    /**
     * A 4-byte big-endian byte count, then the UTF-8 bytes; "k0" goes as 0, 0, 0, 2 followed by
     * two bytes, and counting bytes rather than chars keeps non-ASCII paths correct.
     */
    static void writeString(DataOutputStream out, String text) throws IOException {
        byte[] bytes = text.getBytes("UTF-8");
        out.writeInt(bytes.length);
        out.write(bytes);
    }

    /**
     * Inverse of writeString; readFully blocks until all bytes arrive or throws EOFException if
     * the stream ends first.
     */
    static String readString(DataInputStream in) throws IOException {
        byte[] bytes = new byte[in.readInt()];
        in.readFully(bytes);
        return new String(bytes, "UTF-8");
    }

    /**
     * Reads byte by byte up to a newline, which is dropped; each byte becomes one char, so only
     * ASCII lines read correctly.
     */
    static String readLine(InputStream in) throws IOException {
        StringBuilder line = new StringBuilder();
        int c;
        while ((c = in.read()) != -1 && c != '\n') {
            line.append((char) c);
        }
        // null only when the stream ends before any byte; a last line without a newline is still
        // returned, e.g. "k2" then close gives "k2", then null.
        return c == -1 && line.length() == 0 ? null : line.toString();
    }
}
