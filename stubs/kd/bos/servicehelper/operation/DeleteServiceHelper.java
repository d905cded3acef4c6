// Stand-in for the host platform: the delete operation on business data; hands on to the in-memory EntityStore.
package kd.bos.servicehelper.operation;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.EntityStore;

public class DeleteServiceHelper {

    private DeleteServiceHelper() {
    }

    /** Deletes the objects meeting the filters (all of the entity when there are none); returns how many. */
    public static int delete(String entityName, QFilter[] filters) {
        return EntityStore.delete(entityName, filters);
    }
}
