package kd.bos.algo;

import java.math.BigDecimal;

/**
 * 平台替身（stand-in）：数据集的一行，按序号或列名取值。
 */
public interface Row {

    Object get(int index);

    Object get(String field);

    Long getLong(String field);

    Integer getInteger(String field);

    String getString(String field);

    BigDecimal getBigDecimal(String field);
}
