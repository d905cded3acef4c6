// Stand-in for the host platform: the DynamicObject serializer; hands on to plain maps and lists.
package kd.bos.dataentity.serialization;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

/**
 * A DynamicObject as a map: {@value #TYPE} = entity name, then its properties; referenced objects as maps,
 * entry rows as lists of maps, multi-language texts as their text.
 */
public class DcJsonSerializer {

    public static final String TYPE = "_type_";

    private final DynamicObjectSerializationBinder binder;

    public DcJsonSerializer(DynamicObjectSerializationBinder binder) {
        this.binder = binder;
    }

    public Map<String, Object> serializeToMap(DynamicObject obj, Object option) {
        Map<String, Object> map = new LinkedHashMap<>();
        if (obj.getDynamicObjectType() != null) {
            map.put(TYPE, obj.getDynamicObjectType().getName());
        }
        for (Map.Entry<String, Object> e : obj.getProperties().entrySet()) {
            if (e.getValue() != null || binder.isSerializeDefaultValue()) {
                map.put(e.getKey(), toPlain(e.getValue()));
            }
        }
        return map;
    }

    private Object toPlain(Object value) {
        if (value instanceof DynamicObjectCollection) {
            List<Object> rows = new ArrayList<>();
            for (DynamicObject row : (DynamicObjectCollection) value) {
                rows.add(serializeToMap(row, null));
            }
            return rows;
        }
        if (value instanceof DynamicObject) {
            return serializeToMap((DynamicObject) value, null);
        }
        if (value instanceof ILocaleString) {
            return ((ILocaleString) value).getLocaleValue();
        }
        return value;
    }

    /** The DynamicObject of a map written by serializeToMap; without a type entry it is the binder's type. */
    public Object deserializeFromMap(Map<String, Object> map, Object option) {
        return toObject(map, binder.getType());
    }

    @SuppressWarnings("unchecked")
    private DynamicObject toObject(Map<String, Object> map, DynamicObjectType defaultType) {
        Object name = map.get(TYPE);
        DynamicObjectType type = name == null || defaultType != null && name.equals(defaultType.getName())
                ? defaultType : new DynamicObjectType(name.toString());
        DynamicObject obj = new DynamicObject(type);
        for (Map.Entry<String, Object> e : map.entrySet()) {
            Object value = e.getValue();
            if (TYPE.equals(e.getKey())) {
                continue;
            }
            if (value instanceof List && ((List<Object>) value).stream().allMatch(Map.class::isInstance)) {
                // entry rows
                DynamicObjectCollection rows = new DynamicObjectCollection();
                for (Object row : (List<Object>) value) {
                    rows.add(toObject((Map<String, Object>) row, new DynamicObjectType(e.getKey())));
                }
                value = rows;
            } else if (value instanceof Map && ((Map<String, Object>) value).containsKey(TYPE)) {
                value = toObject((Map<String, Object>) value, null);
            }
            obj.set(e.getKey(), value);
        }
        return obj;
    }
}
