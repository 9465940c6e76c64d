package kd.bos.util;

/**
 * 平台替身（stand-in）：字符串工具。
 */
public class StringUtils {

    protected StringUtils() {
    }

    public static boolean isEmpty(String value) {
        return value == null || value.isEmpty();
    }

    public static boolean isNotEmpty(String value) {
        return !isEmpty(value);
    }
}
