/*
 * A serializable, mutable pair of a dimension id and its value. The value is kept as a plain
 * Object, so any type is accepted and nothing is checked.
 */
package kd.data.rsa.model;

import java.io.Serializable;

/**
 * 风险事件其他维度值（维度id与维度值）
 */
public class DimensionValue implements Serializable {

    private static final long serialVersionUID = -3571208419637524385L;

    /**
     * 维度id
     */
    private Long dimensionId;

    /**
     * 维度值
     */
    private Object value;

    /**
     * 反序列化需要无参构造函数
     */
    public DimensionValue() {
    }

    /**
     * The fields are stored as given, so null is allowed for either.
     */
    public DimensionValue(Long dimensionId, Object value) {
        this.dimensionId = dimensionId;
        this.value = value;
    }

    public Long getDimensionId() {
        return dimensionId;
    }

    public void setDimensionId(Long dimensionId) {
        this.dimensionId = dimensionId;
    }

    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        this.value = value;
    }
}
