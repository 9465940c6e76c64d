package kd.bos.util;

import com.alibaba.fastjson.JSON;

/**
 * 平台替身（stand-in）：JSON 工具，经由 fastjson。
 */
public class JSONUtils {

    private JSONUtils() {
    }

    public static String toString(Object value) {
        return JSON.toJSONString(value);
    }
}
