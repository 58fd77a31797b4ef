/*
 * Every public method resolves its text, from a string resource or a format, and funnels into the
 * private showText with a duration. showText shows the toast directly on the main thread and
 * otherwise posts it through one shared main-looper handler.
 */
package app.ui;

import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.valdavex.lanshare.App;

/** Toasts from any thread: they are posted to the main looper when needed. */
public class ToastUtil {

    private static final Handler handler = new Handler(Looper.getMainLooper());

    public static void show(int resId) {
        showText(App.getResString(resId), Toast.LENGTH_SHORT);
    }

    public static void showLong(int resId) {
        showText(App.getResString(resId), Toast.LENGTH_LONG);
    }

    public static void showFormat(int resId, Object... args) {
        // Formats with the default locale and always uses the short duration.
        showText(String.format(App.getResString(resId), args));
    }

    public static void showText(String text) {
        showText(text, Toast.LENGTH_SHORT);
    }

    private static void showText(final String text, final int duration) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            Toast.makeText(App.context, text, duration).show();
        } else {
            handler.post(() -> Toast.makeText(App.context, text, duration).show());
        }
    }
}
