// Stand-in for the host platform: the metadata of a business entity; its fields with their field types.
package kd.bos.entity;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

/**
 * An entity's name and fields. Field types are those of FilterMetadata: "text", "number", "date".
 */
public class MainEntityType extends DynamicObjectType {

    private final Map<String, String> fields = new LinkedHashMap<>();

    public MainEntityType(String name) {
        super(name);
    }

    public void addField(String fieldName, String fieldType) {
        fields.put(fieldName.toLowerCase(Locale.ROOT), fieldType);
    }

    /** The type of a field (dotted names as added), null when the entity has no such field. */
    public String getFieldType(String fieldName) {
        return fields.get(fieldName.toLowerCase(Locale.ROOT));
    }
}
