// Stand-in for the host platform: one compare operator a field type offers; listed by FilterMetadata.
package kd.bos.entity.filter;

import kd.bos.dataentity.entity.ILocaleString;

public class CompareType {

    private final String id;

    private final String name;

    CompareType(String id, String name) {
        this.id = id;
        this.name = name;
    }

    public String getId() {
        return id;
    }

    public ILocaleString getName() {
        return () -> name;
    }

    @Override
    public String toString() {
        return id;
    }
}
