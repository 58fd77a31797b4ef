/*
 * Runs one of ten small jobs on a Runnable, where the constructor overload used fixes the type
 * code and the two objects it works on, and run() switches on that code and casts target and
 * payload back to those types. The jobs cover adding a LAN device by a TCP handshake, filling
 * selection dialogs, starting a file search, and asking a device which installed apps have
 * updates. They also route an accepted socket to the binary protocol or the web router, clear
 * pending flags from acknowledgement lines, upload the day's log files as multipart POST, relay a
 * web drawing message and set a video cover image. The two network exchanges share one framing: a
 * 12-byte header holding the body length, then the body read into the same buffer that a BitBuffer
 * parses. Instances never change after construction, so a task is simply built and handed to
 * whatever thread runs it.
 */
package app.datacenter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Message;
import android.view.View;
import android.widget.TextView;

import app.lan.net.SendBatch;

import com.valdavex.lanshare.R;
import com.valdavex.lanshare.activity.DataCenterActivity;
import com.valdavex.lanshare.activity.DrawingActivity;
import com.valdavex.lanshare.service.LANService;
import com.maning.mnvideoplayerlibrary.player.MNViderPlayer;

import app.data.MediaCaches;
import app.config.AppConfig;
import app.datacenter.media.MediaSearcher;
import app.device.Device;
import app.dialog.DeviceSelectDialog;
import app.dialog.ItemSelectDialog;
import app.io.AppUtils;
import app.io.BitBuffer;
import app.io.NetworkUtils;
import app.io.FileUtils;
import app.io.IoUtils;
import app.io.LogUtil;
import app.io.PacketWriter;
import app.model.FileItem;
import app.model.ApkItem;
import app.lan.net.FileSender;
import app.lan.net.TcpListener;
import app.lan.net.BinaryReader;
import app.lan.net.FileTransferSession;
import app.ui.ToastUtil;
import app.websocket.ClientConnection;
import share.ClientRegistry;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.Socket;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.TimeUnit;

// Runs one of several background jobs, chosen by type.
public final class PayloadTask implements Runnable {
    /**
     * Set only by the constructors, from 0 to 9; any value without its own case reaches the
     * default branch, which handles the video player cover.
     */
    public final int type;
    /**
     * The object acted upon; run() casts it to the type its constructor accepted for this type
     * code, so type, target and payload must only be set together by a constructor.
     */
    public final Object target;
    /**
     * The job's data: address fields, a list, a start file, a device, a socket, a batch, a
     * description, a connection or a bitmap, cast in run() next to target.
     */
    public final Object payload;

