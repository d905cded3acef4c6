// Stand-in for the host platform: the save operation on business data; hands on to the in-memory EntityStore.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.EntityStore;

public class SaveServiceHelper {

    private SaveServiceHelper() {
    }

    /** Stores the objects (giving ids to new ones); returns them. */
    public static Object save(DynamicObject[] objects) {
        for (DynamicObject obj : objects) {
            EntityStore.save(obj);
        }
        return objects;
    }
}
