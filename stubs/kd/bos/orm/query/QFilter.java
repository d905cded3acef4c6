// Stand-in for the host platform: a filter condition of the ORM; evaluated against objects of the entity store.
package kd.bos.orm.query;

import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;

/**
 * {@code property compare value}. The property may be a dotted path; a DynamicObject met on the way is
 * compared by its id; through entry rows the condition holds when it holds for one of the rows. Values compare
 * as numbers when one side is a number, boolean or date, otherwise as text.
 */
public class QFilter {

    private static final List<String> COMPARES = Arrays.asList("=", "!=", "<>", ">", ">=", "<", "<=", "in",
            "not in", "like", "is null", "is not null");

    private final String property;

    private final String compare;

    private final Object value;

    public QFilter(String property, String compare, Object value) {
        this.property = property;
        this.compare = compare == null ? "" : compare.trim().toLowerCase(Locale.ROOT).replaceAll("\\s+", " ");
        if (!COMPARES.contains(this.compare)) {
            throw new IllegalArgumentException("Unsupported compare: " + compare);
        }
        this.value = value;
    }

    public String getProperty() {
        return property;
    }

    /** Whether the object meets this condition. */
    public boolean test(DynamicObject obj) {
        List<Object> found = new ArrayList<>();
        collect(obj, property.split("\\."), 0, found);
        if (found.isEmpty()) {
            found.add(null);
        }
        for (Object v : found) {
            if (matches(plain(v))) {
                return true;
            }
        }
        return false;
    }

    private static void collect(Object current, String[] path, int i, List<Object> found) {
        if (i == path.length) {
            found.add(current);
        } else if (current instanceof DynamicObjectCollection) {
            for (DynamicObject row : (DynamicObjectCollection) current) {
                collect(row, path, i, found);
            }
        } else if (current instanceof DynamicObject) {
            collect(((DynamicObject) current).get(path[i]), path, i + 1, found);
        } else {
            found.add(null);
        }
    }

    private static Object plain(Object v) {
        if (v instanceof DynamicObject) {
            return ((DynamicObject) v).get("id");
        }
        if (v instanceof ILocaleString) {
            return ((ILocaleString) v).getLocaleValue();
        }
        return v;
    }

    private boolean matches(Object v) {
        switch (compare) {
            case "=":
                return equal(v, value);
            case "!=":
            case "<>":
                return !equal(v, value);
            case ">":
                return v != null && value != null && compare(v, value) > 0;
            case ">=":
                return v != null && value != null && compare(v, value) >= 0;
            case "<":
                return v != null && value != null && compare(v, value) < 0;
            case "<=":
                return v != null && value != null && compare(v, value) <= 0;
            case "in":
                return items().stream().anyMatch(it -> equal(v, it));
            case "not in":
                return items().stream().noneMatch(it -> equal(v, it));
            case "like":
                return v != null && value != null && like(value.toString()).matcher(v.toString()).matches();
            case "is null":
                return v == null || "".equals(v);
            default:
                return v != null && !"".equals(v);
        }
    }

    private List<Object> items() {
        if (value instanceof Collection) {
            return new ArrayList<>((Collection<?>) value);
        }
        if (value != null && value.getClass().isArray()) {
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < Array.getLength(value); i++) {
                list.add(Array.get(value, i));
            }
            return list;
        }
        return Collections.singletonList(value);
    }

    private static boolean equal(Object a, Object b) {
        if (a == null || b == null) {
            return a == b;
        }
        return compare(a, b) == 0;
    }

    private static int compare(Object a, Object b) {
        if (!(a instanceof String && b instanceof String)) {
            BigDecimal x = number(a);
            BigDecimal y = number(b);
            if (x != null && y != null) {
                return x.compareTo(y);
            }
        }
        return a.toString().compareTo(b.toString());
    }

    private static BigDecimal number(Object v) {
        if (v instanceof Boolean) {
            return (Boolean) v ? BigDecimal.ONE : BigDecimal.ZERO;
        }
        if (v instanceof Date) {
            return BigDecimal.valueOf(((Date) v).getTime());
        }
        try {
            return v instanceof Number || v instanceof String ? new BigDecimal(v.toString().trim()) : null;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** The SQL pattern as a regular expression: % any text, _ one character. */
    private static Pattern like(String pattern) {
        StringBuilder regex = new StringBuilder();
        for (char c : pattern.toCharArray()) {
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

    @Override
    public String toString() {
        return property + " " + compare + " " + value;
    }
}
