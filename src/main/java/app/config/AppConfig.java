/*
 * Loads the app's settings once from the default SharedPreferences into static fields that the
 * rest of the app reads directly. init must run before any field is used. Until then the fields
 * hold Java defaults, apart from lastTimeDivider. Some fields are derived from others during the
 * same init call. saveDir comes from savePath and portSuffix from tcpPort, so assigning one of the
 * sources later does not update the derived field unless init runs again. mimeTable is a fixed
 * lookup from a file extension to its MIME type and does not depend on init.
 */
package app.config;

import android.content.SharedPreferences;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;

import com.alibaba.fastjson.JSON;
import com.valdavex.lanshare.App;

import java.io.File;

import app.io.AppPreferences;
import app.io.LogUtil;

/** Settings read at start from the default SharedPreferences. */
public class AppConfig {

    /** TCP port of the LAN protocol and the web server (pref "tcpPort"). */
    public static int tcpPort;
    /** UDP port, the same on every device (pref "udpPort"). */
    public static int udpPort;
    /** This device's name (pref "userName"). */
    public static String userName;
    /** Key of the chat text (pref "message_key", stored encrypted). */
    public static String messageKey;
    /** Folder received files are saved in (pref "filePath"). */
    public static String savePath;
    /** savePath with a trailing separator, for backups. */
    public static String saveDir;
    /**
     * Folder for log files, set by init to the app's external "logs" folder, or to the internal
     * one when external storage gives none.
     */
    public static String logDir;
    /**
     * Value of Settings.Secure.ANDROID_ID, read in init.
     */
    public static String uniqueId;
    /** ":" and the TCP port, appended to the addresses in the device QR code. */
    public static String portSuffix;
    /** Search file types chosen in the settings (pref "search_file_types"). */
    public static boolean[] fileTypes;

    /**
     * Base addresses of the log-upload and update servers (prefs "log_server", "update_server"); they
     * point at the stand-ins under stubs/ (LogServerStub, UpdateServerStub), which are not part of the app.
     */
    public static String logServer;
    /**
     * Both server addresses are plain strings and can be changed through their prefs.
     */
    public static String updateServer;

    /** Time of the newest chat time divider, -1 for none. */
    public static long lastTimeDivider = -1L;

    /**
     * The feature switches below are read from their own prefs in init. Their defaults are set
     * there: most default to true, while open_free_password, media_sync and use_external_dir
     * default to false.
     */
    public static boolean saveHistory;
    public static boolean notifyMessage;
    public static boolean scanMedia;
    public static boolean serviceEnabled;
    public static boolean webServerEnabled;
    public static boolean openFreePassword;
    public static boolean mediaSyncEnabled;
    public static boolean rememberFilePath;
    public static boolean useExternalDir;

