package kd.bos.algo;

import java.io.Serializable;

/**
 * 平台替身（stand-in）：分组归约函数，每组调用一次 reduce，输出的行按 getResultRowMeta 的列排列。
 */
public abstract class ReduceGroupFunction implements Serializable {

    private static final long serialVersionUID = 1L;

    public abstract void reduce(Iterable<Row> rows, Collector collector);

    public abstract RowMeta getResultRowMeta();
}
