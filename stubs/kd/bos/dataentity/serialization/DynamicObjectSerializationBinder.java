// Stand-in for the host platform: the options of DcJsonSerializer; holds the type and what to write.
package kd.bos.dataentity.serialization;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class DynamicObjectSerializationBinder {

    private final DynamicObjectType type;

    private boolean serializeDefaultValue;

    @Deprecated
    public DynamicObjectSerializationBinder(DynamicObjectType type) {
        this.type = type;
    }

    /** All properties of this host's objects are stored ones, so there is nothing to leave out. */
    public void setOnlyDbProperty(boolean value) {
        // every property is a stored one
    }

    /** Whether properties without a value (null) are written too. */
    public void setSerializeDefaultValue(boolean value) {
        this.serializeDefaultValue = value;
    }

    DynamicObjectType getType() {
        return type;
    }

    boolean isSerializeDefaultValue() {
        return serializeDefaultValue;
    }
}
