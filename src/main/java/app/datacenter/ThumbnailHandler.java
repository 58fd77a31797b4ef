package app.datacenter;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;

import com.valdavex.lanshare.R;

import app.data.ByteHelper;
import app.dialog.InputDialog;
import app.model.MusicItem;
import app.ui.ToastUtil;
import app.validate.TextValidator;
import http.server.HttpResponse;
import http.server.ParsedRequest;
import http.server.RequestHandler;

import java.io.File;
import java.io.IOException;
import java.util.Map;

public final class ThumbnailHandler implements RequestHandler, TextValidator, InputDialog.Validator {
    public static final ThumbnailHandler THUMBNAIL = new ThumbnailHandler(0);
    public static final ThumbnailHandler SECOND = new ThumbnailHandler(1);
    public static final ThumbnailHandler FILE = new ThumbnailHandler(2);
    public static final ThumbnailHandler FOURTH = new ThumbnailHandler(3);

    public final int mode;

    @Override
    public void handle(ParsedRequest request, HttpResponse response) throws IOException {
        switch (this.mode) {
            case 2 -> { //FILE
                String filePath = request.parameters.get("path");
                File file = new File(filePath);

                if (file.exists()) {
                    response.sendFile(file);
                } else {
                    response.sendNotFound();
                }
            }
            default -> { //THUMBNAIL, SECOND, FOURTH
                String index = request.parameters.get("index");
                MusicItem musicItem = ByteHelper.mediaCache.items.get(Long.valueOf(index));
                if (musicItem != null) {
                    Bitmap thumbnail;
                    if (musicItem.installed) {
                        thumbnail = ThumbnailUtils.extractThumbnail(ThumbnailUtils.createVideoThumbnail(musicItem.name, 2),
                                200, 200, ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
                    } else {
                        String imagePath = musicItem.name;
                        BitmapFactory.Options options = new BitmapFactory.Options();
                        options.inJustDecodeBounds = true;
                        BitmapFactory.decodeFile(imagePath, options);

                        // 计算缩放比例
                        options.inJustDecodeBounds = false;
                        int originalHeight = options.outHeight;
                        int originalWidth = options.outWidth;
                        int requiredWidth = 200;
                        int i1 = originalWidth / requiredWidth;
                        int requiredHeight = 200;
                        int i2 = originalHeight / requiredHeight;
                        int scaleFactor = Math.min(i1, i2);
                        options.inSampleSize = scaleFactor <= 0 ? 1 : scaleFactor;

                        // 解码缩放后的图片
                        Bitmap originalBitmap = BitmapFactory.decodeFile(imagePath, options);
                        thumbnail = ThumbnailUtils.extractThumbnail(originalBitmap, 200, 200, 2);
                    }
                    Bitmap.CompressFormat format = Bitmap.CompressFormat.PNG;
                    // 设置 HTTP 响应头
                    response.addHeader("Content-Type", "image/" + format.name().toLowerCase());
                    StringBuilder head = response.buildHead();
                    response.out.write(head.toString().getBytes());
                    response.out.flush();

                    // 发送图片数据
                    response.headersSent = true;
                    thumbnail.compress(format, 100, response.out);
                } else {
                    response.sendNotFound();
                }
            }
        }
    }

    @Override
    public boolean isValid(String input) {
        int port = Integer.parseInt(input);
        if (port < 1000 || port > 65535) {
            ToastUtil.showRes(R.string.number_between_1000_and_65535);
            return false;
        }
        return true;
    }

    public ThumbnailHandler(int mode) {
        this.mode = mode;
    }
}
