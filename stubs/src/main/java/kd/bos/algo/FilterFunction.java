package kd.bos.algo;

import java.io.Serializable;

/**
 * 平台替身（stand-in）：数据集过滤函数，test 为 true 的行保留。
 */
public abstract class FilterFunction implements Serializable {

    private static final long serialVersionUID = 1L;

    public abstract boolean test(Row row);
}
