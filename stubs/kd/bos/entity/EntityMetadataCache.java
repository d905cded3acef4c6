// Stand-in for the host platform: the entity metadata by form id; hands on to what the host registers in memory.
package kd.bos.entity;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;

public class EntityMetadataCache {

    private static final Map<String, MainEntityType> TYPES = new ConcurrentHashMap<>();

    /** form id + "/" + operation key -> operation type (e.g. save, delete, submit) */
    private static final Map<String, String> OPERATIONS = new ConcurrentHashMap<>();

    private EntityMetadataCache() {
    }

    /** Makes an entity known by its name (the form id). */
    public static void register(MainEntityType type) {
        TYPES.put(type.getName(), type);
    }

    /** Makes the operation {@code operation} of form {@code formId} known, with its operation type. */
    public static void registerOperation(String formId, String operation, String type) {
        OPERATIONS.put(formId + "/" + operation, type);
    }

    /** The operation: "key" and "type". */
    public static Map<String, Object> getDataEntityOperate(String formId, String operation) {
        String type = OPERATIONS.get(formId + "/" + operation);
        if (type == null) {
            throw new KDException(BosErrorCode.configNotFound,
                    String.format("Operation %s of form %s is not found.", operation, formId));
        }
        Map<String, Object> op = new HashMap<>(4);
        op.put("key", operation);
        op.put("type", type);
        return op;
    }

    public static MainEntityType getDataEntityType(String formId) {
        MainEntityType type = formId == null ? null : TYPES.get(formId);
        if (type == null) {
            throw new KDException(BosErrorCode.configNotFound, String.format("Entity %s is not found.", formId));
        }
        return type;
    }
}
