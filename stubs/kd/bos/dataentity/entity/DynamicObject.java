// Stand-in for the host platform: an entity data object; hands on to a property map read by dotted paths.
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

/**
 * Properties by lower-case name. A value is a plain value, a DynamicObject (a reference to base data) or a
 * DynamicObjectCollection (the rows of an entry).
 */
public class DynamicObject {

    private final DynamicObjectType type;

    private final Map<String, Object> values = new LinkedHashMap<>();

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    /** All properties set on this object (read-only view, lower-case names). */
    public Map<String, Object> getProperties() {
        return Collections.unmodifiableMap(values);
    }

    /**
     * The value of a property; {@code a.b} walks the DynamicObject held by {@code a}, {@code a_id} is the id of
     * the DynamicObject held by {@code a}.
     */
    public Object get(String property) {
        String key = property.toLowerCase(Locale.ROOT);
        if (values.containsKey(key)) {
            return values.get(key);
        }
        int dot = key.indexOf('.');
        if (dot > 0) {
            Object head = get(key.substring(0, dot));
            return head instanceof DynamicObject ? ((DynamicObject) head).get(key.substring(dot + 1)) : null;
        }
        if (key.endsWith("_id")) {
            Object ref = values.get(key.substring(0, key.length() - 3));
            if (ref instanceof DynamicObject) {
                return ((DynamicObject) ref).get("id");
            }
        }
        return null;
    }

    public void set(String property, Object value) {
        values.put(property.toLowerCase(Locale.ROOT), value);
    }

    public String getString(String property) {
        Object value = get(property);
        if (value instanceof ILocaleString) {
            return ((ILocaleString) value).getLocaleValue();
        }
        return value == null ? null : value.toString();
    }

    public int getInt(String property) {
        return toNumber(property).intValue();
    }

    public long getLong(String property) {
        return toNumber(property).longValue();
    }

    public boolean getBoolean(String property) {
        Object value = get(property);
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        if (value instanceof Number) {
            return ((Number) value).doubleValue() != 0;
        }
        return value != null && ("1".equals(value.toString().trim()) || "true".equalsIgnoreCase(value.toString().trim()));
    }

    public ILocaleString getLocaleString(String property) {
        Object value = get(property);
        if (value == null || value instanceof ILocaleString) {
            return (ILocaleString) value;
        }
        return new Text(value.toString());
    }

    public DynamicObject getDynamicObject(String property) {
        return (DynamicObject) get(property);
    }

    /** The rows of an entry; an entry not set yet is created (empty) and kept on this object. */
    public DynamicObjectCollection getDynamicObjectCollection(String property) {
        Object value = get(property);
        if (value == null && property.indexOf('.') < 0) {
            value = new DynamicObjectCollection();
            set(property, value);
        }
        return (DynamicObjectCollection) value;
    }

    private BigDecimal toNumber(String property) {
        Object value = get(property);
        if (value instanceof DynamicObject) {
            // a reference to base data counts as its id
            value = ((DynamicObject) value).get("id");
        }
        if (value == null || (value instanceof String && ((String) value).trim().isEmpty())) {
            return BigDecimal.ZERO;
        }
        if (value instanceof Boolean) {
            return (Boolean) value ? BigDecimal.ONE : BigDecimal.ZERO;
        }
        return new BigDecimal(value.toString().trim());
    }

    @Override
    public String toString() {
        return (type == null ? "" : type.getName()) + values;
    }

    /** A text stored as a plain string: the same in every language. */
    private static final class Text implements ILocaleString {

        private final String value;

        Text(String value) {
            this.value = value;
        }

        @Override
        public String getLocaleValue() {
            return value;
        }

        @Override
        public String toString() {
            return value;
        }
    }
}
