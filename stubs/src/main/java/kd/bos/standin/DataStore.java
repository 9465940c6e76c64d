package kd.bos.standin;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;
import com.alibaba.fastjson.serializer.SerializerFeature;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;

/**
 * 平台替身（stand-in）专用：内存数据库。按实体名保存记录（插入顺序），从 JSON 数据文件载入，
 * 记录本次运行保存过的记录。读出与存入都是深拷贝。
 */
public final class DataStore {

    private static Map<String, LinkedHashMap<Object, DynamicObject>> tables = new LinkedHashMap<>();

    private static final Map<String, Set<Object>> SAVED = new LinkedHashMap<>();

    private static final Map<Object, Integer> SERIALS = new HashMap<>();

    private static long lastId = 1800000000000000000L;

    private static Map<String, Map<Object, JSONObject>> raw;

    private static Set<String> building;

    private DataStore() {
    }

    public static synchronized void clear() {
        tables = new LinkedHashMap<>();
        SAVED.clear();
        SERIALS.clear();
    }

    public static void loadFile(String path) throws IOException {
        loadJson(new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8));
    }

    /**
     * 载入 {"实体名": [记录, ...], ...}；{"@ref": 实体名, "id": id} 替换为该记录的拷贝
     */
    public static synchronized void loadJson(String json) {
        JSONObject root = JSON.parseObject(json, Feature.OrderedField);
        raw = new LinkedHashMap<>();
        building = new HashSet<>();
        for (Map.Entry<String, Object> entity : root.entrySet()) {
            Map<Object, JSONObject> records = raw.computeIfAbsent(entity.getKey(), k -> new LinkedHashMap<>());
            for (Object item : (JSONArray) entity.getValue()) {
                JSONObject record = (JSONObject) item;
                if (record.get("id") == null) {
                    record.put("id", nextId());
                }
                records.put(convert(record.get("id")), record);
            }
        }
        for (Map.Entry<String, Map<Object, JSONObject>> entity : raw.entrySet()) {
            for (Object id : entity.getValue().keySet()) {
                built(entity.getKey(), id);
            }
        }
        raw = null;
        building = null;
    }

    private static DynamicObject built(String entity, Object id) {
        DynamicObject record = table(entity).get(id);
        if (record != null || building.contains(entity + id)) {
            return record;
        }
        JSONObject json = raw.getOrDefault(entity, new HashMap<>()).get(id);
        if (json == null) {
            return null;
        }
        building.add(entity + id);
        record = toDynamicObject(new MainEntityType(entity), json);
        table(entity).put(id, record);
        return record;
    }

    private static DynamicObject toDynamicObject(DynamicObjectType type, JSONObject json) {
        DynamicObject obj = new DynamicObject(type);
        for (Map.Entry<String, Object> property : json.entrySet()) {
            obj.getValues().put(property.getKey(), convertProperty(property.getKey(), property.getValue()));
        }
        return obj;
    }

    private static Object convertProperty(String name, Object value) {
        if (value instanceof JSONObject) {
            JSONObject json = (JSONObject) value;
            if (json.containsKey("@ref")) {
                Object id = convert(json.get("id"));
                DynamicObject target = built(json.getString("@ref"), id);
                return target == null ? id : copy(target);
            }
            return toDynamicObject(new DynamicObjectType(name), json);
        }
        if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            boolean mulBasedata = array.isEmpty()
                    || array.stream().anyMatch(row -> row instanceof JSONObject && ((JSONObject) row).containsKey("fbasedataid"));
            DynamicObjectType rowType = new DynamicObjectType(name);
            DynamicObjectCollection rows = mulBasedata ? new MulBasedataDynamicObjectCollection(rowType) : new DynamicObjectCollection(rowType);
            for (Object row : array) {
                DynamicObject rowObj = toDynamicObject(rowType, (JSONObject) row);
                if (rowObj.get("id") == null) {
                    rowObj.set("id", nextId());
                }
                rows.add(rowObj);
            }
            return rows;
        }
        return convert(value);
    }

    private static Object convert(Object value) {
        if (value instanceof Integer || value instanceof Long || value instanceof BigInteger || value instanceof Short) {
            return ((Number) value).longValue();
        }
        if (value instanceof Double || value instanceof Float) {
            return new BigDecimal(value.toString());
        }
        if (value instanceof String) {
            Date date = Values.parseDate((String) value);
            return date == null ? value : date;
        }
        return value;
    }

    public static synchronized long nextId() {
        return ++lastId;
    }

    private static LinkedHashMap<Object, DynamicObject> table(String entity) {
        return tables.computeIfAbsent(entity, k -> new LinkedHashMap<>());
    }

    private static Object key(Object id) {
        Object value = Values.idOf(id);
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        BigDecimal number = value == null ? null : Values.toBigDecimal(value);
        if (number != null && number.scale() <= 0) {
            return number.longValue();
        }
        return value;
    }

    /**
     * 实体的全部记录（库中原件，调用方需拷贝）
     */
    public static synchronized List<DynamicObject> records(String entity) {
        return new ArrayList<>(table(entity).values());
    }

    /**
     * 满足条件的记录拷贝，按 orderBy 排序，top 大于 0 时只取前 top 条
     */
    public static synchronized List<DynamicObject> find(String entity, QFilter[] filters, String orderBy, int top) {
        List<DynamicObject> result = new ArrayList<>();
        for (DynamicObject record : table(entity).values()) {
            if (QFilter.testAll(filters, record, null, null)) {
                result.add(copy(record));
            }
        }
        sort(result, orderBy);
        return top > 0 && result.size() > top ? new ArrayList<>(result.subList(0, top)) : result;
    }

    public static synchronized DynamicObject get(String entity, Object pk) {
        DynamicObject record = table(entity).get(key(pk));
        return record == null ? null : copy(record);
    }

    /**
     * 按 "字段 [asc|desc], ..." 排序，空值在前
     */
    public static void sort(List<DynamicObject> rows, String orderBy) {
        if (orderBy == null || orderBy.trim().isEmpty()) {
            return;
        }
        rows.sort(Values.orderBy(orderBy, (row, field) -> Values.resolveAll(row, field).get(0)));
    }

    /**
     * 保存记录：没有 id 的记录与分录行得到新 id，库中存入拷贝
     */
    public static synchronized DynamicObject save(DynamicObject obj) {
        assignIds(obj);
        String entity = obj.getDynamicObjectType().getName();
        Object id = key(obj.get("id"));
        table(entity).put(id, copy(obj));
        SAVED.computeIfAbsent(entity, k -> new LinkedHashSet<>()).add(id);
        return obj;
    }

    public static synchronized boolean delete(String entity, Object pk) {
        Object id = key(pk);
        SAVED.getOrDefault(entity, new HashSet<>()).remove(id);
        return table(entity).remove(id) != null;
    }

    private static void assignIds(DynamicObject obj) {
        BigDecimal id = Values.toBigDecimal(obj.get("id"));
        if (obj.get("id") == null || (id != null && id.signum() == 0)) {
            obj.set("id", nextId());
        }
        for (Object value : obj.getValues().values()) {
            if (value instanceof DynamicObjectCollection) {
                for (DynamicObject row : (DynamicObjectCollection) value) {
                    assignIds(row);
                }
            }
        }
    }

    public static DynamicObject copy(DynamicObject source) {
        DynamicObject target = new DynamicObject(source.getDynamicObjectType());
        for (Map.Entry<String, Object> property : source.getValues().entrySet()) {
            target.getValues().put(property.getKey(), copyValue(property.getValue()));
        }
        return target;
    }

    private static Object copyValue(Object value) {
        if (value instanceof DynamicObject) {
            return copy((DynamicObject) value);
        }
        if (value instanceof DynamicObjectCollection) {
            DynamicObjectCollection source = (DynamicObjectCollection) value;
            DynamicObjectCollection target = source instanceof MulBasedataDynamicObjectCollection
                    ? new MulBasedataDynamicObjectCollection(source.getDynamicObjectType())
                    : new DynamicObjectCollection(source.getDynamicObjectType());
            for (DynamicObject row : source) {
                target.add(copy(row));
            }
            return target;
        }
        if (value instanceof Date) {
            return new Date(((Date) value).getTime());
        }
        return value;
    }

    /**
     * 事务替身用：整库快照与还原
     */
    public static synchronized Object snapshot() {
        Map<String, LinkedHashMap<Object, DynamicObject>> copy = new LinkedHashMap<>();
        for (Map.Entry<String, LinkedHashMap<Object, DynamicObject>> entity : tables.entrySet()) {
            LinkedHashMap<Object, DynamicObject> records = new LinkedHashMap<>();
            entity.getValue().forEach((id, record) -> records.put(id, copy(record)));
            copy.put(entity.getKey(), records);
        }
        return copy;
    }

    @SuppressWarnings("unchecked")
    public static synchronized void restore(Object snapshot) {
        tables = (Map<String, LinkedHashMap<Object, DynamicObject>>) snapshot;
    }

    /**
     * 编码规则的流水号，每条规则各自递增
     */
    public static synchronized int nextSerial(Object ruleId) {
        return SERIALS.merge(ruleId, 1, Integer::sum);
    }

    /**
     * 本次运行保存过的记录（当前版本），按实体分组
     */
    public static synchronized Map<String, List<DynamicObject>> saved() {
        Map<String, List<DynamicObject>> result = new LinkedHashMap<>();
        SAVED.forEach((entity, ids) -> {
            List<DynamicObject> records = new ArrayList<>();
            ids.forEach(id -> records.add(copy(table(entity).get(id))));
            result.put(entity, records);
        });
        return result;
    }

    /**
     * 记录转为可输出的 JSON：引用的记录写作其 id，日期写作 yyyy-MM-dd HH:mm:ss
     */
    public static String toJson(Object value) {
        return JSON.toJSONString(plain(value, true), SerializerFeature.PrettyFormat, SerializerFeature.WriteDateUseDateFormat);
    }

    private static Object plain(Object value, boolean top) {
        if (value instanceof DynamicObjectCollection || value instanceof List) {
            List<Object> list = new ArrayList<>();
            for (Object row : (List<?>) value) {
                list.add(plain(row, true));
            }
            return list;
        }
        if (value instanceof Map) {
            Map<Object, Object> map = new LinkedHashMap<>();
            ((Map<?, ?>) value).forEach((k, v) -> map.put(k, plain(v, true)));
            return map;
        }
        if (value instanceof DynamicObject) {
            if (!top) {
                return ((DynamicObject) value).get("id");
            }
            Map<String, Object> map = new LinkedHashMap<>();
            ((DynamicObject) value).getValues().forEach((k, v) -> map.put(k, plain(v, false)));
            return map;
        }
        return value;
    }
}
