/*
 * Tests whether a decimal string lies in an interval written as text, comparing with BigDecimal so
 * scale does not matter.
 */
package kd.data.rsa.utils;

import java.math.BigDecimal;

/**
 * 区间判断工具类
 */
public class IntervalUtil {

    /**
     * A bound that contains this sign anywhere, as in "-∞" or "+∞", leaves that side unbounded.
     */
    private static final String INFINITY = "∞";

    /**
     * 工具类不允许构建对象，需要私有构造函数
     */
    private IntervalUtil() {}

    /**
     * 判断数值是否在区间内
     * 区间格式如：[a, b)、(-∞, b)、[a, +∞)，"["/"]"为闭区间，"("/")"为开区间，含∞的边界表示无界
     *
     * @param value    数值（普通小数字符串）
     * @param interval 区间
     * @return 在区间内返回true
     */
    public static boolean isInTheInterval(String value, String interval) {
        String trimInterval = interval.trim();
        // Only '(' on the left and ')' on the right make a side open. Any other first or last
        // character counts as closed.
        char leftChar = trimInterval.charAt(0);
        char rightChar = trimInterval.charAt(trimInterval.length() - 1);
        // Text without a comma leaves no upper bound, and reading bounds[1] then throws
        // ArrayIndexOutOfBoundsException.
        String[] bounds = trimInterval.substring(1, trimInterval.length() - 1).split(",");
        // A value that is not a plain decimal throws NumberFormatException.
        BigDecimal decimal = new BigDecimal(value.trim());
        String lower = bounds[0].trim();
        String upper = bounds[1].trim();
        // 下界判断
        if (!lower.contains(INFINITY)) {
            int compare = decimal.compareTo(new BigDecimal(lower));
            // For "[5, 10)": value 5 compares 0 and passes the closed left side, while value 10
            // fails on the open right side.
            if (compare < 0 || (compare == 0 && leftChar == '(')) {
                return false;
            }
        }
        // 上界判断
        if (!upper.contains(INFINITY)) {
            int compare = decimal.compareTo(new BigDecimal(upper));
            if (compare > 0 || (compare == 0 && rightChar == ')')) {
                return false;
            }
        }
        return true;
    }
}
