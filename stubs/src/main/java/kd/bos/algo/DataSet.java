/*
 * Holds rows in one list with a single cursor shared by hasNext, next and the iterator, so each
 * data set reads once. close skips to the end, and copy shares the row list with a fresh cursor.
 */
package kd.bos.algo;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.algo.dataset.PersistedArrayRow;
import kd.bos.standin.Values;

/**
 * 平台替身（stand-in）：内存中的数据集。行按顺序读一次（hasNext/next 或遍历）；
 * copy、select、filter、groupBy、leftJoin 得到新的数据集。
 */
public class DataSet implements Iterable<Row>, AutoCloseable {

    private static final Pattern CONDITION = Pattern.compile("^\\s*(\\S+)\\s*(==|!=|=)\\s*(.+?)\\s*$");

    private final RowMeta rowMeta;

    private final List<Object[]> rows;

    private int cursor;

    public DataSet(RowMeta rowMeta, List<Object[]> rows) {
        this.rowMeta = rowMeta;
        this.rows = rows;
    }

    public RowMeta getRowMeta() {
        return rowMeta;
    }

    public boolean hasNext() {
        return cursor < rows.size();
    }

    public Row next() {
        return new PersistedArrayRow(rowMeta, rows.get(cursor++));
    }

    @Override
    public Iterator<Row> iterator() {
        return new Iterator<Row>() {
            @Override
            public boolean hasNext() {
                return DataSet.this.hasNext();
            }

            @Override
            public Row next() {
                return DataSet.this.next();
            }
        };
    }

    @Override
    public void close() {
        cursor = rows.size();
    }

    public DataSet copy() {
        return new DataSet(rowMeta, rows);
    }

    public DataSet select(String fields) {
        String[] names = fields.split(",");
        for (int i = 0; i < names.length; i++) {
            names[i] = names[i].trim();
        }
        return select(names);
    }

    public DataSet select(String[] fields) {
        int[] indexes = new int[fields.length];
        for (int i = 0; i < fields.length; i++) {
            indexes[i] = indexOf(rowMeta, fields[i]);
        }
        List<Object[]> result = new ArrayList<>(rows.size());
        for (Object[] row : rows) {
            Object[] values = new Object[fields.length];
            for (int i = 0; i < fields.length; i++) {
                values[i] = row[indexes[i]];
            }
            result.add(values);
        }
        return new DataSet(new RowMeta(fields), result);
    }

    /**
     * 过滤表达式："字段 =|==|!= 常量"，以 and / or 连接（and 优先）；常量为 null、'文本' 或数字
     */
    public DataSet filter(String expression) {
        List<Object[]> result = new ArrayList<>();
        for (Object[] row : rows) {
            if (evaluate(expression, new PersistedArrayRow(rowMeta, row))) {
                result.add(row);
            }
        }
        return new DataSet(rowMeta, result);
    }

    public DataSet filter(FilterFunction function) {
        List<Object[]> result = new ArrayList<>();
        for (Object[] row : rows) {
            if (function.test(new PersistedArrayRow(rowMeta, row))) {
                result.add(row);
            }
        }
        return new DataSet(rowMeta, result);
    }

    public GroupbyDataSet groupBy(String[] fields) {
        return new GroupbyDataSet(this, fields);
    }

    public JoinDataSet leftJoin(DataSet right) {
        return new JoinDataSet(this, right);
    }

    /**
     * 替身专用：缓存数据集，供按缓存 id 分页读取
     */
    public CachedDataSet cache() {
        CachedDataSet cachedDataSet = new CachedDataSet(UUID.randomUUID().toString(), rowMeta, rows);
        Algo.putCache(cachedDataSet);
        return cachedDataSet;
    }

    List<Object[]> rows() {
        return rows;
    }

    static int indexOf(RowMeta rowMeta, String field) {
        int index = rowMeta.getFieldIndex(field);
        if (index < 0) {
            throw new IllegalArgumentException("Field not found: " + field);
        }
        return index;
    }

    private static boolean evaluate(String expression, Row row) {
        for (String any : expression.split("(?i)\\s+or\\s+")) {
            boolean all = true;
            for (String condition : any.split("(?i)\\s+and\\s+")) {
                all = all && holds(condition, row);
            }
            if (all) {
                return true;
            }
        }
        return false;
    }

    private static boolean holds(String condition, Row row) {
        Matcher matcher = CONDITION.matcher(condition);
        if (!matcher.matches()) {
            throw new IllegalArgumentException("Unsupported filter: " + condition);
        }
        Object actual = row.get(matcher.group(1));
        String op = matcher.group(2);
        String literal = matcher.group(3);
        boolean equality = !"!=".equals(op);
        if ("null".equalsIgnoreCase(literal)) {
            return equality == (actual == null);
        }
        if (actual == null) {
            return false;
        }
        Object expected = literal.startsWith("'") ? literal.substring(1, literal.length() - 1) : Values.toBigDecimal(literal);
        return Values.equalsValue(actual, expected) == equality;
    }
}
