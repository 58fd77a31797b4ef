package util;

public class StringHelper {

    /** value, or fallback when value is null. */
    public static String orDefault(String value, String fallback) {
        return value != null ? value : fallback;
    }
}
