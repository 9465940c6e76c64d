package kd.bos.entity.cache;

/**
 * 平台替身（stand-in）：应用缓存。
 */
public interface IAppCache {

    void put(String key, Object value);

    <T> T get(String key, Class<T> type);

    void remove(String key);
}
