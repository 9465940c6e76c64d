package kd.bos.algo;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.dataset.PersistedArrayRow;
import kd.bos.standin.Values;

/**
 * 平台替身（stand-in）：分组。按首次出现的顺序分组，null 也是一个分组键；
 * count() 的列名为 count，sum(f) 保留列名 f；没有聚合时 finish() 得到去重的行。
 */
public class GroupbyDataSet {

    private final DataSet source;

    private final String[] fields;

    private final List<String[]> aggregates = new ArrayList<>();

    GroupbyDataSet(DataSet source, String[] fields) {
        this.source = source;
        this.fields = fields;
    }

    public GroupbyDataSet count() {
        return count("count");
    }

    public GroupbyDataSet count(String alias) {
        aggregates.add(new String[]{"count", alias});
        return this;
    }

    public GroupbyDataSet sum(String field) {
        aggregates.add(new String[]{"sum", field});
        return this;
    }

    public DataSet finish() {
        RowMeta rowMeta = source.getRowMeta();
        String[] names = new String[fields.length + aggregates.size()];
        System.arraycopy(fields, 0, names, 0, fields.length);
        for (int i = 0; i < aggregates.size(); i++) {
            names[fields.length + i] = aggregates.get(i)[1];
        }
        List<Object[]> result = new ArrayList<>();
        for (List<Object[]> group : groups().values()) {
            Object[] values = new Object[names.length];
            for (int i = 0; i < fields.length; i++) {
                values[i] = group.get(0)[DataSet.indexOf(rowMeta, fields[i])];
            }
            for (int i = 0; i < aggregates.size(); i++) {
                String[] aggregate = aggregates.get(i);
                if ("count".equals(aggregate[0])) {
                    values[fields.length + i] = (long) group.size();
                } else {
                    int index = DataSet.indexOf(rowMeta, aggregate[1]);
                    BigDecimal sum = null;
                    for (Object[] row : group) {
                        BigDecimal value = Values.toBigDecimal(row[index]);
                        if (value != null) {
                            sum = sum == null ? value : sum.add(value);
                        }
                    }
                    values[fields.length + i] = sum;
                }
            }
            result.add(values);
        }
        return new DataSet(new RowMeta(names), result);
    }

    public DataSet reduceGroup(ReduceGroupFunction function) {
        RowMeta rowMeta = source.getRowMeta();
        RowMeta resultMeta = function.getResultRowMeta();
        Field[] resultFields = resultMeta.getFields();
        List<Object[]> result = new ArrayList<>();
        for (List<Object[]> group : groups().values()) {
            List<Row> rows = new ArrayList<>(group.size());
            for (Object[] values : group) {
                rows.add(new PersistedArrayRow(rowMeta, values));
            }
            function.reduce(rows, row -> {
                Object[] values = new Object[resultFields.length];
                for (int i = 0; i < values.length; i++) {
                    values[i] = row.get(resultFields[i].getName());
                }
                result.add(values);
            });
        }
        return new DataSet(resultMeta, result);
    }

    private Map<List<String>, List<Object[]>> groups() {
        int[] indexes = new int[fields.length];
        for (int i = 0; i < fields.length; i++) {
            indexes[i] = DataSet.indexOf(source.getRowMeta(), fields[i]);
        }
        Map<List<String>, List<Object[]>> groups = new LinkedHashMap<>();
        for (Object[] row : source.rows()) {
            String[] key = new String[indexes.length];
            for (int i = 0; i < indexes.length; i++) {
                Object value = row[indexes[i]];
                BigDecimal number = value instanceof Number ? Values.toBigDecimal(value) : null;
                key[i] = value == null ? null : number != null ? number.stripTrailingZeros().toPlainString() : Values.text(value);
            }
            groups.computeIfAbsent(Arrays.asList(key), k -> new ArrayList<>()).add(row);
        }
        return groups;
    }
}