    @Override
    public final void run() {
        // Every case ends in return, so no case falls through into the next.
        switch (type) {
            case 0: {
                // Adds a device by address: payload is {_, ipv6 flag, address(es), port}
                Activity activity = (DataCenterActivity) target;
                String[] fields = (String[]) payload;
                // Only the exact text "1" selects IPv6. fields[3] must be a decimal port, because
                // a NumberFormatException from parseInt is outside the try and ends the task.
                boolean ipv6 = fields[1].equals("1");
                String addressList = fields[2];
                int port = Integer.parseInt(fields[3]);
                Socket socket = null;
                try {
                    // A requested IPv6 add stops here with only a toast when this device has no
                    // IPv6 address.
                    if (ipv6 && NetworkUtils.getIpv6Addresses().isEmpty()) {
                        ToastUtil.show(R.string.ipv6_address_not_found);
                    } else {
                        InetAddress inetAddress = null;
                        Device localDevice = null;
                        if (!ipv6) {
                            String[] addresses = addressList.split(",");
                            search:
                            for (Device device : LANService.instance.deviceManager.localDevices) {
                                for (String candidate : addresses) {
                                    if (NetworkUtils.sameSubnet(candidate, device.address, device.netmask)) {
                                        localDevice = device;
                                        inetAddress = InetAddress.getByName(candidate);
                                        break search;
                                    }
                                }
                            }
                        } else {
                            // For IPv6 the whole field is taken as one address, and the default
                            // local device is used with no subnet check.
                            inetAddress = Inet6Address.getByName(addressList);
                            localDevice = LANService.instance.deviceManager.getLocalDevice();
                        }
                        // inetAddress stays null only when no IPv4 candidate shares a local
                        // subnet, and this return happens before any socket is opened.
                        if (inetAddress == null) {
                            ToastUtil.show(R.string.ip_is_not_in_local_network);
                            return;
                        }
                        socket = LANService.instance.connect(inetAddress, port);
                        // The request is a command 1104 packet built for the chosen local device,
                        // followed by one byte telling the peer whether IPv6 was used. It is sent
                        // as writer.position bytes in one write.
                        PacketWriter writer = LANService.instance.deviceManager.createPacket(localDevice, 1024);
                        writer.setCommand(1104);
                        writer.writeByte((byte) (ipv6 ? 1 : 0));
                        InputStream inputStream = socket.getInputStream();
                        OutputStream outputStream = socket.getOutputStream();
                        outputStream.write(writer.build(), 0, writer.position);
                        outputStream.flush();
                        // An InterruptedException from this pause is caught below like an I/O
                        // failure, and the device is not added.
                        TimeUnit.MILLISECONDS.sleep(10);
                        byte[] buffer = new byte[1024];
                        // The reader wraps the same array that the reads below fill, so it parses
                        // exactly what readFully stored there, header first.
                        BitBuffer reader = new BitBuffer(buffer, 0, null);
                        // 12-byte header first, then the body whose length the header carries
                        int read = IoUtils.readFully(inputStream, buffer, 0, 12);
                        if (read == 12) {
                            int bodyLength = reader.readBodyLength();
                            // The body must fit the 1024-byte buffer after the 12-byte header, so
                            // lengths 0 to 1012 are accepted. A negative or larger length, or a
                            // short read, skips the add without a message.
                            if (bodyLength >= 0 && bodyLength <= buffer.length - 12
                                    && IoUtils.readFully(inputStream, buffer, 12, bodyLength) == bodyLength) {
                                // Fields are read in the order the peer writes them: type,
                                // address, name, port, model, version, then a boolean whose
                                // negation becomes online. Changing this order breaks the parse.
                                int peerType = reader.readInt();
                                String peerAddress = reader.readString();
                                String peerName = reader.readString();
                                int peerPort = reader.readInt();
                                String peerModel = reader.readString();
                                int peerVersion = reader.readInt();
                                boolean online = !reader.readBoolean();
                                Device peer = new Device();
                                peer.type = peerType;
                                peer.address = peerAddress;
                                peer.online = online;
                                peer.name = peerName;
                                peer.port = peerPort;
                                peer.id = peerPort;
                                peer.lastSeen = System.currentTimeMillis();
                                peer.version = peerVersion;
                                peer.self = false;
                                peer.model = peerModel;
                                // The peer is registered with the device manager, and then the
                                // localized success text is shown with the peer's name filled in.
                                LANService.instance.deviceManager.addDevice(peer);
                                ToastUtil.showText(String.format(activity.getString(R.string.add_device_successful), peer.name));
                            }
                        }
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                } finally {
                    // Runs on every exit from the try, including the IPv6 toast path, the
                    // null-address return and both catches.
                    IoUtils.closeQuietly(socket);
                }
                return;
            }
            case 1: {
                DeviceSelectDialog dialog = (DeviceSelectDialog) target;
                List list = (List) payload;
                // The "all devices" entry is a Device holding only a name. It is added before the
                // real devices so it comes ahead of them in the list.
                if (dialog.showAllDevices) {
                    Device device = new Device();
                    device.name = dialog.getContext().getString(R.string.all_devices);
                    list.add(device);
                }
                List<Device> devices = dialog.getDevices();
                TextView emptyView = dialog.emptyView;
                // The empty view depends only on getDevices(). With showAllDevices set and no
                // devices, the list holds just the placeholder while the empty view is still
                // shown.
                if (!devices.isEmpty()) {
                    list.addAll(devices);
                    emptyView.setVisibility(View.GONE);
                } else {
                    emptyView.setVisibility(View.VISIBLE);
                }
                // The adapter receives the same list object that was passed in, now filled.
                dialog.adapter.setData(list);
                return;
            }
            case 2: {
                ItemSelectDialog dialog = (ItemSelectDialog) target;
                List list = (List) payload;
                TextView emptyView = dialog.emptyView;
                // The list is passed through unchanged; only the empty view's visibility depends
                // on its size.
                if (list.size() > 0) {
                    emptyView.setVisibility(View.GONE);
                } else {
                    emptyView.setVisibility(View.VISIBLE);
                }
                dialog.adapter.setData(list);
                return;
            }
            case 3: {
                MediaSearcher searcher = (MediaSearcher) target;
                // The search starts at the given file and reports what it finds to the searcher.
                FileUtils.search((File) payload, searcher);
                return;
            }
            case 4: {
                // Sends the local app list to a device and reports how many updates it has
                FileSender sender = (FileSender) target;
                Device device = (Device) payload;
                try {
                    // The local device that matches the target device becomes the sender identity
                    // in the packet built below.
                    Device localDevice = sender.deviceManager.localDeviceFor(device);
                    List<ApkItem> apps = MediaCaches.apps;
                    // With no cached app list nothing is sent, and a toast says the app list is
                    // empty.
                    if (apps == null || apps.isEmpty()) {
                        ToastUtil.showText("APP列表为空");
                    } else {
                        // Each app becomes an object with packageName, versionCode and
                        // versionName, where versionName comes from the item's value field. The
                        // array is then encoded as UTF-8.
                        JSONArray appList = new JSONArray();
                        for (ApkItem apkItem : apps) {
                            JSONObject app = new JSONObject();
                            app.put("packageName", apkItem.packageName);
                            app.put("versionCode", apkItem.versionCode);
                            app.put("versionName", apkItem.value);
                            appList.add(app);
                        }
                        byte[] body = appList.toJSONString()
                                .getBytes(FileUtils.UTF8);
                        Socket socket = sender.service.connectTo(device);
                        OutputStream outputStream = socket.getOutputStream();
                        // The writer's capacity is the body plus 100 bytes, which also bounds the
                        // reply it later receives.
                        PacketWriter writer = sender.deviceManager.createPacket(localDevice, body.length + 100);
                        // Command 1108 goes out first as a header-only packet. After reset(), the
                        // same writer carries the JSON bytes as a second write.
                        writer.setCommand(1108);
                        outputStream.write(writer.build(), 0, writer.position);
                        outputStream.flush();
                        writer.reset();
                        writer.writeBytes(body);
                        outputStream.write(writer.build(), 0, writer.position);
                        outputStream.flush();
                        // The writer's buffer is reused to receive the reply, so the accepted
                        // reply body is its size minus the 12-byte header.
                        byte[] buf = writer.build();
                        InputStream inputStream = socket.getInputStream();
                        BitBuffer reader = new BitBuffer(buf, 0, null);
                        try {
                            // A short header read, or an error while reading it, closes the
                            // streams and the socket and ends the task without a toast.
                            if (IoUtils.readFully(inputStream, buf, 0, 12) != 12) {
                                IoUtils.closeQuietly(outputStream, inputStream, socket);
                                return;
                            }
                        } catch (IOException e) {
                            FileSender.logger.error("error: ", e);
                            IoUtils.closeQuietly(inputStream, socket.getInputStream(), socket);
                            return;
                        }
                        int bodyLength = reader.readBodyLength();
                        // The same length bound as the handshake in type 0, measured against this
                        // reused buffer.
                        if (bodyLength < 0 || bodyLength > buf.length - 12) {
                            IoUtils.closeQuietly(outputStream, inputStream, socket);
                            return;
                        }
                        try {
                            if (IoUtils.readFully(inputStream, buf, 12, bodyLength) != bodyLength) {
                                IoUtils.closeQuietly(outputStream, inputStream, socket);
                                return;
                            }
                        } catch (IOException e) {
                            FileSender.logger.error("error: ", e);
                            IoUtils.closeQuietly(outputStream, inputStream, socket);
                            return;
                        }
                        // The socket is closed before parsing. The reply body is one string
                        // holding a JSON array of the updates.
                        IoUtils.closeQuietly(outputStream, inputStream, socket);
                        JSONArray updates = JSON.parseArray(reader.readString());
                        StringBuilder sb = new StringBuilder();
                        // The toast text says either that no updates were found on the device or
                        // how many were found. For example, 3 entries on a device named Tablet
                        // give a message with Tablet and 3.
                        if (updates.isEmpty()) {
                            sb.append("没有在");
                            sb.append(device.name);
                            sb.append("中找到更新");
                        } else {
                            sb.append("在");
                            sb.append(device.name);
                            sb.append("中找到");
                            sb.append(updates.size());
                            sb.append("个更新");
                        }
                        ToastUtil.showText(sb.toString());
                        // Message 1212 carries an Object array of the device and then the updates,
                        // so a handler must unpack them in that order.
                        Message message = Message.obtain();
                        message.what = 1212;
                        message.obj = new Object[]{device, updates};
                        sender.service.sendMessage(message);
                    }
                } catch (IOException e) {
                    // Failures to connect or send are only logged; the user sees nothing.
                    FileSender.logger.error("updateAppsFromOtherDevice:", e);
                }
                return;
            }
            case 5: {
                // Dispatches an accepted connection by its first four bytes
                TcpListener listener = (TcpListener) target;
                Socket socket = (Socket) payload;
                try {
                    // The first four bytes of the connection decide which handler gets it.
                    byte[] head = new byte[4];
                    InputStream inputStream = socket.getInputStream();
                    OutputStream outputStream = socket.getOutputStream();
                    // A read that returns fewer than four bytes, or -1 at end of stream, skips
                    // both handlers and the socket is closed below.
                    if (inputStream.read(head) == 4) {
                        // On a match, the socket and both streams go to handleSession and this
                        // branch returns without closing, so that session owns the socket from
                        // then on.
                        if (util.ByteHelper.readInt(head, 0) == LANService.MAGIC) {
                            listener.handleSession(socket, new BinaryReader(inputStream), new FileTransferSession(outputStream));
                            return;
                        } else if (AppConfig.webServerEnabled) {
                            // The bytes are decoded in the platform charset and uppercased, so
                            // "GET " or "POST" at the start is accepted and "PUT " is not. They
                            // are passed to the router because they have already been consumed
                            // from the stream.
                            String headText = new String(head)
                                    .toUpperCase();
                            if (headText.contains("GET") || headText.contains("POST")) {
                                listener.service.webServer.router.handle(socket, headText);
                                return;
                            }
                        }
                    }
                    // nothing took the connection
                    IoUtils.closeQuietly(socket);
                } catch (Exception e) {
                    TcpListener.LOG.error("error: ", e);
                    IoUtils.closeQuietly(socket);
                    try {
                        // After an error this worker pauses one second before ending, and an
                        // interrupt cuts the pause short.
                        TimeUnit.SECONDS.sleep(1);
                    } catch (InterruptedException ignored) {
                    }
                }
                return;
            }
            case 6: {
                // Clears the pending flag of each item whose id is read; gives up after more than 10 errors
                BinaryReader reader = (BinaryReader) target;
                SendBatch batch = (SendBatch) payload;
                int errors = 0;
                // errors counts only non-I/O exceptions. When it is already 10, one more failure
                // makes 11 and ends the loop, so up to 11 failures occur in total.
                while (errors <= 10) {
                    try {
                        String line = reader.readLine();
                        // null means the peer closed the stream, which ends the task normally.
                        if (line == null) {
                            return;
                        }
                        if (LogUtil.isEmpty(line)) {
                            continue;
                        }
                        // Each non-empty line is an item key. The first item with an equal key is
                        // marked not pending and the scan stops, so a line matching no item
                        // changes nothing.
                        Iterator it = batch.items.iterator();
                        while (it.hasNext()) {
                            FileItem fileItem = (FileItem) it.next();
                            if (line.equals(fileItem.key)) {
                                fileItem.pending = false;
                                break;
                            }
                        }
                    } catch (IOException e) {
                        // An IOException ends the task at once. Other exceptions are retried after
                        // a 100 ms pause.
                        LogUtil.error("error: ", e);
                        return;
                    } catch (Exception e) {
                        LogUtil.error("error: ", e);
                        try {
                            Thread.sleep(100);
                        } catch (InterruptedException ignored) {
                        }
                        errors++;
                    }
                }
                return;
            }
            case 7: {
                // Uploads today's error and info logs
                Context context = (Context) target;
                String reason = (String) payload;
                String buildType = AppUtils.isDebuggable(context) ? "debug_android" : "release_android";
                int versionCode = AppUtils.getVersionCode(context);
                String versionName = AppUtils.getVersionName(context);
                StringBuilder parts = new StringBuilder();
                // The user's description, device details, local info and the device manager's
                // description are logged before the upload starts.
                parts.append("Description: ").append(reason);
                LogUtil.info(parts.toString());
                LogUtil.info(AppUtils.getDeviceInfo(context));
                LogUtil.info(LANService.instance.deviceManager.localInfo.toString());
                LogUtil.info(LANService.instance.deviceManager.describe().toString());
                // Only today's files are sent: error_ and info_ followed by the local date in
                // yyyy-MM-dd, with .txt, under AppConfig.logDir.
                String date = new SimpleDateFormat("yyyy-MM-dd")
                        .format(new Date());
                File errorLog = new File(AppConfig.logDir + "/error_" + date + ".txt");
                File infoLog = new File(AppConfig.logDir + "/info_" + date + ".txt");
                // The query carries the build type, the version code and name, and Build.MODEL.
                // The scheme and host are then swapped for AppConfig.logServer.
                String url = "http://logs.example/uploadLogs?type=" + buildType + "&versionCode=" + versionCode + "&versionName=" + versionName + "&model=" + Build.MODEL;
                // the log server is not part of this project: the setting points at its stand-in
                url = url.replace("http://logs.example", AppConfig.logServer);
                StringBuilder resultBuilder = new StringBuilder();
                resultBuilder.append("");
                File[] logs = {errorLog, infoLog};
                String body = "";
                try {
                    String uploadBoundary = LogUtil.newId();
                    HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                    connection.setRequestMethod("POST");
                    // The declared boundary is "---" plus a new id. Multipart delimiter lines add
                    // two more dashes, which is why each part below begins with "-----" plus the
                    // same id.
                    connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=---" + uploadBoundary);
                    connection.setDoOutput(true);
                    OutputStream stream = connection.getOutputStream();
                    byte[] chunk;
                    // Each of the two files becomes one form-data part named file, with its
                    // content type guessed from the file name.
                    for (int j = 0; j < 2; j++) {
                        File log = logs[j];
                        StringBuilder header = new StringBuilder();
                        header.append("-----").append(uploadBoundary);
                        header.append("\r\nContent-Disposition: form-data; name=\"file\";filename=\"").append(log.getName());
                        header.append("\"\r\nContent-Type: ").append(HttpURLConnection.guessContentTypeFromName(log.getName()));
                        header.append("\r\n\r\n");
                        chunk = header.toString().getBytes(FileUtils.UTF8);
                        stream.write(chunk);
                        // A missing log file makes FileInputStream throw FileNotFoundException, an
                        // IOException. The catch below then runs and the upload is reported as
                        // failed.
                        FileInputStream fileInputStream = new FileInputStream(log);
                        byte[] buf = new byte[2048];
                        while (true) {
                            int read = fileInputStream.read(buf);
                            if (read == -1) {
                                break;
                            }
                            stream.write(buf, 0, read);
                        }
                        stream.flush();
                        fileInputStream.close();
                        stream.write("\r\n".getBytes(FileUtils.UTF8));
                        String tail = "-----" + uploadBoundary;
                        stream.write(tail.getBytes(FileUtils.UTF8));
                        // Only the delimiter after the second part gets the closing "--", which
                        // ends the multipart body.
                        if (j == 1) {
                            stream.write("--".getBytes(FileUtils.UTF8));
                        }
                        stream.write("\r\n".getBytes(FileUtils.UTF8));
                        stream.flush();
                    }
                    // Reading the response completes the request. Its lines are joined with no
                    // separator.
                    BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                    StringBuilder response = new StringBuilder();
                    String line;
                    while ((line = reader.readLine()) != null) {
                        response.append(line);
                    }
                    reader.close();
                    connection.disconnect();
                    body = response.toString();
                } catch (IOException ioException) {
                    LogUtil.error("", ioException);
                }
                resultBuilder.append(body);
                String result = resultBuilder.toString();
                String msg = "上传失败";
                // Success is judged only by the reply containing "ok". An empty reply, including
                // the one left after an IOException, shows the failure toast.
                if (!LogUtil.isEmpty(result) && result.contains("ok")) {
                    msg = "上传成功";
                }
                ToastUtil.showText(msg);
                return;
            }
            case 8: {
                // Forwards a drawing message from the web to the other clients and draws it locally
                String msg = (String) target;
                ClientConnection from = (ClientConnection) payload;
                // Here target holds the raw message text and payload the connection that sent it.
                // Every forwarded copy carries from set to web.
                JSONObject json = JSON.parseObject(msg);
                json.put("from", "web");
                String forwarded = json.toJSONString();
                Iterator it = ClientRegistry.clients.iterator();
                while (it.hasNext()) {
                    ClientConnection client = (ClientConnection) it.next();
                    // Closed clients and the sender are skipped. A failed send is printed, and the
                    // loop goes on to the next client.
                    if (!client.closed && client != from) {
                        try {
                            client.send(forwarded);
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
                // The same message is then drawn locally from its action, coordinates, colour and
                // stroke width, whether or not any client received it.
                DrawingActivity.drawRemote(json.getString("action"), json.getFloatValue("x"), json.getFloatValue("y"), json.getIntValue("color"), json.getFloatValue("strokeWidth"));
                return;
            }
            default: {
                // Reached for type 9 and for any type code without its own case.
                MNViderPlayer player = (MNViderPlayer) target;
                Bitmap bitmap = (Bitmap) payload;
                // A null bitmap hides the cover view instead of clearing its image.
                if (bitmap != null) {
                    player.coverImage.setVisibility(View.VISIBLE);
                    player.coverImage.setImageBitmap(bitmap);
                } else {
                    player.coverImage.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * run() reads fields[1] to fields[3], so the array needs at least four entries; fields[0] is
     * not read.
     */
    public PayloadTask(DataCenterActivity activity, String[] fields) {
        this.type = 0;
        this.target = activity;
        this.payload = fields;
    }

    public PayloadTask(DeviceSelectDialog dialog, List list) {
        this.type = 1;
        this.target = dialog;
        this.payload = list;
    }

    public PayloadTask(ItemSelectDialog dialog, List list) {
        this.type = 2;
        this.target = dialog;
        this.payload = list;
    }

    /**
     * Type 3 only starts the search from file; the searcher receives the results.
     */
    public PayloadTask(MediaSearcher searcher, File file) {
        this.type = 3;
        this.target = searcher;
        this.payload = file;
    }

    public PayloadTask(FileSender sender, Device device) {
        this.type = 4;
        this.target = sender;
        this.payload = device;
    }

    /**
     * Built for each accepted connection, which the task either hands on or closes.
     */
    public PayloadTask(TcpListener listener, Socket socket) {
        this.type = 5;
        this.target = listener;
        this.payload = socket;
    }

    /**
     * The reader is read until its stream ends; the batch's items are updated in place as
     * acknowledgements arrive.
     */
    public PayloadTask(BinaryReader reader, SendBatch batch) {
        this.type = 6;
        this.target = reader;
        this.payload = batch;
    }

    /**
     * Any Context works, including activities, with the user's description as the text.
     */
    public PayloadTask(Context context, String reason) {
        this.type = 7;
        this.target = context;
        this.payload = reason;
    }

    /**
     * Unlike the other constructors, the text goes in target and the connection in payload.
     */
    public PayloadTask(String message, ClientConnection from) {
        this.type = 8;
        this.target = message;
        this.payload = from;
    }

    /**
     * Type 9 sets or hides the cover; any unlisted type code would do the same.
     */
    public PayloadTask(MNViderPlayer player, Bitmap bitmap) {
        this.type = 9;
        this.target = player;
        this.payload = bitmap;
    }
}
