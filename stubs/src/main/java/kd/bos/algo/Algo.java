package kd.bos.algo;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 平台替身（stand-in）：按缓存 id 取已缓存的数据集。
 */
public class Algo {

    private static final Map<String, CachedDataSet> CACHE = new ConcurrentHashMap<>();

    private Algo() {
    }

    public static CachedDataSet getCacheDataSet(String cacheId) {
        CachedDataSet cachedDataSet = CACHE.get(cacheId);
        if (cachedDataSet == null) {
            throw new IllegalArgumentException("CachedDataSet not found: " + cacheId);
        }
        return cachedDataSet;
    }

    static void putCache(CachedDataSet cachedDataSet) {
        CACHE.put(cachedDataSet.getCacheId(), cachedDataSet);
    }
}
