package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;
import kd.bos.standin.DataStore;
import kd.bos.standin.Values;

/**
 * 平台替身（stand-in）：查询。字段为逗号分隔的路径，可带别名；基础资料取出为 id。
 * 字段中有分录集合的属性时每个分录行一行（没有行的记录给出一行空值），条件按行挑选。
 */
public class QueryServiceHelper {

    private QueryServiceHelper() {
    }

    public static DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters, String orderBys) {
        return queryDataSet(algoKey, entityName, selectFields, filters, orderBys, -1);
    }

    /**
     * algoKey is not used, and all matching rows are built in memory at once before the data set
     * is returned.
     */
    public static DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters, String orderBys, int top) {
        String[][] fields = parseFields(selectFields);
        String[] names = new String[fields.length];
        for (int i = 0; i < fields.length; i++) {
            names[i] = fields[i][1];
        }
        return new DataSet(new RowMeta(names), rows(entityName, fields, filters, orderBys, top));
    }

    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters) {
        return query(entityName, selectFields, filters, null, -1);
    }

    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters, String orderBys, int top) {
        String[][] fields = parseFields(selectFields);
        DynamicObjectType type = new DynamicObjectType(entityName);
        DynamicObjectCollection result = new DynamicObjectCollection(type);
        for (Object[] row : rows(entityName, fields, filters, orderBys, top)) {
            DynamicObject plain = new DynamicObject(type);
            for (int i = 0; i < fields.length; i++) {
                plain.getValues().put(fields[i][1], row[i]);
            }
            result.add(plain);
        }
        return result;
    }

    public static List<Object> queryPrimaryKeys(String entityName, QFilter[] filters, String orderBys, int top) {
        List<Object> result = new ArrayList<>();
        for (DynamicObject record : DataStore.find(entityName, filters, orderBys, top)) {
            result.add(record.get("id"));
        }
        return result;
    }

    private static String[][] parseFields(String selectFields) {
        String[] parts = selectFields.split(",");
        String[][] fields = new String[parts.length][];
        for (int i = 0; i < parts.length; i++) {
            String[] words = parts[i].trim().split("\\s+");
            fields[i] = new String[]{words[0], words.length > 1 ? words[words.length - 1] : words[0]};
        }
        return fields;
    }

    private static List<Object[]> rows(String entityName, String[][] fields, QFilter[] filters, String orderBys, int top) {
        List<Object[]> contexts = new ArrayList<>();
        for (DynamicObject record : DataStore.records(entityName)) {
            // 只在条件中出现的分录：同一行满足全部条件时记录入选，只出一行
            String entryName = entryName(record, fields);
            boolean fanOut = entryName != null;
            if (!fanOut) {
                entryName = filterEntryName(record, filters);
            }
            List<DynamicObject> entryRows = entryName == null ? Collections.singletonList(null) : record.getDynamicObjectCollection(entryName);
            if (entryRows.isEmpty()) {
                entryRows = Collections.singletonList(null);
            }
            for (DynamicObject entryRow : entryRows) {
                if (QFilter.testAll(filters, record, entryName, entryRow)) {
                    contexts.add(fanOut ? new Object[]{record, entryName, entryRow} : new Object[]{record, null, null});
                    if (!fanOut) {
                        break;
                    }
                }
            }
        }
        if (orderBys != null && !orderBys.trim().isEmpty()) {
            contexts.sort(Values.orderBy(orderBys, QueryServiceHelper::valueOf));
        }
        List<Object[]> rows = new ArrayList<>();
        for (Object[] context : contexts) {
            if (top > 0 && rows.size() >= top) {
                break;
            }
            Object[] row = new Object[fields.length];
            for (int i = 0; i < fields.length; i++) {
                row[i] = valueOf(context, fields[i][0]);
            }
            rows.add(row);
        }
        return rows;
    }

    private static String filterEntryName(DynamicObject record, QFilter[] filters) {
        for (Map.Entry<String, Object> value : record.getValues().entrySet()) {
            if (value.getValue() instanceof DynamicObjectCollection && !(value.getValue() instanceof MulBasedataDynamicObjectCollection)
                    && filters != null && Arrays.stream(filters).anyMatch(f -> f != null && f.names(value.getKey() + "."))) {
                return value.getKey();
            }
        }
        return null;
    }

    private static String entryName(DynamicObject record, String[][] fields) {
        for (String[] field : fields) {
            int dot = field[0].indexOf('.');
            if (dot > 0 && record.get(field[0].substring(0, dot)) instanceof DynamicObjectCollection) {
                return field[0].substring(0, dot);
            }
        }
        return null;
    }

    private static Object valueOf(Object[] context, String path) {
        DynamicObject record = (DynamicObject) context[0];
        String entryName = (String) context[1];
        DynamicObject entryRow = (DynamicObject) context[2];
        Object value;
        if (entryName != null && path.startsWith(entryName + ".")) {
            value = entryRow == null ? null : Values.resolveAll(entryRow, path.substring(entryName.length() + 1)).get(0);
        } else {
            value = Values.resolveAll(record, path).get(0);
        }
        return Values.idOf(value);
    }
}
