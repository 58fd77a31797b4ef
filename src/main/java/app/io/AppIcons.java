/*
 * Loads an installed app's icon and encodes it as PNG bytes, drawing any non-bitmap drawable into
 * a new bitmap first. Returns null when loadIcon gives no drawable.
 */
package app.io;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import java.io.ByteArrayOutputStream;

/**
 * App icons as PNG bytes.
 */
public class AppIcons {

    public static byte[] loadIconBytes(PackageInfo packageInfo, PackageManager packageManager) {
        Drawable drawable = packageInfo.applicationInfo.loadIcon(packageManager);
        if (drawable == null) {
            return null;
        }
        Bitmap bitmap;
        // A BitmapDrawable that has a bitmap is encoded as is, without being redrawn.
        if (drawable instanceof BitmapDrawable && ((BitmapDrawable) drawable).getBitmap() != null) {
            bitmap = ((BitmapDrawable) drawable).getBitmap();
        } else {
            // Drawables without an intrinsic size report -1, and Math.max turns that into 1, so
            // createBitmap never gets a zero or negative side.
            int width = Math.max(1, drawable.getIntrinsicWidth());
            int height = Math.max(1, drawable.getIntrinsicHeight());
            bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            drawable.setBounds(0, 0, width, height);
            drawable.draw(canvas);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // PNG is lossless, so the quality value of 100 has no effect.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }
}
