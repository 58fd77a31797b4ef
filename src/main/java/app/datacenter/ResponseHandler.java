package app.datacenter;

import com.valdavex.lanshare.R;
import com.valdavex.lanshare.service.LANService;

import app.common.ByteHelper;
import app.device.Device;
import app.dialog.DeviceActionDialog;
import app.dialog.DeviceSelectDialog;
import http.server.HttpResponse;
import http.server.ParsedRequest;
import http.server.RequestHandler;
import app.io.FileUtils;
import app.io.TaskRunner;
import app.media.MediaItemHolder;
import app.model.FileItem;
import app.model.MusicItem;
import app.model.TextItem;
import app.lan.net.FileSender;
import app.ui.ToastUtil;
import o.d_2;
import z1.a_2;
import z1.b_2;
import z1.e_2;

import java.io.IOException;
import java.util.List;

public final class ResponseHandler implements DeviceSelectDialog.DeviceSelectCallback, DeviceActionDialog.DeviceActionCallback, RequestHandler {
    public static final ResponseHandler APPS = new ResponseHandler(0);
    public static final ResponseHandler DEVICES = new ResponseHandler(1);
    public static final ResponseHandler FOLDERS = new ResponseHandler(2);
    public static final ResponseHandler FILES = new ResponseHandler(3);
    public final int mode;

    public ResponseHandler(int i) {
        this.mode = i;
    }

    @Override
    public boolean isValidPort(String str) {
        int intValue = Integer.parseInt(str);
        if (intValue < 1000 || intValue > 65535) {
            ToastUtil.showRes(R.string.number_between_1000_and_65535);
            return false;
        }
        return true;
    }

    @Override
    public void handle(ParsedRequest request, HttpResponse response) throws IOException {
        if (this.mode == 2) {
            // folderIndex -1 lists the folders, otherwise the files of that folder
            e_2 json = a_2.f(request.readBody());
            d_2 folderCache = ByteHelper.folderData;
            if (folderCache != null) {
                int folderIndex = json.m("folderIndex");
                b_2 jSONArray2 = new b_2();
                if (folderIndex == -1) {
                    for (int i2 = 0; i2 < ((List) folderCache.a).size(); i2++) {
                        MediaItemHolder mediaItemHolder = (MediaItemHolder) ((List) folderCache.a).get(i2);
                        List<MusicItem> list4 = mediaItemHolder.items;
                        if (list4 != null && !list4.isEmpty()) {
                            FileItem item = (MusicItem) mediaItemHolder.items.get(0);
                            if (item != null) {
                                e_2 json3 = new e_2();
                                json3.g.put("name", mediaItemHolder.name + "(" + mediaItemHolder.items.size() + ")");
                                json3.g.put("path", item.path);
                                json3.g.put("isDirectory", Boolean.TRUE);
                                json3.g.put("count", mediaItemHolder.items.size());
                                json3.g.put("index", i2);
                                json3.g.put("imgIndex", item.imageIndex);
                                json3.g.put("isVideo", Boolean.FALSE);
                                jSONArray2.g.add(json3);
                            }
                        }
                    }
                } else {
                    List<MusicItem> list5 = ((MediaItemHolder) ((List) folderCache.a).get(folderIndex)).items;
                    for (int i = 0; i < list5.size(); i++) {
                        MusicItem item2 = list5.get(i);
                        e_2 json4 = new e_2();
                        json4.g.put("name", item2.name);
                        json4.g.put("path", item2.path);
                        json4.g.put("length", item2.length);
                        json4.g.put("isDirectory", Boolean.FALSE);
                        json4.g.put("index", folderIndex);
                        json4.g.put("isVideo", Boolean.valueOf(item2.installed));
                        json4.g.put("imgIndex", item2.imageIndex);
                        json4.g.put("subIndex", i);
                        if (item2.installed) {
                            json4.g.put("videoTime", item2.packageName);
                        }
                        jSONArray2.g.add(json4);
                    }
                }
                response.send(jSONArray2.a());
            }
        } else {
            List<TextItem> list2 = ByteHelper.apps;
            if (list2 != null) {
                e_2 json = new e_2();
                b_2 jSONArray = new b_2();
                for (TextItem textItem : list2) {
                    e_2 json2 = new e_2();
                    json2.g.put("name", textItem.name);
                    json2.g.put("packageName", textItem.label);
                    json2.g.put("length", FileUtils.formatSize(textItem.length));
                    jSONArray.g.add(json2);
                }
                json.g.put("list", jSONArray);
                response.send(json.a());
            }
        }
    }

    @Override
    public void onDeviceAction(Device device) {
        FileSender sender = LANService.instance.fileSender;
        TaskRunner.execute(new DataCenterTask2(sender, device), false);
    }

}
