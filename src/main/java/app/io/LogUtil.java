package app.io;

import android.util.Base64;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

/** Logging and small string helpers. */
public class LogUtil {

    private static final Logger LOG = LoggerFactory.getLogger(LogUtil.class);

    public static boolean isEmpty(CharSequence text) {
        return text == null || text.length() == 0;
    }

    public static boolean isEmptyString(String text) {
        return isEmpty(text);
    }

    public static boolean isBlank(String text) {
        return text == null || text.trim().isEmpty();
    }

    public static void error(String message, Throwable e) {
        LOG.error(message, e);
    }

    public static void e(String message, Throwable e) {
        error(message, e);
    }

    public static void logError(String message, Throwable e) {
        error(message, e);
    }

    public static void info(String message) {
        LOG.info(message);
    }

    public static void log(String message) {
        LOG.debug(message);
    }

    /** A new unique key of 32 hex characters (fits the VARCHAR(32) ids). */
    public static String newId() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    public static String generateId() {
        return newId();
    }

    public static String createToken() {
        return newId();
    }

    /**
     * Inverse of AppUtils.encrypt(String, String): Base64 (NO_WRAP) of the UTF-8 bytes masked by
     * AppUtils.encrypt(byte[], length, 0, key.hashCode()).
     */
    public static String decrypt(String data, String key) {
        byte[] bytes = Base64.decode(data, Base64.NO_WRAP);
        AppUtils.decrypt(bytes, bytes.length, 0, key.hashCode());
        return new String(bytes, StandardCharsets.UTF_8);
    }
}
