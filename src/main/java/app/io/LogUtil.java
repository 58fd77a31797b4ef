/*
 * Sends log lines to SLF4J and, for info and error, also appends them to per-day text files. It
 * also checks strings for empty or blank, makes 32-character ids, and decrypts AES text with a key
 * derived from a text key. All file writes go through writeLog, which is synchronized so lines
 * from different threads are appended one at a time. decrypt gets its cipher key from messageKey.
 */
package app.io;

import android.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.UUID;

/** Logging and small string helpers. */
public class LogUtil {

    private static final Logger LOG = LoggerFactory.getLogger(LogUtil.class);

    public static boolean isEmpty(CharSequence text) {
        return text == null || text.length() == 0;
    }

    public static boolean isBlank(String text) {
        // trim removes surrounding whitespace, so null, an empty string and a whitespace-only
        // string all count as blank.
        return text == null || text.trim().isEmpty();
    }

    public static void error(String message, Throwable e) {
        LOG.error(message, e);
        // The day file gets the message followed by the stack trace text that getStackTraceString
        // builds.
        writeLog("error", message + " " + android.util.Log.getStackTraceString(e));
    }

    /**
     * Appends a line to today's error_ or info_ file in AppConfig.logDir, the files the log upload
     * (PayloadTask type 7) sends; both files of the day are created with the first line.
     */
    public static synchronized void writeLog(String kind, String text) {
        // Without a configured directory no file is written, but the SLF4J line from info or error
        // has already gone out.
        if (app.config.AppConfig.logDir == null) return;
        // Each call makes new SimpleDateFormat instances, since that class is not thread-safe.
        String day = new java.text.SimpleDateFormat("yyyy-MM-dd").format(new java.util.Date());
        String time = new java.text.SimpleDateFormat("HH:mm:ss.SSS").format(new java.util.Date());
        try {
            java.io.File dir = new java.io.File(app.config.AppConfig.logDir);
            dir.mkdirs();
            // createNewFile does nothing when the file already exists, so both day files exist
            // after any write, even when only one kind was logged.
            new java.io.File(dir, "error_" + day + ".txt").createNewFile();
            new java.io.File(dir, "info_" + day + ".txt").createNewFile();
            FileUtils.appendText(time + " " + text + "\n", new java.io.File(dir, kind + "_" + day + ".txt").getPath());
        } catch (java.io.IOException ignored) {
        }
    }

    public static void info(String message) {
        LOG.info(message);
        writeLog("info", message);
    }

    public static void log(String message) {
        LOG.debug(message);
    }

    /** A new unique key of 32 hex characters (fits the VARCHAR(32) ids). */
    public static String newId() {
        // A UUID prints as 36 characters with four hyphens; removing the hyphens leaves 32 hex
        // digits.
        return UUID.randomUUID().toString().replace("-", "");
    }

    /**
     * Inverse of AppUtils.encrypt(String, String). A wrong key fails the padding check and throws;
     * an empty text (no key stored yet) gives "".
     */
    public static String decrypt(String data, String key) {
        byte[] bytes = Base64.decode(data, Base64.NO_WRAP);
        // When the Base64 text decodes to zero bytes, the cipher is skipped entirely.
        if (bytes.length == 0) {
            return "";
        }
        try {
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, messageKey(key));
            return new String(cipher.doFinal(bytes), StandardCharsets.UTF_8);
        } catch (GeneralSecurityException e) {
            // Padding and key errors are rethrown as an unchecked exception, so callers never
            // handle a checked exception here.
            throw new IllegalArgumentException("decryption failed", e);
        }
    }

    /** The AES key of the message key: the MD5 of its UTF-8 bytes. */
    public static SecretKeySpec messageKey(String key) throws GeneralSecurityException {
        // MD5 always yields 16 bytes, so the key is AES-128 whatever the length of the text key.
        byte[] digest = MessageDigest.getInstance("MD5").digest(key.getBytes(StandardCharsets.UTF_8));
        return new SecretKeySpec(digest, "AES");
    }
}
