package kd.bos.entity.cache;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 平台替身（stand-in）：每个应用一个内存中的缓存。
 */
public class AppCache {

    private static final Map<String, MemoryAppCache> CACHES = new ConcurrentHashMap<>();

    private AppCache() {
    }

    public static IAppCache get(String appId) {
        return CACHES.computeIfAbsent(appId, k -> new MemoryAppCache());
    }

    /**
     * 替身专用：应用缓存中的全部条目
     */
    public static Map<String, Object> entries(String appId) {
        return new LinkedHashMap<>(((MemoryAppCache) get(appId)).values);
    }

    private static class MemoryAppCache implements IAppCache {

        private final Map<String, Object> values = java.util.Collections.synchronizedMap(new LinkedHashMap<>());

        @Override
        public void put(String key, Object value) {
            values.put(key, value);
        }

        @Override
        public void remove(String key) {
            values.remove(key);
        }
    }
}
