package app.datacenter;

import com.valdavex.lanshare.R;
import com.valdavex.lanshare.service.LANService;

import app.data.ByteHelper;
import app.device.Device;
import app.dialog.DeviceActionDialog;
import app.dialog.DeviceSelectDialog;
import app.dialog.InputDialog;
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
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.util.List;

public final class ResponseHandler implements DeviceSelectDialog.DeviceSelectCallback, DeviceActionDialog.DeviceActionCallback, RequestHandler, InputDialog.Validator {
    public static final ResponseHandler APPS = new ResponseHandler(0);
    public static final ResponseHandler DEVICES = new ResponseHandler(1);
    public static final ResponseHandler FOLDERS = new ResponseHandler(2);
    public static final ResponseHandler FILES = new ResponseHandler(3);
    public final int mode;

    public ResponseHandler(int i) {
        this.mode = i;
    }

    @Override
    public boolean isValid(String str) {
        int intValue = str.matches("\\d{1,5}") ? Integer.parseInt(str) : 0;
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
            JSONObject json = JSON.parseObject(request.readBody());
            List<MediaItemHolder> folderCache = ByteHelper.folderResult;
            if (folderCache != null) {
                int folderIndex = json.getIntValue("folderIndex");
                JSONArray jSONArray2 = new JSONArray();
                if (folderIndex == -1) {
                    for (int i2 = 0; i2 < folderCache.size(); i2++) {
                        MediaItemHolder mediaItemHolder = folderCache.get(i2);
                        List<MusicItem> list4 = mediaItemHolder.items;
                        if (list4 != null && !list4.isEmpty()) {
                            FileItem item = (MusicItem) mediaItemHolder.items.get(0);
                            if (item != null) {
                                JSONObject json3 = new JSONObject();
                                json3.put("name", mediaItemHolder.name + "(" + mediaItemHolder.items.size() + ")");
                                json3.put("path", item.name);
                                json3.put("isDirectory", Boolean.TRUE);
                                json3.put("count", mediaItemHolder.items.size());
                                json3.put("index", i2);
                                json3.put("imgIndex", item.imageIndex);
                                json3.put("isVideo", Boolean.FALSE);
                                jSONArray2.add(json3);
                            }
                        }
                    }
                } else {
                    List<MusicItem> list5 = folderCache.get(folderIndex).items;
                    for (int i = 0; i < list5.size(); i++) {
                        MusicItem item2 = list5.get(i);
                        JSONObject json4 = new JSONObject();
                        json4.put("name", item2.path);
                        json4.put("path", item2.name);
                        json4.put("length", item2.size);
                        json4.put("isDirectory", Boolean.FALSE);
                        json4.put("index", folderIndex);
                        json4.put("isVideo", Boolean.valueOf(item2.installed));
                        json4.put("imgIndex", item2.imageIndex);
                        json4.put("subIndex", i);
                        if (item2.installed) {
                            json4.put("videoTime", item2.packageName);
                        }
                        jSONArray2.add(json4);
                    }
                }
                response.send(jSONArray2.toJSONString());
            }
        } else {
            List<TextItem> list2 = ByteHelper.apps;
            if (list2 != null) {
                JSONObject json = new JSONObject();
                JSONArray jSONArray = new JSONArray();
                for (TextItem textItem : list2) {
                    JSONObject json2 = new JSONObject();
                    json2.put("name", textItem.path);
                    json2.put("packageName", textItem.label);
                    json2.put("length", FileUtils.formatSize(textItem.size));
                    jSONArray.add(json2);
                }
                json.put("list", jSONArray);
                response.send(json.toJSONString());
            }
        }
    }

    @Override
    public void onDeviceAction(Device device) {
        FileSender sender = LANService.instance.fileSender;
        TaskRunner.execute(new PayloadTask(sender, device), false);
    }

    @Override
    public void onDeviceSelected(Device device) {
        // A device picked from the list gets the same app-update check as the device action.
        onDeviceAction(device);
    }

}
