/*
 * Static file helpers: opening content URIs and files with other apps, launching the package
 * installer and uninstaller, appending text, choosing non-clashing file names, deleting trees,
 * MIME lookup, and a case-insensitive name search over a directory tree. On Android N and later,
 * files are shared through a FileProvider whose authority is the package name plus ".provider".
 * The search walk works with a FileSearch callback whose keepSearching flag lets a match handler
 * stop the walk early.
 */
package app.io;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;

import androidx.core.content.FileProvider;

import com.valdavex.lanshare.App;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.List;

import app.config.AppConfig;
import http.server.MimeTypes;

public class FileUtils {

    //file open stream
    public static InputStream openInputStream(Uri uri) throws FileNotFoundException {

        // Uses the application-wide context, so no Activity is needed; URIs that cannot be opened
        // raise FileNotFoundException.
        ContentResolver contentResolver = App.context.getContentResolver();

        return contentResolver.openInputStream(uri);
    }

    // Opens the file with an app that can view it
    public static void openFile(Activity activity, File file) {
        // Every failure, such as no app able to view the type, is only logged.
        try {

            Intent intent = new Intent();
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setAction(Intent.ACTION_VIEW);

            String fileName = file.getName();

            int index = fileName.lastIndexOf(".");

            String mimeType = "*/*";

            //没有后缀名的,就 "*/*"
            if (index >= 0) {
                String extension = fileName.substring(index + 1);

                if (!extension.isEmpty()) {
                    mimeType = getMimeType(extension);
                }
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                Uri contentUri = FileProvider.getUriForFile(activity, activity.getApplicationContext().getPackageName() + ".provider", file);

                intent.setDataAndType(contentUri, mimeType);
                grantUriPermissions(activity, contentUri, intent);
            } else {
                intent.setDataAndType(Uri.fromFile(file), mimeType);
            }

            activity.startActivity(intent);
        } catch (Exception e) {
            LogUtil.error("error", e);
        }
    }

