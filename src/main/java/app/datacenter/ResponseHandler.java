/*
 * Serves two JSON lists over HTTP from the shared MediaCaches, and also acts as a dialog callback
 * for device choice and port input. The mode chosen at construction decides which list handle
 * builds: mode 2 answers folder and file queries from the cached media folders, and any other mode
 * returns the cached app list. While the needed cache is still null, handle sends nothing. Both
 * device callbacks hand the chosen device, with the service's file sender, to a PayloadTask run
 * through TaskRunner.
 */
package app.datacenter;

import com.valdavex.lanshare.R;
import com.valdavex.lanshare.service.LANService;

import app.data.MediaCaches;
import app.device.Device;
import app.dialog.DeviceActionDialog;
import app.dialog.DeviceSelectDialog;
import app.dialog.InputDialog;
import http.server.HttpResponse;
import http.server.ParsedRequest;
import http.server.RequestHandler;
import app.io.FileUtils;
import app.io.TaskRunner;
import app.media.MediaFolder;
import app.model.FileItem;
import app.model.MediaItem;
import app.model.ApkItem;
import app.lan.net.FileSender;
import app.ui.ToastUtil;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.util.List;

public final class ResponseHandler implements DeviceSelectDialog.DeviceSelectCallback, DeviceActionDialog.DeviceActionCallback, RequestHandler, InputDialog.Validator {
    /**
     * Shared instances for the two request kinds: mode 0 serves apps and mode 2 serves folders.
     */
    public static final ResponseHandler APPS = new ResponseHandler(0);
    public static final ResponseHandler FOLDERS = new ResponseHandler(2);
    /**
     * Compared only against 2, so every other value falls through to the app list.
     */
    public final int mode;

    public ResponseHandler(int mode) {
        this.mode = mode;
    }

    @Override
    public boolean isValid(String input) {
        // Input that is not one to five digits becomes 0 and fails the range check, so "abc", ""
        // and "123456" are all rejected. "80" parses but is below 1000, "99999" parses but exceeds
        // 65535, and "8080" passes. Capping at five digits also keeps parseInt from overflowing.
        int port = input.matches("\\d{1,5}") ? Integer.parseInt(input) : 0;
        if (port < 1000 || port > 65535) {
            ToastUtil.show(R.string.number_between_1000_and_65535);
            return false;
        }
        return true;
    }

    @Override
    public void handle(ParsedRequest request, HttpResponse response) throws IOException {
        if (this.mode == 2) {
            // folderIndex -1 lists the folders, otherwise the files of that folder
            JSONObject json = JSON.parseObject(request.readBody());
            // Read once into a local so the null check and the later reads use the same list.
            List<MediaFolder> folderCache = MediaCaches.mediaFolders;
            if (folderCache != null) {
                int folderIndex = json.getIntValue("folderIndex");
                JSONArray list = new JSONArray();
                if (folderIndex == -1) {
                    for (int index = 0; index < folderCache.size(); index++) {
                        MediaFolder mediaFolder = folderCache.get(index);
                        List<MediaItem> items = mediaFolder.items;
                        // Folders with no items, or whose first item is null, are skipped. The
                        // index field still keeps the cache position, so a later request can pass
                        // it back as folderIndex. For example, a folder named Camera with 3 items
                        // is listed as "Camera(3)".
                        if (items != null && !items.isEmpty()) {
                            // The first item supplies the path and imgIndex that stand for the
                            // whole folder.
                            FileItem item = mediaFolder.items.get(0);
                            if (item != null) {
                                JSONObject entry = new JSONObject();
                                entry.put("name", mediaFolder.name + "(" + mediaFolder.items.size() + ")");
                                entry.put("path", item.name);
                                entry.put("isDirectory", Boolean.TRUE);
                                entry.put("count", mediaFolder.items.size());
                                entry.put("index", index);
                                entry.put("imgIndex", item.imageIndex);
                                entry.put("isVideo", Boolean.FALSE);
                                list.add(entry);
                            }
                        }
                    }
                } else {
                    // folderIndex is used directly as a list index, so the client must send a
                    // value it got from the folder listing.
                    List<MediaItem> items = folderCache.get(folderIndex).items;
                    for (int i = 0; i < items.size(); i++) {
                        MediaItem item = items.get(i);
                        JSONObject entry = new JSONObject();
                        entry.put("name", item.path);
                        entry.put("path", item.name);
                        entry.put("length", item.size);
                        entry.put("isDirectory", Boolean.FALSE);
                        entry.put("index", folderIndex);
                        entry.put("isVideo", Boolean.valueOf(item.video));
                        entry.put("imgIndex", item.imageIndex);
                        // index and subIndex together name one item: the folder's cache position
                        // and the item's position inside it.
                        entry.put("subIndex", i);
                        if (item.video) {
                            // Only video entries carry videoTime; image entries leave the key out.
                            entry.put("videoTime", item.duration);
                        }
                        list.add(entry);
                    }
                }
                // The folder reply is a bare JSON array, unlike the app reply, which wraps its
                // array under "list".
                response.send(list.toJSONString());
            }
        } else {
            List<ApkItem> apps = MediaCaches.apps;
            if (apps != null) {
                JSONObject json = new JSONObject();
                JSONArray appList = new JSONArray();
                for (ApkItem apkItem : apps) {
                    JSONObject app = new JSONObject();
                    app.put("name", apkItem.path);
                    app.put("packageName", apkItem.packageName);
                    // Size goes out as the string from FileUtils.formatSize, not as the raw number
                    // the file listing sends.
                    app.put("length", FileUtils.formatSize(apkItem.size));
                    appList.add(app);
                }
                json.put("list", appList);
                response.send(json.toJSONString());
            }
        }
    }

    @Override
    public void onDeviceAction(Device device) {
        // Fetched from the service singleton on each call, so the task gets whatever sender the
        // service holds when the device is chosen.
        FileSender sender = LANService.instance.fileSender;
        TaskRunner.execute(new PayloadTask(sender, device), false);
    }

    @Override
    public void onDeviceSelected(Device device) {
        // A device picked from the list gets the same app-update check as the device action.
        onDeviceAction(device);
    }

}
