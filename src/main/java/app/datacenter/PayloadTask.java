package app.datacenter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Message;
import android.widget.TextView;

import app.lan.net.SendBatch;

import com.valdavex.lanshare.R;
import com.valdavex.lanshare.activity.DataCenterActivity;
import com.valdavex.lanshare.activity.DrawingActivity;
import com.valdavex.lanshare.service.LANService;
import com.maning.mnvideoplayerlibrary.player.MNViderPlayer;

import app.data.ByteHelper;
import app.config.AppConfig;
import app.datacenter.media.MediaSearcher;
import app.device.Device;
import app.dialog.DeviceSelectDialog;
import app.dialog.ItemSelectDialog;
import app.io.AppUtils;
import app.io.BitBuffer;
import app.io.DeviceMatcher;
import app.io.FileUtils;
import app.io.IoUtils;
import app.io.LogUtil;
import app.io.PacketWriter;
import app.model.FileItem;
import app.model.TextItem;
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
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.TimeUnit;

// Runs one of several background jobs, chosen by type.
public final class PayloadTask implements Runnable {
    public final int type;
    public final Object target;
    public final Object payload;

    @Override
    public final void run() {
        switch (type) {
            case 0: {
                // Adds a device by address: payload is {_, ipv6 flag, address(es), port}
                Activity activity = (DataCenterActivity) target;
                String[] ip = (String[]) payload;
                boolean ipv6 = ip[1].equals("1");
                String str = ip[2];
                int port = Integer.parseInt(ip[3]);
                Socket socket = null;
                try {
                    if (ipv6 && ((ArrayList) DeviceMatcher.getIpv6Addresses()).isEmpty()) {
                        ToastUtil.showRes(R.string.ipv6_address_not_found);
                    } else {
                        InetAddress byName = null;
                        Device localDevice = null;
                        if (!ipv6) {
                            String[] split = str.split(",");
                            search:
                            for (Device device : LANService.instance.deviceManager.deviceList) {
                                for (String str2 : split) {
                                    if (DeviceMatcher.matches(str2, device.address, device.key)) {
                                        localDevice = device;
                                        byName = InetAddress.getByName(str2);
                                        break search;
                                    }
                                }
                            }
                        } else {
                            byName = Inet6Address.getByName(str);
                            localDevice = LANService.instance.deviceManager.getLocalDevice();
                        }
                        if (byName == null) {
                            ToastUtil.showRes(R.string.ip_is_not_in_local_network);
                            return;
                        }
                        socket = LANService.instance.connect(byName, port);
                        PacketWriter writer = LANService.instance.deviceManager.createPacket(localDevice, 1024);
                        writer.setLength(1104);
                        writer.writeByte((byte) (ipv6 ? 1 : 0));
                        InputStream inputStream = socket.getInputStream();
                        OutputStream outputStream = socket.getOutputStream();
                        outputStream.write(writer.build(), 0, writer.position);
                        outputStream.flush();
                        TimeUnit.MILLISECONDS.sleep(10);
                        byte[] copyOutBuffer = new byte[1024];
                        BitBuffer reader = new BitBuffer(copyOutBuffer, 0, null);
                        // 12-byte header first, then the body whose length the header carries
                        int read = IoUtils.readFully(inputStream, copyOutBuffer, 0, 12);
                        if (read == 12) {
                            int resetPosition = reader.readThirdInt();
                            if (resetPosition >= 0 && resetPosition <= copyOutBuffer.length - 12
                                    && IoUtils.readFully(inputStream, copyOutBuffer, 12, resetPosition) == resetPosition) {
                                int readInt = reader.readInt();
                                String string = reader.readString();
                                String readString = reader.readString();
                                int readInt2 = reader.readInt();
                                String readString2 = reader.readString();
                                int readInt3 = reader.readInt();
                                boolean z = !reader.readBoolean();
                                Device device2 = new Device();
                                device2.type = readInt;
                                device2.address = string;
                                device2.online = z;
                                device2.name = readString;
                                device2.port = readInt2;
                                device2.id = readInt2;
                                device2.lastSeen = System.currentTimeMillis();
                                device2.version = readInt3;
                                device2.self = false;
                                device2.model = readString2;
                                LANService.instance.deviceManager.addDevice(device2);
                                ToastUtil.showText(String.format(activity.getString(R.string.add_device_successful), device2.name));
                            }
                        }
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (InterruptedException e2) {
                    e2.printStackTrace();
                } finally {
                    IoUtils.closeQuietly(socket);
                }
                return;
            }
            case 1: {
                DeviceSelectDialog dialog = (DeviceSelectDialog) target;
                List list = (List) payload;
                if (dialog.showAllDevices) {
                    Device device = new Device();
                    device.name = dialog.getContext().getString(R.string.all_devices);
                    list.add(device);
                }
                List<Device> devices = dialog.getDevices();
                TextView emptyView = dialog.emptyView;
                if (!devices.isEmpty()) {
                    list.addAll(devices);
                    emptyView.setVisibility(8);
                } else {
                    emptyView.setVisibility(0);
                }
                dialog.adapter.setData(list);
                return;
            }
            case 2: {
                ItemSelectDialog dialog = (ItemSelectDialog) target;
                List list = (List) payload;
                TextView emptyView = dialog.emptyView;
                if (list.size() > 0) {
                    emptyView.setVisibility(8);
                } else {
                    emptyView.setVisibility(0);
                }
                dialog.adapter.setData(list);
                return;
            }
            case 3: {
                MediaSearcher searcher = (MediaSearcher) target;
                FileUtils.search((File) payload, searcher);
                return;
            }
            case 4: {
                // Sends the local app list to a device and reports how many updates it has
                FileSender sender = (FileSender) target;
                Device device3 = (Device) payload;
                try {
                    Device c2 = sender.deviceManager.localDeviceFor(device3);
                    List<TextItem> list3 = ByteHelper.apps;
                    if (list3 == null || list3.isEmpty()) {
                        ToastUtil.showText("APP列表为空");
                    } else {
                        JSONArray jSONArray = new JSONArray();
                        for (TextItem textItem : list3) {
                            JSONObject json2 = new JSONObject();
                            json2.put("packageName", textItem.label);
                            json2.put("versionCode", textItem.count);
                            json2.put("versionName", textItem.value);
                            jSONArray.add(json2);
                        }
                        byte[] bytes2 = jSONArray.toJSONString()
                                .getBytes(FileUtils.UTF8);
                        Socket socket = sender.service.connectTo(device3);
                        OutputStream outputStream = socket.getOutputStream();
                        PacketWriter e3 = sender.deviceManager.createPacket(c2, bytes2.length + 100);
                        e3.setLength(1108);
                        outputStream.write(e3.build(), 0, e3.position);
                        outputStream.flush();
                        e3.reset();
                        e3.writeBytes(bytes2);
                        outputStream.write(e3.build(), 0, e3.position);
                        outputStream.flush();
                        byte[] buf = e3.build();
                        InputStream inputStream2 = socket.getInputStream();
                        BitBuffer reader5 = new BitBuffer(buf, 0, null);
                        try {
                            if (IoUtils.readFully(inputStream2, buf, 0, 12) != 12) {
                                IoUtils.closeQuietly(outputStream, inputStream2, socket);
                                return;
                            }
                        } catch (IOException e4) {
                            FileSender.logger.error("error: ", e4);
                            IoUtils.closeQuietly(inputStream2, socket.getInputStream(), socket);
                            return;
                        }
                        int resetPosition2 = reader5.readThirdInt();
                        if (resetPosition2 < 0 || resetPosition2 > buf.length - 12) {
                            IoUtils.closeQuietly(outputStream, inputStream2, socket);
                            return;
                        }
                        try {
                            if (IoUtils.readFully(inputStream2, buf, 12, resetPosition2) != resetPosition2) {
                                IoUtils.closeQuietly(outputStream, inputStream2, socket);
                                return;
                            }
                        } catch (IOException e5) {
                            FileSender.logger.error("error: ", e5);
                            IoUtils.closeQuietly(outputStream, inputStream2, socket);
                            return;
                        }
                        IoUtils.closeQuietly(outputStream, inputStream2, socket);
                        JSONArray jSONArray2 = JSON.parseArray(reader5.readString());
                        StringBuilder sb = new StringBuilder();
                        if (jSONArray2.isEmpty()) {
                            sb.append("没有在");
                            sb.append(device3.name);
                            sb.append("中找到更新");
                        } else {
                            sb.append("在");
                            sb.append(device3.name);
                            sb.append("中找到");
                            sb.append(jSONArray2.size());
                            sb.append("个更新");
                        }
                        ToastUtil.showText(sb.toString());
                        Message obtain = Message.obtain();
                        obtain.what = 1212;
                        obtain.obj = new Object[]{device3, jSONArray2};
                        sender.service.sendMessage(obtain);
                    }
                } catch (IOException e7) {
                    FileSender.logger.error("updateAppsFromOtherDevice:", e7);
                }
                return;
            }
            case 5: {
                // Dispatches an accepted connection by its first four bytes
                TcpListener listener = (TcpListener) target;
                Socket socket = (Socket) payload;
                try {
                    byte[] bArr = new byte[4];
                    InputStream inputStream = socket.getInputStream();
                    OutputStream outputStream = socket.getOutputStream();
                    if (inputStream.read(bArr) == 4) {
                        if (util.ByteHelper.readInt(bArr, 0) == 1718055793) {
                            listener.handleSession(socket, new BinaryReader(inputStream), new FileTransferSession(outputStream));
                            return;
                        } else if (AppConfig.webServerEnabled) {
                            String up = new String(bArr)
                                    .toUpperCase();
                            if (up.contains("GET") || up.contains("POST")) {
                                listener.service.webServer.handler.handle(socket, up);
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
                        TimeUnit.SECONDS.sleep(1);
                    } catch (InterruptedException unused2) {
                    }
                }
                return;
            }
            case 6: {
                // Clears the pending flag of each item whose id is read; gives up after more than 10 errors
                BinaryReader reader = (BinaryReader) target;
                SendBatch holder = (SendBatch) payload;
                int errors = 0;
                while (errors <= 10) {
                    try {
                        String line = reader.readLine();
                        if (line == null) {
                            return;
                        }
                        if (LogUtil.isEmpty(line)) {
                            continue;
                        }
                        Iterator it = holder.items.iterator();
                        while (it.hasNext()) {
                            FileItem fileItem = (FileItem) it.next();
                            if (line.equals(fileItem.key)) {
                                fileItem.pending = false;
                                break;
                            }
                        }
                    } catch (IOException e) {
                        LogUtil.error("error: ", e);
                        return;
                    } catch (Exception e2) {
                        LogUtil.error("error: ", e2);
                        try {
                            Thread.sleep(100);
                        } catch (InterruptedException unused) {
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
                String str = AppUtils.isDebuggable(context) ? "debug_android" : "release_android";
                int versionCode = AppUtils.getVersionCode(context);
                String versionName = AppUtils.getVersionName(context);
                StringBuilder parts = new StringBuilder();
                parts.append("Description: ").append(reason);
                LogUtil.info(parts.toString());
                LogUtil.info(AppUtils.getDeviceInfo(context));
                LogUtil.info(LANService.instance.deviceManager.localInfo.toString());
                LogUtil.info(LANService.instance.deviceManager.describe().toString());
                String format = new SimpleDateFormat("yyyy-MM-dd")
                        .format(new Date());
                File file = new File(AppConfig.logDir + "/error_" + format + ".txt");
                File file2 = new File(AppConfig.logDir + "/info_" + format + ".txt");
                String url = "http://logs.example/uploadLogs?type=" + str + "&versionCode=" + versionCode + "&versionName=" + versionName + "&model=" + Build.MODEL;
                // the log server is not part of this project: the setting points at its stand-in
                url = url.replace("http://logs.example", AppConfig.logServer);
                StringBuilder resultBuilder = new StringBuilder();
                resultBuilder.append("");
                File[] fileArr = {file, file2};
                String body = "";
                try {
                    String uploadBoundary = LogUtil.generateId();
                    HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                    connection.setRequestMethod("POST");
                    connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=---" + uploadBoundary);
                    connection.setDoOutput(true);
                    OutputStream stream = connection.getOutputStream();
                    byte[] chunk;
                    for (int j = 0; j < 2; j++) {
                        File file3 = fileArr[j];
                        StringBuilder header = new StringBuilder();
                        header.append("-----").append(uploadBoundary);
                        header.append("\r\nContent-Disposition: form-data; name=\"file\";filename=\"").append(file3.getName());
                        header.append("\"\r\nContent-Type: ").append(HttpURLConnection.guessContentTypeFromName(file3.getName()));
                        header.append("\r\n\r\n");
                        chunk = header.toString().getBytes(FileUtils.UTF8);
                        stream.write(chunk);
                        FileInputStream fileInputStream = new FileInputStream(file3);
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
                        if (j == 1) {
                            stream.write("--".getBytes(FileUtils.UTF8));
                        }
                        stream.write("\r\n".getBytes(FileUtils.UTF8));
                        stream.flush();
                    }
                    BufferedReader reader3 = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                    StringBuilder response = new StringBuilder();
                    String line;
                    while ((line = reader3.readLine()) != null) {
                        response.append(line);
                    }
                    reader3.close();
                    connection.disconnect();
                    body = response.toString();
                } catch (IOException ioException) {
                    LogUtil.error("", ioException);
                }
                resultBuilder.append(body);
                String result = resultBuilder.toString();
                String msg = "上传失败";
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
                JSONObject json3 = JSON.parseObject(msg);
                json3.put("from", "web");
                String forwarded = json3.toJSONString();
                Iterator it = ClientRegistry.clients.iterator();
                while (it.hasNext()) {
                    ClientConnection cc = (ClientConnection) it.next();
                    if (!cc.closed && cc != from) {
                        try {
                            cc.send(forwarded);
                        } catch (IOException e3) {
                            e3.printStackTrace();
                        }
                    }
                }
                DrawingActivity.drawRemote(json3.getString("action"), json3.getFloatValue("x"), json3.getFloatValue("y"), json3.getIntValue("color"), json3.getFloatValue("strokeWidth"));
                return;
            }
            default: {
                MNViderPlayer player = (MNViderPlayer) target;
                Bitmap bitmap = (Bitmap) payload;
                if (bitmap != null) {
                    player.O.setVisibility(0);
                    player.O.setImageBitmap(bitmap);
                } else {
                    player.O.setVisibility(8);
                }
            }
        }
    }

    public PayloadTask(DataCenterActivity activity, String[] strArr) {
        this.type = 0;
        this.target = activity;
        this.payload = strArr;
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

    public PayloadTask(TcpListener listener, Socket socket) {
        this.type = 5;
        this.target = listener;
        this.payload = socket;
    }

    public PayloadTask(BinaryReader reader, SendBatch holder) {
        this.type = 6;
        this.target = reader;
        this.payload = holder;
    }

    public PayloadTask(Context context, String str) {
        this.type = 7;
        this.target = context;
        this.payload = str;
    }

    public PayloadTask(String str, ClientConnection clientConnection) {
        this.type = 8;
        this.target = str;
        this.payload = clientConnection;
    }

    public PayloadTask(MNViderPlayer mNViderPlayer, Bitmap bitmap) {
        this.type = 9;
        this.target = mNViderPlayer;
        this.payload = bitmap;
    }
}