    // Opens the system installer for an APK file
    public static void installApk(Activity activity, File file) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        String mimeType = "application/vnd.android.package-archive";
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            Uri contentUri = FileProvider.getUriForFile(activity, activity.getApplicationContext().getPackageName() + ".provider", file);
            // Only read access is granted, through the intent flag rather than per-package grants.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.setDataAndType(contentUri, mimeType);
        } else {
            intent.setDataAndType(Uri.fromFile(file), mimeType);
        }
        // Not wrapped in try, so an ActivityNotFoundException reaches the caller, unlike in
        // openFile.
        activity.startActivity(intent);
    }

    /**
     * 添加字符串到已存在的文件
     *
     * @param text    字符串文本
     */
    public static void appendText(String text, String path) throws IOException {
        // Opens in append mode, creating the file if absent, and closes the stream even when the
        // write fails.
        File dest = new File(path);
        OutputStream os = new FileOutputStream(dest, true);
        try {
            os.write(text.getBytes(UTF8));
        } finally {
            os.close();
        }
    }

    /**
     * Returns the file itself when it does not exist. Otherwise it tries numbered names built from
     * the original name in the same directory, up to 65534 attempts, stopping at the first free
     * one.
     */
    public static File nextAvailableFile(File file) {

        File newFile = file;

        String name = newFile.getName();
        String baseName = "";

        if (newFile.exists()) {
            for (int i = 1; i < 65535; i++) {

                String candidate;
                if (name.contains(".")) {

                    baseName = name.substring(0, name.lastIndexOf("."));

                    String num = "(" + i + "";
                    String ext = name.substring(name.lastIndexOf("."));
                    candidate = baseName + num + ext;
                } else {

                    candidate = name + "(" + i + ")";
                }

                newFile = new File(newFile.getParentFile(), candidate);

                if (!newFile.exists()) {
                    break;
                }
            }
        }


        return newFile;
    }

    /**
     * Shared charset for text in packets and files, used by BitBuffer.readString,
     * PacketWriter.writeString and appendText.
     */
    public static final Charset UTF8;

    static {
        UTF8 = Charset.forName("UTF-8");
    }


    /**
     * With AppConfig.useExternalDir set, folderName becomes a subdirectory of path; otherwise
     * folderName is ignored.
     */
    public static String resolvePath(String path, String folderName) {

        if (AppConfig.useExternalDir) {
            return new File(path, folderName).toString();
        }

        return new File(path).toString();

    }

    public static String formatSize(long size) {

        // Non-positive sizes give an empty string.
        if (size <= 0) return "";

        String[] units = {"", "", "", "", ""};

        // The highest power of 1024 not above the size; for example, 2048 gives 1 and 5,000,000
        // gives 2. Because units has five entries, indexing it works only for sizes below 1024^5.
        int digitGroups = (int) (Math.log10(size) / Math.log10(1024));

        return String.format("", size / Math.pow(1024, digitGroups), units[digitGroups]);
    }

    /**
     * Deletes depth-first and stops at the first failure, returning false with part of the tree
     * possibly already removed. A missing path counts as success.
     */
    public static boolean deleteRecursively(File file) {
        if (file.exists()) {
            if (file.isFile()) {
                return file.delete();
            } else if (file.isDirectory()) {
                File[] files = file.listFiles();
                // listFiles returns null on an I/O error or lack of access. That directory is then
                // deleted as if it were empty, which fails if it still has entries.
                if (files != null) {
                    for (File f : files) {
                        if (!deleteRecursively(f)) {
                            return false;
                        }
                    }
                }
                return file.delete();
            }
        }
        return true;
    }

    public static String getMimeType(String ext) {
        String mimeType = MimeTypes.map.get(ext);

        return LogUtil.isEmpty(mimeType) ? "*/*" : mimeType;
    }


    /**
     * Takes the text after the last dot (for example, "a.tar.gz" gives "gz") and compares it
     * case-insensitively with the first column of AppConfig.mimeTable. It returns the first
     * matching MIME type, or "" when there is no dot or no match.
     */
    public static String findMimeByExtension(String name) {

        if (name.contains(".")) {

            String extension = name.substring(name.lastIndexOf(".") + 1);

            for (String[] entry : AppConfig.mimeTable) {//类别,

                String postfix = entry[0];//后缀名
                String mime = entry[1];//mime类型

                if (postfix.equalsIgnoreCase(extension)) {
                    return mime;
                }
            }
        }

        return "";
    }

    /**
     * Grants read and write on uri to each package with an activity that could handle the intent,
     * so whichever viewer is chosen can open it.
     */
    public static void grantUriPermissions(Context context, Uri uri, Intent intent) {
        List<ResolveInfo> resInfoList = context.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        for (ResolveInfo resolveInfo : resInfoList) {
            String packageName = resolveInfo.activityInfo.packageName;
            context.grantUriPermission(packageName, uri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }
    }

    /**
     * Callback for search: the keyword is lowercased once so matching is case-insensitive, and
     * onMatch may clear keepSearching to stop the walk.
     */
    public static abstract class FileSearch {
        public boolean keepSearching = true;
        public String keyword;

        public FileSearch(String keyword) {
            this.keyword = keyword.toLowerCase();
        }

        public abstract void onMatch(File file);
    }

    /**
     * Walks the tree depth-first, skipping dot-named entries, and reports each file or directory
     * whose lowercased name contains the keyword; a matched directory is reported before its
     * contents. Returns true when the walk completes, and false once it finds keepSearching
     * cleared at a match or before entering a directory.
     */
    public static boolean search(File file, FileSearch search) {
        if (search == null)
            throw new RuntimeException("Search is null!");

        // Unreadable directories give null and are treated as empty.
        File[] files = file.listFiles();
        if (files != null) {
            for (File f : files) {
                if (f.getName().startsWith("."))
                    continue;
                if (f.isDirectory()) {
                    if (f.getName().toLowerCase().contains(search.keyword)) {
                        if (search.keepSearching)
                            search.onMatch(f);
                        else
                            return false;
                    }
                    if (!search.keepSearching || !search(f, search))
                        return false;
                } else if (f.isFile()) {
                    if (f.getName().toLowerCase().contains(search.keyword)) {
                        if (search.keepSearching)
                            search.onMatch(f);
                        else
                            return false;
                    }
                }
            }
        }
        return true;
    }

    /**
     * Starts the system uninstall flow through a "package:" URI; throws ActivityNotFoundException
     * if no activity handles it.
     */
    public static void uninstallApp(Context context, String packageName) {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_DELETE);
        intent.setData(Uri.parse("package:" + packageName));
        context.startActivity(intent);
    }
}
