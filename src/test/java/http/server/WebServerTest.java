/*
 * Runs the LAN service with its web server on free ports and acts as a browser over raw sockets,
 * asserting the status lines, headers and bodies of HTTP and WebSocket exchanges. A MainScreen
 * subclass stands in as the current activity and captures the messages the service sends to the
 * main screen, which the tests read after idling the main looper. approvedToken performs the
 * approval steps most tests begin with. request reads each reply until the server closes the
 * connection, then splits it into status, head and body. The tests cover access control, ranged
 * download, multipart upload, shared-folder limits, thumbnails, long names, share-link expiry and
 * WebSocket framing.
 */
package http.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Looper;
import android.os.Message;
import android.provider.MediaStore;
import android.util.Base64;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.valdavex.lanshare.activity.DataCenterActivity;
import com.valdavex.lanshare.activity.WebClientManagerActivity;
import com.valdavex.lanshare.service.LANService;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import app.base.BaseActivity;
import app.config.AppConfig;
import app.datacenter.media.MediaStoreProvider;
import app.dialog.AddressDialog;
import app.db.TokenDbHelper;
import app.device.Device;
import app.io.ValidDaysListener;
import app.model.FileItem;
import app.model.Item;
import share.ClientRegistry;

/** The web side over loopback: a browser played by raw sockets on the service's TCP port. */
@RunWith(RobolectricTestRunner.class)
public class WebServerTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    ServiceController<LANService> controller;
    LANService service;
    /**
     * The list is filled from the service's threads and read by the test thread, hence a
     * copy-on-write list.
     */
    final List<Message> messages = new CopyOnWriteArrayList<>();

    /** The main screen, reduced to the messages the service hands it. */
    public static class MainScreen extends DataCenterActivity {
        List<Message> sink;

        @Override
        public void sendMessage(Message msg) {
            // Stores a copy made by Message.obtain instead of the passed object. The activity is
            // never started, so this list is the only place the message goes.
            sink.add(Message.obtain(msg));
        }
    }

    static int freePort() throws IOException {
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    @Before
    public void start() throws Exception {
        AppConfig.tcpPort = freePort();
        // A free TCP port number is reused for UDP, since the probe bind only serves to choose a
        // number.
        AppConfig.udpPort = freePort();
        AppConfig.savePath = tmp.newFolder("receive").getPath();
        // With the web server on and openFreePassword off, unknown browsers are refused until
        // approved, which approvedToken relies on.
        AppConfig.webServerEnabled = true;
        AppConfig.openFreePassword = false;
        controller = Robolectric.buildService(LANService.class).create();
        service = controller.get();
        MainScreen screen = new MainScreen();
        screen.sink = messages;
        // The service reaches the main screen through BaseActivity.currentActivity, so its
        // messages land in the messages list.
        BaseActivity.currentActivity = screen;
    }

    @After
    public void stop() {
        // Cleared so the next test does not start with this screen as the current activity.
        BaseActivity.currentActivity = null;
        controller.destroy();
    }

    static class Reply {
        int status;
        String head;
        byte[] body;

        String text() {
            return new String(body, StandardCharsets.UTF_8);
        }
    }

    Socket open() throws IOException {
        IOException last = null;
        // Up to 50 tries, 100 ms apart, cover the time before the server accepts connections. The
        // last failure is rethrown.
        for (int i = 0; i < 50; i++) {
            try {
                Socket socket = new Socket("127.0.0.1", AppConfig.tcpPort);
                // A five-second read timeout keeps a stuck reply from running on toward the
                // 30-second test timeout.
                socket.setSoTimeout(5000);
                return socket;
            } catch (IOException e) {
                last = e;
                try {
                    Thread.sleep(100);
                } catch (InterruptedException ignored) {
                }
            }
        }
        throw last;
    }

    Reply request(String head, byte[] body) throws IOException {
        try (Socket socket = open()) {
            OutputStream out = socket.getOutputStream();
            out.write(head.getBytes(StandardCharsets.UTF_8));
            if (body != null) out.write(body);
            out.flush();
            // The reply is read to end of stream, so request expects the server to close the
            // connection after each answer.
            ByteArrayOutputStream all = new ByteArrayOutputStream();
            InputStream in = socket.getInputStream();
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) != -1) all.write(buf, 0, n);
            byte[] bytes = all.toByteArray();
            // ISO-8859-1 maps each byte to one char, so the index of the blank line is also its
            // byte offset, and the body can be cut from the raw bytes.
            String text = new String(bytes, StandardCharsets.ISO_8859_1);
            int end = text.indexOf("\r\n\r\n");
            Reply reply = new Reply();
            reply.head = text.substring(0, end);
            // The status is the second word of the status line, for example 206 from "HTTP/1.1 206
            // Partial Content".
            reply.status = Integer.parseInt(reply.head.split(" ")[1]);
            reply.body = java.util.Arrays.copyOfRange(bytes, end + 4, bytes.length);
            return reply;
        }
    }

    Reply get(String path, String... headers) throws IOException {
        StringBuilder head = new StringBuilder("GET " + path + " HTTP/1.1\r\nHost: 127.0.0.1\r\n");
        // Each extra header gets its own CRLF, and the final empty line ends the head.
        for (String h : headers) head.append(h).append("\r\n");
        return request(head.append("\r\n").toString(), null);
    }

    /**
     * A new browser asks with its token and the app is asked (message 1209); a token the token database
     * marks passed lets the browser in.
     */
    String approvedToken() throws IOException {
        // An unknown token is refused with pass false and makes the service ask the app.
        assertEquals("{\"pass\":false}", get("/pass?token=fedcba9876543210fedcba9876543210").text());
        // The question reaches the main screen as a posted message, so the looper must run before
        // the messages list is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1209, messages.get(0).what);
        String token = "0123456789abcdef0123456789abcdef";
        // Writing the token straight into the database takes the place of the user's approval, and
        // the next pass check finds it.
        new TokenDbHelper(service).insertToken(token, false, 1, "127.0.0.1", "");
        assertEquals("{\"pass\":true}", get("/pass?token=" + token).text());
        return token;
    }

    @Test(timeout = 30000)
    public void aBrowserGetsInOnlyWithAnApprovedToken() throws Exception {
        Files.write(new File(AppConfig.savePath, "a.txt").toPath(), "hello".getBytes());
        // Without a passed token, the file list redirects to the root page, which needs no token
        // itself.
        Reply denied = get("/files?token=nobody");
        assertEquals(302, denied.status);
        assertTrue(denied.head.contains("Location: /"));
        assertEquals(200, get("/").status);

        String token = approvedToken();
        Reply files = get("/files?token=" + token);
        assertEquals(200, files.status);
        // a.txt is the only file in savePath, so it is the first entry.
        assertEquals("a.txt", JSON.parseObject(files.text()).getJSONArray("list").getJSONObject(0).getString("name"));
    }

    @Test(timeout = 30000)
    public void aBrowserAtAnAddressAddedInTheManagerGetsInUnasked() throws Exception {
        Activity main = BaseActivity.currentActivity;
        WebClientManagerActivity manager = Robolectric.buildActivity(WebClientManagerActivity.class).setup().get();
        manager.addButton.performClick();
        AddressDialog dialog = (AddressDialog) ShadowDialog.getLatestDialog();
        dialog.addressEdit.setText("127.0.0.1");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, manager.records.size());
        // Restoring the captured activity after building the manager keeps the service's messages
        // going to the list.
        BaseActivity.currentActivity = main;

        String token = "fedcba9876543210fedcba9876543210";
        // Any token from the added address passes at once, and no approval question is sent, as
        // the empty list shows.
        assertEquals("{\"pass\":true}", get("/pass?token=" + token).text());
        assertEquals(200, get("/files?token=" + token).status);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(messages.isEmpty());
    }

    @Test(timeout = 30000)
    public void aDownloadWithRangeAndAnUpload() throws Exception {
        File file = new File(AppConfig.savePath, "data.bin");
        Files.write(file.toPath(), "0123456789".getBytes());
        String token = approvedToken();

        // The range is inclusive: bytes 2 to 5 of "0123456789" are four bytes, "2345", out of a
        // total of 10.
        Reply part = get("/file?token=" + token + "&path=" + file.getPath(), "Range: bytes=2-5");
        assertEquals(206, part.status);
        assertTrue(part.head.contains("Content-Range: bytes 2-5/10"));
        assertEquals("2345", part.text());

        String boundary = "----b0undary";
        // The body is one part named file with filename up.txt, closed by the boundary with two
        // trailing dashes. The server stores the part's content under that name in savePath.
        String body = "--" + boundary + "\r\n"
                + "Content-Disposition: form-data; name=\"file\"; filename=\"up.txt\"\r\n"
                + "Content-Type: text/plain\r\n\r\n"
                + "uploaded text\r\n"
                + "--" + boundary + "--\r\n";
        // Content-Length counts the UTF-8 bytes of this body.
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        Reply up = request("POST /upload?token=" + token + " HTTP/1.1\r\nHost: 127.0.0.1\r\n"
                + "Content-Type: multipart/form-data; boundary=" + boundary + "\r\n"
                + "Content-Length: " + bytes.length + "\r\n\r\n", bytes);
        assertEquals(200, up.status);
        assertEquals("uploaded text", new String(Files.readAllBytes(new File(AppConfig.savePath, "up.txt").toPath()), StandardCharsets.UTF_8));
    }

    @Test(timeout = 30000)
    public void onlyTheSharedFoldersAreServed() throws Exception {
        // outside.txt sits in the temporary root, beside the receive folder that savePath points
        // to.
        File outside = tmp.newFile("outside.txt");
        Files.write(outside.toPath(), "private".getBytes());
        String token = approvedToken();
        // A file outside the shared folders returns 404, and listing their parent returns an empty
        // list.
        assertEquals(404, get("/file?token=" + token + "&path=" + outside.getPath()).status);
        Reply list = get("/files?token=" + token + "&path=" + tmp.getRoot().getPath());
        assertEquals(0, JSON.parseObject(list.text()).getJSONArray("list").size());
    }

    @Test(timeout = 30000)
    public void aVideoThatCannotBeDecodedHasNoThumbnail() throws Exception {
        // Registering the media provider under MediaStore's authority lets the insert below reach
        // it.
        Robolectric.buildContentProvider(MediaStoreProvider.class).create(MediaStore.AUTHORITY);
        File video = new File(tmp.newFolder("Movies"), "clip.mp4");
        Files.write(video.toPath(), "not a video".getBytes());
        ContentValues row = new ContentValues();
        row.put(MediaStore.MediaColumns.DATA, video.getPath());
        // The row's id, the last path segment of the returned uri, is the index the thumbnail
        // request uses.
        Uri added = service.getContentResolver().insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, row);
        app.io.MediaLoader.loadPhotos(service, true); // the photos tab's pull to refresh
        String token = approvedToken();
        assertEquals(404, get("/thumbnail?token=" + token + "&index=" + added.getLastPathSegment()).status);
        // the file itself is in a media folder the photos list shares
        assertEquals(200, get("/file?token=" + token + "&path=" + video.getPath()).status);
    }

    @Test(timeout = 30000)
    public void aLongWebNameKeepsItsCharacters() throws Exception {
        String token = approvedToken();
        // 400 copies of one CJK character, three UTF-8 bytes each, make a 1200-byte name, so
        // Content-Length is computed from the bytes.
        String name = new String(new char[400]).replace('\0', '\u540d');
        byte[] body = ("{\"webName\":\"" + name + "\"}").getBytes(StandardCharsets.UTF_8);
        assertEquals(200, request("POST /setName?token=" + token + " HTTP/1.1\r\nHost: 127.0.0.1\r\n"
                + "Content-Length: " + body.length + "\r\n\r\n", body).status);
        // The stored name is compared in full, so any dropped or altered character fails the test.
        assertEquals(name, service.webServer.store.tokens.getToken(token).name);
    }

    @Test(timeout = 30000)
    public void aShareLinkDownloadsUntilItExpires() throws Exception {
        File file = new File(tmp.getRoot(), "shared.txt");
        Files.write(file.toPath(), "shared".getBytes());
        Device self = new Device();
        self.address = "127.0.0.1";
        service.server.devices.add(self);
        FileItem item = new FileItem();
        item.name = file.getPath();
        item.path = file.getName();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // "one day"
        new ValidDaysListener(new AlertDialog.Builder(activity), item, true, activity).onItemClick(1);
        String id;
        // The share's id is read from file_share, taking the link just created as its only row.
        try (android.database.Cursor c = service.webServer.store.shareDb.getReadableDatabase().rawQuery("select id from file_share", null)) {
            assertTrue(c.moveToNext());
            id = c.getString(0);
        }

        // A fresh link returns the file's bytes.
        assertEquals("shared", get(WebServer.SHARE_PATH + "?uuid=" + id).text());

        ContentValues values = new ContentValues();
        // Moving the share time back two days (172,800,000 ms) puts it past its one-day validity,
        // so the link answers with the expired text.
        values.put("time", System.currentTimeMillis() - 2 * 24 * 3600 * 1000L);
        service.webServer.store.shareDb.getWritableDatabase().update("file_share", values, "id = ?", new String[]{id});
        assertEquals(service.getString(com.valdavex.lanshare.R.string.file_expired), get(WebServer.SHARE_PATH + "?uuid=" + id).text());
    }

    static void writeMasked(OutputStream out, int opcode, byte[] payload) throws IOException {
        // Browser frames must be masked: payload byte i is XORed with mask[i & 3], for example 'p'
        // (0x70) ^ 1 = 0x71.
        byte[] mask = {1, 2, 3, 4};
        // 0x80 sets FIN on the given opcode.
        out.write(0x80 | opcode);
        // The mask bit plus a seven-bit length, so this helper suits payloads of up to 125 bytes.
        out.write(0x80 | payload.length);
        out.write(mask);
        for (int i = 0; i < payload.length; i++) out.write(payload[i] ^ mask[i & 3]);
        out.flush();
    }

    static String readText(InputStream in) throws IOException {
        // Server frames are unmasked, and 0x81 is a final text frame.
        assertEquals(0x81, in.read());
        int len = in.read();
        // A length byte of 126 means the real length follows in two big-endian bytes.
        if (len == 126) len = (in.read() << 8) | in.read();
        byte[] data = new byte[len];
        // Reading in a loop is needed because one read may return fewer bytes than asked.
        int off = 0;
        while (off < len) off += in.read(data, off, len - off);
        return new String(data, StandardCharsets.UTF_8);
    }

    @Test(timeout = 30000)
    public void aWebSocketTextEachWay() throws Exception {
        String token = approvedToken();
        try (Socket socket = open()) {
            OutputStream out = socket.getOutputStream();
            InputStream in = socket.getInputStream();
            String key = "dGhlIHNhbXBsZSBub25jZQ==";
            out.write(("GET /ws?token=" + token + " HTTP/1.1\r\nHost: 127.0.0.1\r\nUpgrade: websocket\r\n"
                    + "Connection: Upgrade\r\nSec-WebSocket-Key: " + key + "\r\nSec-WebSocket-Version: 13\r\n\r\n")
                    .getBytes(StandardCharsets.UTF_8));
            out.flush();
            // The head is read one byte at a time so that no frame bytes after the blank line are
            // consumed.
            ByteArrayOutputStream head = new ByteArrayOutputStream();
            while (!head.toString("ISO-8859-1").endsWith("\r\n\r\n")) head.write(in.read());
            // The expected accept value is the Base64 of SHA-1 over the key joined with the fixed
            // WebSocket GUID.
            String accept = Base64.encodeToString(MessageDigest.getInstance("SHA-1")
                    .digest((key + "258EAFA5-E914-47DA-95CA-C5AB0DC85B11").getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP);
            assertTrue(head.toString("ISO-8859-1"), head.toString("ISO-8859-1").startsWith("HTTP/1.1 101"));
            assertTrue(head.toString("ISO-8859-1").contains("Sec-WebSocket-Accept: " + accept));

            // the app's chat line reaches the browser (cmd 1)
            for (int i = 0; i < 50 && ClientRegistry.clients.isEmpty(); i++) Thread.sleep(50);
            // The loop above waits up to 2.5 seconds for the socket to register in ClientRegistry,
            // so this chat line has a recipient.
            ClientRegistry.addMessage("to the browser", "Phone", "", 0, 0, "", true, false);
            JSONObject line = JSON.parseObject(readText(in));
            assertEquals(1, line.getIntValue("cmd"));
            assertEquals("to the browser", line.getString("message"));

            // a ping first (its payload must not desync the stream), then the browser's text
            writeMasked(out, 0x9, "ping".getBytes(StandardCharsets.UTF_8));
            // Cleared after the ping so the search below sees only messages caused by the text
            // frame.
            messages.clear();
            writeMasked(out, 0x1, "{\"message\":\"from the browser\"}".getBytes(StandardCharsets.UTF_8));
            Item item = null;
            // Each round idles the looper so message 1206, carrying the browser's Item, is
            // delivered. The Item's path holds the text.
            for (int i = 0; i < 100 && item == null; i++) {
                Thread.sleep(50);
                shadowOf(Looper.getMainLooper()).idle();
                for (Message m : messages) {
                    if (m.what == 1206) item = (Item) m.obj;
                }
            }
            assertNotNull(item);
            assertEquals("from the browser", item.path);
            Device browser = null;
            for (Device d : service.deviceManager.devices.values()) {
                // The browser appears as a device with a client and state 4.
                if (d.client != null && d.state == 4) browser = d;
            }
            assertNotNull(browser);

            // a chat text the app sends to the browser arrives readable, not encrypted with the message key
            service.sendText(browser, "to you", false, "", false);
            assertEquals("to you", JSON.parseObject(readText(in)).getString("message"));

            // a frame that announces 16 MB is refused and the connection closed, before any payload
            out.write(new byte[]{(byte) 0x81, (byte) 0xFF, 0, 0, 0, 0, 1, 0, 0, 0});
            out.flush();
            assertEquals(-1, in.read());
        }
    }
}
