package kd.bos.algo;

/**
 * 平台替身（stand-in）：分组归约的输出。
 */
public interface Collector {

    void collect(Row row);
}
