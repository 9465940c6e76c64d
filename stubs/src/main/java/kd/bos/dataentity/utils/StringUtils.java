package kd.bos.dataentity.utils;

/**
 * 平台替身（stand-in）：字符串工具，isEmpty / isNotEmpty 同 kd.bos.util.StringUtils。
 */
public class StringUtils extends kd.bos.util.StringUtils {

    private StringUtils() {
    }

    public static boolean equals(String left, String right) {
        return left == null ? right == null : left.equals(right);
    }
}
