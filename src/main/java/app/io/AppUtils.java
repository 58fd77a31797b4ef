/*
 * Static helpers used across the app: a valid-days picker dialog, string joining and truncation, a
 * reversible per-byte scramble, an AES string cipher, deep copies of file item lists, package
 * version lookups, a device info report and a URL opener. The methods share no state. The
 * Context-based ones read only from the given context and its package manager. The byte-level
 * encrypt and decrypt pair round-trips only when both are called with the same key, offset and
 * length.
 */
package app.io;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.net.Uri;
import android.os.Build;

import com.valdavex.lanshare.R;

import java.util.ArrayList;
import java.util.List;

import app.config.AppConfig;
import app.dialog.InfoDialog;
import app.model.FileItem;

public class AppUtils {
    /**
     * Shows a single-choice list (mode 1) of one-time download, one day and three days. The choice
     * is handled by ValidDaysListener, which receives the new AlertDialog builder, the item, the
     * IPv4 flag and the context.
     */
    public static void showValidDaysDialog(final boolean ipv4, final FileItem fileItem, final Context context) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(context);
        String oneDownload = context.getString(R.string.sure_one_time_download);
        String oneDay = context.getString(R.string.one_day);
        String threeDays = context.getString(R.string.three_days);
        InfoDialog infoDialog = new InfoDialog(context);
        infoDialog.setTitle(R.string.select_valid_days);
        infoDialog.items = new String[]{oneDownload, oneDay, threeDays};
        infoDialog.mode = 1;
        infoDialog.itemListener = new ValidDaysListener(builder, fileItem, ipv4, context);
        infoDialog.show();
    }

    /**
     * Appends each part through StringBuilder, so null parts become the text "null". With no parts
     * at all it returns null rather than an empty string.
     */
    public static String concat(Object... parts) {
        if (parts.length > 0) {
            StringBuilder sb = new StringBuilder();
            for (Object part : parts) {
                sb.append(part);
            }
            return sb.toString();
        }
        return null;
    }

    /**
     * Scrambles data[offset, offset+length) in place: byte n is XORed with the low 8 bits of n +
     * key, then incremented. For example, with key 5 a first byte of 0x10 gives 0x15 + 1 = 0x16.
     */
    public static void encrypt(byte[] data, int length, int offset, long key) {
        int n = 0;
        for (int i = offset; i < length + offset; i++) {
            data[i] = (byte) ((data[i] ^ (int) ((n + key) & 255)) + 1);
            n++;
        }
    }

    /**
     * The text's UTF-8 bytes encrypted with AES (128-bit key = MD5 of the key's UTF-8 bytes,
     * ECB, PKCS5 padding), as Base64 (inverse: LogUtil.decrypt, which throws on a wrong key).
     */
    public static String encrypt(String text, String key) {
        try {
            javax.crypto.Cipher cipher = javax.crypto.Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(javax.crypto.Cipher.ENCRYPT_MODE, LogUtil.messageKey(key));
            byte[] bytes = cipher.doFinal(text.getBytes(java.nio.charset.StandardCharsets.UTF_8));
            return android.util.Base64.encodeToString(bytes, android.util.Base64.NO_WRAP);
        } catch (java.security.GeneralSecurityException e) {
            // Wraps checked crypto failures as unchecked, so callers need no catch.
            throw new IllegalStateException(e);
        }
    }

    /**
     * Returns a new list holding each element's copy(), in the same order; the source list is left
     * as it is.
     */
    public static <T extends FileItem> List<T> copyItems(List<T> list) {
        ArrayList copies = new ArrayList(list.size());
        for (T item : list) {
            copies.add(item.copy());
        }
        return copies;
    }

    /**
     * Reverses encrypt: subtracts 1, then XORs with the same position-based key byte. For example,
     * 0x16 - 1 = 0x15, and 0x15 XOR 5 = 0x10.
     */
    public static void decrypt(byte[] data, int length, int offset, long key) {
        int n = 0;
        for (int i = offset; i < length + offset; i++) {
            data[i] = (byte) ((data[i] - 1) ^ (int) ((n + key) & 255));
            n++;
        }
    }

    /**
     * Returns -1 when the package lookup fails for any reason.
     */
    public static int getVersionCode(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (Exception e) {
            return -1;
        }
    }

    /**
     * Yields "" when the reported name is null or empty, but null when the lookup itself throws,
     * so callers must handle both.
     */
    public static String getVersionName(Context context) {
        String versionName = null;
        try {
            versionName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            if (versionName == null || versionName.length() <= 0) {
                return "";
            }
        } catch (Exception e) {
        }
        return versionName;
    }

    /**
     * Builds a multi-line report of localized "label: value" pairs, one per line, ending with the
     * API level and no trailing newline. The unique ID comes from AppConfig.
     */
    public static String getDeviceInfo(Context context) {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        String release = Build.VERSION.RELEASE;
        String kernel = System.getProperty("os.version");
        String incremental = Build.VERSION.INCREMENTAL;
        int sdkInt = Build.VERSION.SDK_INT;
        return (context.getString(R.string.smartphone_manufacturer) + ": " + manufacturer + "\n") + context.getString(R.string.phone_model) + ": " + model + "\n" + context.getString(R.string.android_version) + ": " + release + "\n" + context.getString(R.string.kernel_version) + ": " + kernel + "\n" + context.getString(R.string.operating_system_version) + ": " + incremental + "\n" + context.getString(R.string.unique_id) + ": " + AppConfig.uniqueId + "\n" + context.getString(R.string.api_level) + ": " + sdkInt;
    }

    /**
     * Any failure while reading the application info is treated as not debuggable.
     */
    public static boolean isDebuggable(Context context) {
        boolean debuggable = false;
        try {
            if ((context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
                debuggable = true;
            }
        } catch (Exception e) {
        }
        return debuggable;
    }

    /**
     * Starts a VIEW activity only when some app can handle the URL; otherwise it silently does
     * nothing.
     */
    public static void openUrl(Context context, String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        if (intent.resolveActivity(context.getPackageManager()) != null) {
            context.startActivity(intent);
        }
    }

    /**
     * Longer text keeps maxLength - 1 characters plus "..", so the result is maxLength + 1 long;
     * for example, "abcdef" with 4 gives "abc..". A maxLength below 1 on non-empty text makes
     * substring throw.
     */
    public static String ellipsize(String text, int maxLength) {
        return text.length() > maxLength ? text.substring(0, maxLength - 1) + ".." : text;
    }
}
