// Stand-in for the host platform: the type of a DynamicObject; carries the entity name used by the entity store.
package kd.bos.dataentity.metadata.dynamicobject;

public class DynamicObjectType {

    private final String name;

    public DynamicObjectType(String name) {
        this.name = name;
    }

    /** The entity name, e.g. openapi_apilist. */
    public String getName() {
        return name;
    }
}
