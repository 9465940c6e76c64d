package kd.bos.algo.dataset;

import java.math.BigDecimal;

import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.standin.Values;

/**
 * 平台替身（stand-in）：以数组保存的一行。取值时数字按需转换，空值保持为空。
 */
public class PersistedArrayRow implements Row {

    private final RowMeta rowMeta;

    private final Object[] values;

    public PersistedArrayRow(RowMeta rowMeta, Object[] values) {
        this.rowMeta = rowMeta;
        this.values = values;
    }

    public RowMeta getRowMeta() {
        return rowMeta;
    }

    @Override
    public Object get(int index) {
        return values[index];
    }

    @Override
    public Object get(String field) {
        int index = rowMeta.getFieldIndex(field);
        if (index < 0) {
            throw new IllegalArgumentException("Field not found: " + field);
        }
        return values[index];
    }

    @Override
    public Long getLong(String field) {
        BigDecimal value = Values.toBigDecimal(get(field));
        return value == null ? null : value.longValue();
    }

    @Override
    public Integer getInteger(String field) {
        BigDecimal value = Values.toBigDecimal(get(field));
        return value == null ? null : value.intValue();
    }

    @Override
    public String getString(String field) {
        return Values.text(get(field));
    }

    @Override
    public BigDecimal getBigDecimal(String field) {
        return Values.toBigDecimal(get(field));
    }
}
