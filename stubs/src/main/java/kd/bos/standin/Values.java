package kd.bos.standin;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.function.BiFunction;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

/**
 * 平台替身（stand-in）专用：值的转换与比较。数字按值、日期按时间、引用的记录按其 id、其余按文本比较。
 */
public final class Values {

    private static final Pattern DATE = Pattern.compile("\\d{4}-\\d{2}-\\d{2}");

    private static final Pattern DATE_TIME = Pattern.compile("\\d{4}-\\d{2}-\\d{2} \\d{2}:\\d{2}:\\d{2}");

    private Values() {
    }

    public static Object idOf(Object value) {
        return value instanceof DynamicObject ? ((DynamicObject) value).get("id") : value;
    }

    public static BigDecimal toBigDecimal(Object value) {
        value = idOf(value);
        if (value == null) {
            return null;
        }
        if (value instanceof BigDecimal) {
            return (BigDecimal) value;
        }
        if (value instanceof Number) {
            return new BigDecimal(value.toString());
        }
        if (value instanceof Boolean) {
            return (Boolean) value ? BigDecimal.ONE : BigDecimal.ZERO;
        }
        String text = value.toString().trim();
        if (text.isEmpty()) {
            return null;
        }
        try {
            return new BigDecimal(text);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    public static String text(Object value) {
        value = idOf(value);
        if (value == null) {
            return null;
        }
        if (value instanceof BigDecimal) {
            return ((BigDecimal) value).toPlainString();
        }
        if (value instanceof Date) {
            return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format((Date) value);
        }
        return value.toString();
    }

    public static Date toDate(Object value) {
        if (value == null || value instanceof Date) {
            return (Date) value;
        }
        return parseDate(value.toString());
    }

    /**
     * yyyy-MM-dd 或 yyyy-MM-dd HH:mm:ss 形式的文本转为日期，其余返回 null
     */
    public static Date parseDate(String text) {
        try {
            if (DATE_TIME.matcher(text).matches()) {
                return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(text);
            }
            if (DATE.matcher(text).matches()) {
                return new SimpleDateFormat("yyyy-MM-dd").parse(text);
            }
        } catch (ParseException e) {
            return null;
        }
        return null;
    }

    /**
     * 比较两个非空值：数字按值，日期按时间，其余按文本
     */
    public static int compare(Object left, Object right) {
        left = idOf(left);
        right = idOf(right);
        if (left instanceof Date && right instanceof Date) {
            return ((Date) left).compareTo((Date) right);
        }
        if (left instanceof Number || right instanceof Number) {
            BigDecimal l = toBigDecimal(left);
            BigDecimal r = toBigDecimal(right);
            if (l != null && r != null) {
                return l.compareTo(r);
            }
        }
        return text(left).compareTo(text(right));
    }

    /**
     * 空值安全的相等
     */
    public static boolean equalsValue(Object left, Object right) {
        left = idOf(left);
        right = idOf(right);
        if (left == null || right == null) {
            return left == null && right == null;
        }
        return compare(left, right) == 0;
    }

    /**
     * 路径的全部取值：经过分录集合时对每一行取值，空集合给出一个 null
     */
    public static List<Object> resolveAll(DynamicObject record, String path) {
        int dot = path.indexOf('.');
        if (record.getValues().containsKey(path) || dot < 0) {
            return Collections.singletonList(record.get(path));
        }
        Object head = record.get(path.substring(0, dot));
        String rest = path.substring(dot + 1);
        if (head instanceof DynamicObjectCollection) {
            DynamicObjectCollection rows = (DynamicObjectCollection) head;
            if (rows.isEmpty()) {
                return Collections.singletonList(null);
            }
            List<Object> result = new ArrayList<>();
            for (DynamicObject row : rows) {
                result.addAll(resolveAll(row, rest));
            }
            return result;
        }
        if (head instanceof DynamicObject) {
            return resolveAll((DynamicObject) head, rest);
        }
        return Collections.singletonList(record.get(path));
    }

    /**
     * 关系运算 &lt; &lt;= &gt; &gt;= 对两个非空值是否成立
     */
    public static boolean relation(String op, Object left, Object right) {
        int compare = compare(left, right);
        switch (op) {
            case "<":
                return compare < 0;
            case "<=":
                return compare <= 0;
            case ">":
                return compare > 0;
            case ">=":
                return compare >= 0;
            default:
                throw new IllegalArgumentException("unsupported operator: " + op);
        }
    }

    /**
     * 按 "字段 [asc|desc], ..." 排序的比较器，空值在前；value 给出对象在字段上的取值
     */
    public static <T> Comparator<T> orderBy(String orderBy, BiFunction<T, String, Object> value) {
        Comparator<T> comparator = null;
        for (String part : orderBy.split(",")) {
            String[] words = part.trim().split("\\s+");
            Comparator<T> next = (a, b) -> {
                Object l = value.apply(a, words[0]);
                Object r = value.apply(b, words[0]);
                if (l == null || r == null) {
                    return l == null ? (r == null ? 0 : -1) : 1;
                }
                return compare(l, r);
            };
            if (words.length > 1 && "desc".equalsIgnoreCase(words[1])) {
                next = next.reversed();
            }
            comparator = comparator == null ? next : comparator.thenComparing(next);
        }
        return comparator;
    }
}
