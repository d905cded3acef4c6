// Stand-in for the host platform: the ORM of the log database; hands on to the in-memory EntityStore.
package kd.bos.logorm;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.EntityStore;

public class LogORM {

    public static LogORM create() {
        return new LogORM();
    }

    /** Stores the log objects (giving ids to those without one). */
    public void insert(List<DynamicObject> objects) {
        for (DynamicObject obj : objects) {
            EntityStore.save(obj);
        }
    }

    /** Deletes the log objects meeting the filters; returns how many. */
    public int delete(String entityName, QFilter[] filters) {
        return EntityStore.delete(entityName, filters);
    }
}
