package kd.bos.standin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.CachedDataSet;
import kd.bos.algo.DataSet;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;

/**
 * 分析应用（pa）指标服务的小型替代实现（stand-in）：从 pa_fasindexvalue 读取指标值，
 * 按维度取值过滤，按组织、期间维度的取值排序（同组织期间内保持文件中的顺序），
 * 生成缓存数据集（每个维度一列、_index_指标编码、比较类型不为 00 时 _c类型_）。
 */
public class FasIndexService {

    public Map<String, Object> commitComparisonCalculate(Long fasIndexPk, Map<Long, Object[]> params, Map<String, Object> comparison) {
        DynamicObject fasIndex = DataStore.get("pa_fasindex", fasIndexPk);
        if (fasIndex == null) {
            throw new KDBizException("FasIndex " + fasIndexPk + " does not exist");
        }
        Object comparisonType = comparison == null ? null : comparison.get("comparisonType");
        String type = comparisonType == null ? "00" : comparisonType.toString();
        List<Object[]> dimensions = new ArrayList<>();
        List<String> names = new ArrayList<>();
        StringBuilder orgAndPeriod = new StringBuilder();
        for (Map.Entry<Long, Object[]> param : params.entrySet()) {
            DynamicObject dimension = DataStore.get("pa_dimension", param.getKey());
            if (dimension == null) {
                throw new KDBizException("Dimension " + param.getKey() + " does not exist");
            }
            dimensions.add(new Object[]{dimension.getString("number"), param.getValue()});
            names.add(dimension.getString("number"));
            String source = dimension.getString("dimensionsource.number");
            if ("bos_org".equals(source)) {
                orgAndPeriod.insert(0, dimension.getString("number") + ",");
            } else if ("bd_period".equals(source) || "pa_analysisperiod".equals(source)) {
                orgAndPeriod.append(dimension.getString("number")).append(',');
            }
        }
        names.add("_index_" + fasIndex.getString("number"));
        if (!"00".equals(type)) {
            names.add("_c" + type + "_");
        }
        List<Object[]> rows = new ArrayList<>();
        for (DynamicObject value : DataStore.records("pa_fasindexvalue")) {
            if (!Values.equalsValue(value.get("fasindex"), fasIndexPk) || !allowed(value, dimensions)) {
                continue;
            }
            Object[] row = new Object[names.size()];
            for (int i = 0; i < dimensions.size(); i++) {
                row[i] = Values.idOf(value.get((String) dimensions.get(i)[0]));
            }
            row[dimensions.size()] = value.get("value");
            if (!"00".equals(type)) {
                row[dimensions.size() + 1] = value.get("c" + type);
            }
            rows.add(row);
        }
        if (orgAndPeriod.length() > 0) {
            rows.sort(Values.orderBy(orgAndPeriod.toString(), (row, name) -> row[names.indexOf(name)]));
        }
        CachedDataSet cachedDataSet = new DataSet(new RowMeta(names.toArray(new String[0])), rows).cache();
        Map<String, Object> result = new HashMap<>(2);
        result.put("code", "success");
        result.put("cacheId", cachedDataSet.getCacheId());
        return result;
    }

    private static boolean allowed(DynamicObject value, List<Object[]> dimensions) {
        for (Object[] dimension : dimensions) {
            Object[] allowedValues = (Object[]) dimension[1];
            if (allowedValues == null || allowedValues.length == 0) {
                continue;
            }
            boolean found = false;
            for (Object allowedValue : allowedValues) {
                found = found || Values.equalsValue(value.get((String) dimension[0]), allowedValue);
            }
            if (!found) {
                return false;
            }
        }
        return true;
    }
}
