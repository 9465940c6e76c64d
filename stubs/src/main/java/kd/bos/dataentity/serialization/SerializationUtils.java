package kd.bos.dataentity.serialization;

import com.alibaba.fastjson.JSON;

/**
 * 平台替身（stand-in）：JSON 序列化，经由 fastjson。
 */
public class SerializationUtils {

    private SerializationUtils() {
    }

    public static String toJsonString(Object value) {
        return JSON.toJSONString(value);
    }

    public static <T> T fromJsonString(String json, Class<T> type) {
        return JSON.parseObject(json, type);
    }
}
