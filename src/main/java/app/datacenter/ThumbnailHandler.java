/*
 * Serves two kinds of HTTP request, chosen by mode. FILE (2) returns the file named by the path
 * parameter when it lies under a shared folder. THUMBNAIL (0, or any other mode) renders a 200x200
 * PNG for the cached media item named by the index parameter and streams it straight to the
 * response after a hand-built header. isShared compares canonical paths against the storage root,
 * the save path and the cached media folders. The same class also validates input, accepting port
 * numbers from 1000 to 65535.
 */
package app.datacenter;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.provider.MediaStore;

import com.valdavex.lanshare.R;

import app.config.AppConfig;
import app.data.MediaCaches;
import app.dialog.InputDialog;
import app.io.DocumentPermissions;
import app.media.MediaFolder;
import app.model.MediaItem;
import app.ui.ToastUtil;
import http.server.HttpResponse;
import http.server.ParsedRequest;
import http.server.RequestHandler;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class ThumbnailHandler implements RequestHandler, InputDialog.Validator {
    public static final ThumbnailHandler THUMBNAIL = new ThumbnailHandler(0);
    public static final ThumbnailHandler FILE = new ThumbnailHandler(2);

    public final int mode;

    @Override
    public void handle(ParsedRequest request, HttpResponse response) throws IOException {
        switch (this.mode) {
            case 2 -> { //FILE
                String filePath = request.parameters.get("path");
                File file = new File(filePath);

                // An IOException from resolving canonical paths in isShared propagates out of
                // handle.
                if (file.exists() && isShared(file)) {
                    response.sendFile(file);
                } else {
                    response.sendNotFound();
                }
            }
            default -> { //THUMBNAIL
                String index = request.parameters.get("index");
                // Long.valueOf throws NumberFormatException when index is absent or not a number,
                // and an unknown key yields null and a 404.
                MediaItem mediaItem = MediaCaches.mediaCache.items.get(Long.valueOf(index));
                if (mediaItem != null) {
                    Bitmap thumbnail;
                    if (mediaItem.video) {
                        // The video frame is read from the path held in name, then cropped and
                        // scaled to 200x200, recycling the full frame.
                        thumbnail = ThumbnailUtils.extractThumbnail(ThumbnailUtils.createVideoThumbnail(mediaItem.name, MediaStore.Video.Thumbnails.FULL_SCREEN_KIND),
                                200, 200, ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
                    } else {
                        String imagePath = mediaItem.name;
                        BitmapFactory.Options options = new BitmapFactory.Options();
                        // This first decode only fills outWidth and outHeight, without allocating
                        // pixels.
                        options.inJustDecodeBounds = true;
                        BitmapFactory.decodeFile(imagePath, options);

                        // 计算缩放比例
                        options.inJustDecodeBounds = false;
                        int originalHeight = options.outHeight;
                        int originalWidth = options.outWidth;
                        int requiredWidth = 200;
                        int widthRatio = originalWidth / requiredWidth;
                        int requiredHeight = 200;
                        int heightRatio = originalHeight / requiredHeight;
                        // The smaller ratio keeps both sides at least 200 pixels after sampling;
                        // 4000x3000 gives ratios 20 and 15, so 15. A side under 200 gives 0, which
                        // becomes 1, meaning no subsampling.
                        int scaleFactor = Math.min(widthRatio, heightRatio);
                        options.inSampleSize = scaleFactor <= 0 ? 1 : scaleFactor;

                        // 解码缩放后的图片
                        Bitmap originalBitmap = BitmapFactory.decodeFile(imagePath, options);
                        thumbnail = ThumbnailUtils.extractThumbnail(originalBitmap, 200, 200, ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
                    }
                    // a file that is gone or cannot be decoded has no thumbnail
                    if (thumbnail == null) {
                        response.sendNotFound();
                        return;
                    }
                    Bitmap.CompressFormat format = Bitmap.CompressFormat.PNG;
                    // 设置 HTTP 响应头
                    response.addHeader("Content-Type", "image/" + format.name().toLowerCase());
                    // The head is written and flushed by hand because the body comes from compress
                    // writing to the stream, not from a send method.
                    StringBuilder head = response.buildHead();
                    response.out.write(head.toString().getBytes());
                    response.out.flush();

                    // 发送图片数据
                    response.headersSent = true;
                    // PNG is lossless, so the quality value 100 has no effect.
                    thumbnail.compress(format, 100, response.out);
                } else {
                    response.sendNotFound();
                }
            }
        }
    }

    @Override
    public boolean isValid(String input) {
        // Anything that is not one to five digits becomes 0 and fails the range check; "80a" and
        // "123456" are rejected, and "8080" passes.
        int port = input.matches("\\d{1,5}") ? Integer.parseInt(input) : 0;
        if (port < 1000 || port > 65535) {
            ToastUtil.show(R.string.number_between_1000_and_65535);
            return false;
        }
        return true;
    }

    /**
     * True for a file inside a folder the web side shares: the storage root, the receive folder or
     * a media folder of the photos list.
     */
    public static boolean isShared(File file) throws IOException {
        // The fixed folders are copied into an ArrayList so the media folders can be appended.
        List<String> folders = new ArrayList<>(Arrays.asList(DocumentPermissions.ROOT_PATH, AppConfig.savePath));
        List<MediaFolder> media = MediaCaches.mediaFolders;
        // A null media folder list is skipped, leaving only the root and the save path.
        if (media != null) for (MediaFolder folder : media) folders.add(folder.path);
        // A separator is appended on both sides so a sibling such as /data/shared2 does not match
        // /data/shared, while a file directly in the folder still does.
        String path = file.getCanonicalPath() + File.separator;
        for (String folder : folders) {
            if (path.startsWith(new File(folder).getCanonicalPath() + File.separator)) return true;
        }
        return false;
    }

    public ThumbnailHandler(int mode) {
        this.mode = mode;
    }
}
