// Stand-in for the host platform: the entity database behind the service helpers and LogORM; hands on to memory.
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.id.ID;
import kd.bos.orm.query.QFilter;

/**
 * Saved objects by entity name (case-insensitive) and id. Objects are copied on the way in and out (entry rows
 * deeply, referenced objects as they are), so changes count only once saved.
 */
public class EntityStore {

    private static final Map<String, Map<String, DynamicObject>> TABLES = new LinkedHashMap<>();

    private EntityStore() {
    }

    /**
     * Stores the object under its entity name. An object (or entry row) without id (null, 0 or empty) gets one
     * first; an object with the id of a stored one replaces it.
     */
    public static synchronized void save(DynamicObject obj) {
        giveIds(obj);
        table(obj.getDynamicObjectType().getName()).put(obj.get("id").toString(), copy(obj));
    }

    /** The stored object with that id (Long or String), null when there is none. */
    public static synchronized DynamicObject load(String entityName, Object pk) {
        DynamicObject obj = pk == null ? null : table(entityName).get(pk.toString());
        return obj == null ? null : copy(obj);
    }

    /** The stored objects meeting all filters (null filters are skipped). */
    public static synchronized List<DynamicObject> find(String entityName, QFilter[] filters) {
        List<DynamicObject> found = new ArrayList<>();
        for (DynamicObject obj : table(entityName).values()) {
            if (matches(obj, filters)) {
                found.add(copy(obj));
            }
        }
        return found;
    }

    /** Removes the stored objects meeting all filters; returns how many. */
    public static synchronized int delete(String entityName, QFilter[] filters) {
        int count = 0;
        for (Iterator<DynamicObject> it = table(entityName).values().iterator(); it.hasNext(); ) {
            if (matches(it.next(), filters)) {
                it.remove();
                count++;
            }
        }
        return count;
    }

    private static Map<String, DynamicObject> table(String entityName) {
        return TABLES.computeIfAbsent(entityName.toLowerCase(Locale.ROOT), k -> new LinkedHashMap<>());
    }

    /** Whether the object meets all filters (null filters are skipped). */
    public static boolean matches(DynamicObject obj, QFilter[] filters) {
        if (filters != null) {
            for (QFilter filter : filters) {
                if (filter != null && !filter.test(obj)) {
                    return false;
                }
            }
        }
        return true;
    }

    private static void giveIds(DynamicObject obj) {
        Object id = obj.get("id");
        String text = id == null ? "" : id.toString().trim();
        if (text.isEmpty() || "0".equals(text)) {
            obj.set("id", ID.genLongId());
        }
        for (Object value : obj.getProperties().values()) {
            if (value instanceof DynamicObjectCollection) {
                for (DynamicObject row : (DynamicObjectCollection) value) {
                    giveIds(row);
                }
            }
        }
    }

    private static DynamicObject copy(DynamicObject obj) {
        DynamicObject copy = new DynamicObject(obj.getDynamicObjectType());
        obj.getProperties().forEach((k, v) -> {
            if (v instanceof DynamicObjectCollection) {
                DynamicObjectCollection rows = new DynamicObjectCollection();
                for (DynamicObject row : (DynamicObjectCollection) v) {
                    rows.add(copy(row));
                }
                v = rows;
            }
            copy.set(k, v);
        });
        return copy;
    }
}