    /** File extension (without the dot) and its MIME type. */
    public static final String[][] mimeTable = {
            {"3gp", "video/3gpp"}, {"apk", "application/vnd.android.package-archive"},
            {"asf", "video/x-ms-asf"}, {"avi", "video/x-msvideo"}, {"bin", "application/octet-stream"},
            {"bmp", "image/bmp"}, {"c", "text/plain"}, {"class", "application/octet-stream"},
            {"conf", "text/plain"}, {"cpp", "text/plain"}, {"css", "text/css"}, {"csv", "text/csv"},
            {"doc", "application/msword"},
            {"docx", "application/vnd.openxmlformats-officedocument.wordprocessingml.document"},
            {"xls", "application/vnd.ms-excel"},
            {"xlsx", "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet"},
            {"exe", "application/octet-stream"}, {"flac", "audio/flac"}, {"gif", "image/gif"},
            {"gtar", "application/x-gtar"}, {"gz", "application/x-gzip"}, {"h", "text/plain"},
            {"htm", "text/html"}, {"html", "text/html"}, {"ico", "image/x-icon"}, {"jar", "application/java-archive"},
            {"java", "text/plain"}, {"jpeg", "image/jpeg"}, {"jpg", "image/jpeg"}, {"js", "application/javascript"},
            {"json", "application/json"}, {"log", "text/plain"}, {"m3u", "audio/x-mpegurl"}, {"m4a", "audio/mp4a-latm"},
            {"m4b", "audio/mp4a-latm"}, {"m4p", "audio/mp4a-latm"}, {"m4u", "video/vnd.mpegurl"},
            {"m4v", "video/x-m4v"}, {"md", "text/plain"}, {"mkv", "video/x-matroska"}, {"mov", "video/quicktime"},
            {"mp2", "audio/x-mpeg"}, {"mp3", "audio/x-mpeg"}, {"mp4", "video/mp4"}, {"mpc", "application/vnd.mpohun.certificate"},
            {"mpe", "video/mpeg"}, {"mpeg", "video/mpeg"}, {"mpg", "video/mpeg"}, {"mpg4", "video/mp4"},
            {"mpga", "audio/mpeg"}, {"msg", "application/vnd.ms-outlook"}, {"ogg", "audio/ogg"},
            {"pdf", "application/pdf"}, {"png", "image/png"}, {"pps", "application/vnd.ms-powerpoint"},
            {"ppt", "application/vnd.ms-powerpoint"},
            {"pptx", "application/vnd.openxmlformats-officedocument.presentationml.presentation"},
            {"prop", "text/plain"}, {"rc", "text/plain"}, {"rmvb", "audio/x-pn-realaudio"}, {"rtf", "application/rtf"},
            {"sh", "text/plain"}, {"svg", "image/svg+xml"}, {"tar", "application/x-tar"}, {"tgz", "application/x-compressed"},
            {"txt", "text/plain"}, {"wav", "audio/x-wav"}, {"webm", "video/webm"}, {"webp", "image/webp"},
            {"wma", "audio/x-ms-wma"}, {"wmv", "audio/x-ms-wmv"}, {"wps", "application/vnd.ms-works"},
            {"xml", "text/xml"}, {"z", "application/x-compress"}, {"zip", "application/x-zip-compressed"},
            {"7z", "application/x-7z-compressed"}, {"rar", "application/x-rar-compressed"}
    };

    /**
     * Reads every pref in one pass, with a default for each missing key. Ports, name, paths and
     * flags are all replaced, so calling it again picks up any changed prefs.
     */
    public static void init(AppPreferences settings) {
        SharedPreferences prefs = settings.prefs;
        tcpPort = prefs.getInt("tcpPort", 5856);
        udpPort = prefs.getInt("udpPort", 5857);
        userName = prefs.getString("userName", Build.MODEL);
        // The stored key is encrypted, and LogUtil.decrypt turns it back into the key used for
        // chat text.
        messageKey = LogUtil.decrypt(prefs.getString("message_key", ""), "");
        // Without a saved "filePath", received files go to a LANShare folder at the top of
        // external storage.
        File defaultDir = new File(Environment.getExternalStorageDirectory(), "LANShare");
        savePath = prefs.getString("filePath", defaultDir.getPath());
        // For a savePath ending in "LANShare", saveDir ends in "LANShare/", so a file name can be
        // appended directly, as the copy actions do with saveDir + path.
        saveDir = savePath + File.separator;
        File logs = App.context.getExternalFilesDir("logs");
        // getExternalFilesDir can return null when external storage is not available. The internal
        // files directory is used then, so logDir is never null.
        logDir = (logs != null ? logs : new File(App.context.getFilesDir(), "logs")).getPath();
        uniqueId = Settings.Secure.getString(App.context.getContentResolver(), Settings.Secure.ANDROID_ID);
        // For tcpPort 5856, portSuffix is ":5856". It is computed from the port read just above.
        portSuffix = ":" + tcpPort;
        String types = prefs.getString("search_file_types", null);
        // fileTypes stays null when no choice has been saved. Otherwise fastjson parses the stored
        // JSON array into a boolean[], one flag per file type.
        fileTypes = types == null ? null : JSON.parseObject(types, boolean[].class);
        saveHistory = prefs.getBoolean("save_history", true);
        notifyMessage = prefs.getBoolean("notify_message", true);
        scanMedia = prefs.getBoolean("scan_media", true);
        serviceEnabled = prefs.getBoolean("service_enabled", true);
        webServerEnabled = prefs.getBoolean("web_server", true);
        openFreePassword = prefs.getBoolean("open_free_password", false);
        mediaSyncEnabled = prefs.getBoolean("media_sync", false);
        rememberFilePath = prefs.getBoolean("remember_file_path", true);
        useExternalDir = prefs.getBoolean("use_external_dir", false);
        // The server defaults point at the local device until the prefs override them.
        logServer = prefs.getString("log_server", "http://127.0.0.1:8686");
        updateServer = prefs.getString("update_server", "http://127.0.0.1:8687");
    }
}
