package kd.bos.orm.query;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.standin.Values;

/**
 * 平台替身（stand-in）：查询条件。and / or 依次与前面的结果相连；
 * 分录中的属性（entryentity.x）在任何一行成立即对记录成立，在查询中逐行挑选。
 */
public class QFilter implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String property;

    private final String cp;

    private final Object value;

    private final List<Object[]> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp.trim().toLowerCase();
        this.value = value;
    }

    public QFilter and(QFilter filter) {
        nests.add(new Object[]{"and", filter});
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter or(QFilter filter) {
        nests.add(new Object[]{"or", filter});
        return this;
    }

    public QFilter[] toArray() {
        return new QFilter[]{this};
    }

    /**
     * 替身专用：条件对记录是否成立；entryName 不为空时，该分录的属性取 entryRow 的值
     */
    public boolean test(DynamicObject record, String entryName, DynamicObject entryRow) {
        boolean result = testSelf(record, entryName, entryRow);
        for (Object[] nest : nests) {
            boolean next = ((QFilter) nest[1]).test(record, entryName, entryRow);
            result = "and".equals(nest[0]) ? result && next : result || next;
        }
        return result;
    }

    /**
     * 替身专用：一组条件都成立（空条件跳过）
     */
    public static boolean testAll(QFilter[] filters, DynamicObject record, String entryName, DynamicObject entryRow) {
        if (filters != null) {
            for (QFilter filter : filters) {
                if (filter != null && !filter.test(record, entryName, entryRow)) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * 替身专用：条件（含嵌套条件）是否用到以 prefix 开头的属性
     */
    public boolean names(String prefix) {
        return property.startsWith(prefix) || nests.stream().anyMatch(nest -> ((QFilter) nest[1]).names(prefix));
    }

    private boolean testSelf(DynamicObject record, String entryName, DynamicObject entryRow) {
        List<Object> candidates;
        if (entryName != null && property.startsWith(entryName + ".")) {
            String rest = property.substring(entryName.length() + 1);
            candidates = entryRow == null ? Collections.singletonList(null) : Values.resolveAll(entryRow, rest);
        } else {
            candidates = Values.resolveAll(record, property);
        }
        for (Object candidate : candidates) {
            if (holds(candidate)) {
                return true;
            }
        }
        return false;
    }

    private boolean holds(Object actual) {
        if (actual == null && value instanceof Number) {
            // 未赋值的数字字段取 0
            actual = 0L;
        }
        switch (cp) {
            case "=":
                return Values.equalsValue(actual, value);
            case "!=":
            case "<>":
                return !Values.equalsValue(actual, value);
            case "in":
                for (Object item : items()) {
                    if (actual != null && Values.equalsValue(actual, item)) {
                        return true;
                    }
                }
                return false;
            case "like":
                return actual != null && value != null && likePattern(value.toString()).matcher(Values.text(actual)).matches();
            default:
                break;
        }
        if (actual == null || value == null) {
            return false;
        }
        return Values.relation(cp, actual, value);
    }

    private Collection<?> items() {
        if (value == null) {
            return Collections.emptyList();
        }
        if (value instanceof Collection) {
            return (Collection<?>) value;
        }
        if (value instanceof Object[]) {
            return Arrays.asList((Object[]) value);
        }
        return Collections.singletonList(value);
    }

    private static Pattern likePattern(String like) {
        StringBuilder regex = new StringBuilder();
        for (char c : like.toCharArray()) {
            if (c == '%') {
                regex.append(".*");
            } else if (c == '_') {
                regex.append('.');
            } else {
                regex.append(Pattern.quote(String.valueOf(c)));
            }
        }
        return Pattern.compile(regex.toString(), Pattern.DOTALL);
    }
}
