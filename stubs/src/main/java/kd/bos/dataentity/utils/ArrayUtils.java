package kd.bos.dataentity.utils;

/**
 * 平台替身（stand-in）：数组工具。
 */
public class ArrayUtils {

    private ArrayUtils() {
    }

    public static long[] toPrimitive(Long[] values) {
        long[] result = new long[values.length];
        for (int i = 0; i < values.length; i++) {
            result[i] = values[i];
        }
        return result;
    }
}
