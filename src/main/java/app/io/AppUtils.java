package app.io;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

import com.valdavex.lanshare.R;

import java.util.ArrayList;
import java.util.List;

import app.config.AppConfig;
import app.db.ConfirmDialogBuilder;
import app.dialog.InfoDialog;
import app.model.FileItem;

public class AppUtils {
    public static void showValidDaysDialog(final boolean z, final FileItem fileItem, final Context context) {
        final ConfirmDialogBuilder confirmDialogBuilder = new ConfirmDialogBuilder(context);
        String string = context.getString(R.string.sure_one_time_download);
        String string2 = context.getString(R.string.one_day);
        String string3 = context.getString(R.string.three_days);
        InfoDialog infoDialog = new InfoDialog(context);
        infoDialog.setTitle(R.string.select_valid_days);
        infoDialog.items = new String[]{string, string2, string3};
        infoDialog.mode = 1;
        infoDialog.itemListener = new ValidDaysListener(confirmDialogBuilder, fileItem, z, context);
        infoDialog.show();
    }

    public static String concat(Object... objArr) {
        if (objArr.length > 0) {
            StringBuilder sb = new StringBuilder();
            for (Object obj : objArr) {
                sb.append(obj);
            }
            return sb.toString();
        }
        return null;
    }

    public static void encrypt(byte[] bArr, int i, int i2, long j) {
        int i3 = 0;
        for (int i4 = i2; i4 < i + i2; i4++) {
            bArr[i4] = (byte) ((bArr[i4] ^ (int) ((i3 + j) & 255)) + 1);
            i3++;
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
            throw new IllegalStateException(e);
        }
    }

    public static <T extends FileItem> List<T> collectIds(List<T> list) {
        ArrayList arrayList = new ArrayList(list.size());
        for (T t : list) {
            arrayList.add(t.copy());
        }
        return arrayList;
    }

    public static void decrypt(byte[] bArr, int i, int i2, long j) {
        int i3 = 0;
        for (int i4 = i2; i4 < i + i2; i4++) {
            bArr[i4] = (byte) ((bArr[i4] - 1) ^ (int) ((i3 + j) & 255));
            i3++;
        }
    }

    public static int getVersionCode(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (Exception e) {
            return -1;
        }
    }

    public static String getVersionName(Context context) {
        String str = null;
        try {
            str = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            if (str == null || str.length() <= 0) {
                return "";
            }
        } catch (Exception e) {
        }
        return str;
    }

    public static String getDeviceInfo(Context context) {
        String str = Build.MANUFACTURER;
        String str2 = Build.MODEL;
        String str3 = Build.VERSION.RELEASE;
        String property = System.getProperty("os.version");
        String str4 = Build.VERSION.INCREMENTAL;
        int i = Build.VERSION.SDK_INT;
        return (context.getString(R.string.smartphone_manufacturer) + ": " + str + "\n") + context.getString(R.string.phone_model) + ": " + str2 + "\n" + context.getString(R.string.android_version) + ": " + str3 + "\n" + context.getString(R.string.kernel_version) + ": " + property + "\n" + context.getString(R.string.operating_system_version) + ": " + str4 + "\n" + context.getString(R.string.unique_id) + ": " + AppConfig.uniqueId + "\n" + context.getString(R.string.api_level) + ": " + i;
    }

    public static boolean isDebuggable(Context context) {
        boolean z = false;
        try {
            if ((context.getApplicationInfo().flags & 2) != 0) {
                z = true;
            }
        } catch (Exception e) {
        }
        return z;
    }

    public static void openUrl(Context context, String str) {
        Intent intent = new Intent("android.intent.action.VIEW", Uri.parse(str));
        if (intent.resolveActivity(context.getPackageManager()) != null) {
            context.startActivity(intent);
        }
    }

    public static String ellipsize(String str, int i) {
        return str.length() > i ? str.substring(0, i - 1) + ".." : str;
    }
}
