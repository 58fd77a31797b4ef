/*
 * Lays out two QR ImageViews in a padded horizontal row. Each one gets a RewardLongClick carrying
 * this dialog and a kind: 0 for the first and 1 for the second. saveQrCode decodes a drawable
 * resource and writes it as a PNG into AppConfig.saveDir, then reports the saved path or the error
 * message by toast.
 */
package app.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.valdavex.lanshare.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import app.config.AppConfig;
import app.io.LogUtil;
import app.ui.ToastUtil;

/**
 * The two donation QR codes side by side. A long press on one saves it as a PNG in the save
 * folder.
 */
public class RewardDialog extends AlertDialog {

    public RewardDialog(Context context) {
        super(context);
        int padding = (int) (16 * context.getResources().getDisplayMetrics().density);
        LinearLayout content = new LinearLayout(context);
        content.setOrientation(LinearLayout.HORIZONTAL);
        content.setPadding(padding, padding, padding, padding);
        content.addView(qrView(context, R.drawable.wx, 0));
        content.addView(qrView(context, R.drawable.alipay, 1));
        setView(content);
    }

    public ImageView qrView(Context context, int drawable, int kind) {
        ImageView view = new ImageView(context);
        view.setAdjustViewBounds(true);
        view.setImageResource(drawable);
        view.setOnLongClickListener(new RewardLongClick(this, kind));
        // Width 0 with weight 1 gives both images an equal half of the row, and adjustViewBounds
        // keeps their height in proportion.
        view.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
        return view;
    }

    /**
     * Writes the QR code drawable to saveName in AppConfig.saveDir and tells the user where.
     */
    public void saveQrCode(int drawable, String saveName, String label) {
        Bitmap bitmap = BitmapFactory.decodeResource(getContext().getResources(), drawable);
        File dir = new File(AppConfig.saveDir);
        // When the folder already exists, mkdirs does nothing. If the folder cannot be made,
        // opening the stream throws and the catch below reports it.
        dir.mkdirs();
        // An existing file with the same name is overwritten.
        File file = new File(dir, saveName);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            ToastUtil.showText(String.format(getContext().getString(R.string.qr_code_saved), label, file.getPath()));
        } catch (IOException e) {
            LogUtil.error("error", e);
            ToastUtil.showText(e.getMessage());
        }
    }
}
