package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.standin.Values;

/**
 * 平台替身（stand-in）：动态实体对象。属性按名存取；路径 a.b.c 逐级进入引用的记录；
 * x 与 x_id 是同一个基础资料属性（读 x_id 得到 x 所持记录的 id 或所持的 id）。
 */
public class DynamicObject {

    private final DynamicObjectType dynamicObjectType;

    private final Map<String, Object> values = new LinkedHashMap<>();

    public DynamicObject(DynamicObjectType dynamicObjectType) {
        this.dynamicObjectType = dynamicObjectType;
    }

    public DynamicObjectType getDynamicObjectType() {
        return dynamicObjectType;
    }

    /**
     * 替身专用：属性存储，供内存数据库复制与输出
     */
    public Map<String, Object> getValues() {
        return values;
    }

    public Object get(String name) {
        if (values.containsKey(name)) {
            return values.get(name);
        }
        if (name.endsWith("_id") && name.length() > 3) {
            String base = name.substring(0, name.length() - 3);
            if (values.containsKey(base)) {
                return Values.idOf(values.get(base));
            }
        }
        int dot = name.indexOf('.');
        if (dot > 0) {
            Object head = get(name.substring(0, dot));
            String rest = name.substring(dot + 1);
            if (head instanceof DynamicObject) {
                return ((DynamicObject) head).get(rest);
            }
            if (head != null && !(head instanceof DynamicObjectCollection) && "id".equals(rest)) {
                return head;
            }
        }
        return null;
    }

    public void set(String name, Object value) {
        if (name.endsWith("_id") && name.length() > 3 && !values.containsKey(name)) {
            values.put(name.substring(0, name.length() - 3), value);
            return;
        }
        values.put(name, value);
    }

    public long getLong(String name) {
        BigDecimal value = Values.toBigDecimal(get(name));
        return value == null ? 0L : value.longValue();
    }

    public int getInt(String name) {
        BigDecimal value = Values.toBigDecimal(get(name));
        return value == null ? 0 : value.intValue();
    }

    public boolean getBoolean(String name) {
        Object value = get(name);
        return value instanceof Boolean ? (Boolean) value : "1".equals(Values.text(value)) || "true".equals(Values.text(value));
    }

    public String getString(String name) {
        Object value = get(name);
        return value == null ? null : Values.text(value);
    }

    public BigDecimal getBigDecimal(String name) {
        return Values.toBigDecimal(get(name));
    }

    public Date getDate(String name) {
        return Values.toDate(get(name));
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        Object value = get(name);
        if (value instanceof DynamicObjectCollection) {
            return (DynamicObjectCollection) value;
        }
        DynamicObjectCollection collection = new DynamicObjectCollection(new DynamicObjectType(name));
        values.put(name, collection);
        return collection;
    }
}
