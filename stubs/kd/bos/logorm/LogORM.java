// Stand-in for the host platform: the ORM of the log database; keeps openapi_log_data in table t_openapi_log_data, other log entities in the in-memory EntityStore.
package kd.bos.logorm;

import java.sql.ResultSetMetaData;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.EntityStore;

public class LogORM {

    /** The log entity kept in a table of the log database: property p in column fp, opdesc (the request URL) in furl. */
    private static final String LOG_DATA = "openapi_log_data";

    private static final String LOG_TABLE = "t_openapi_log_data";

    public static LogORM create() {
        return new LogORM();
    }

    /** Stores the log objects: openapi_log_data as rows of its table, others in the entity store (giving ids to those without one). */
    public void insert(List<DynamicObject> objects) {
        for (DynamicObject obj : objects) {
            if (!LOG_DATA.equalsIgnoreCase(obj.getDynamicObjectType().getName())) {
                EntityStore.save(obj);
                continue;
            }
            List<String> columns = new ArrayList<>();
            List<Object> values = new ArrayList<>();
            for (Map.Entry<String, Object> property : obj.getProperties().entrySet()) {
                columns.add("opdesc".equals(property.getKey()) ? "furl" : "f" + property.getKey());
                values.add(property.getValue());
            }
            DB.execute(DBRoute.log, "insert into " + LOG_TABLE + " (" + String.join(", ", columns) + ") values ("
                    + String.join(", ", Collections.nCopies(columns.size(), "?")) + ")", values.toArray());
        }
    }

    /** Deletes the log objects meeting the filters, where insert put them; returns how many. */
    public int delete(String entityName, QFilter[] filters) {
        if (!LOG_DATA.equalsIgnoreCase(entityName)) {
            return EntityStore.delete(entityName, filters);
        }
        List<Object> rowIds = DB.query(DBRoute.log, "select _rowid_, * from " + LOG_TABLE, rs -> {
            List<Object> found = new ArrayList<>();
            ResultSetMetaData meta = rs.getMetaData();
            while (rs.next()) {
                DynamicObject obj = BusinessDataServiceHelper.newDynamicObject(LOG_DATA);
                for (int i = 2; i <= meta.getColumnCount(); i++) {
                    String column = meta.getColumnLabel(i);
                    obj.set("furl".equals(column) ? "opdesc" : column.substring(1), rs.getObject(i));
                }
                if (EntityStore.matches(obj, filters)) {
                    found.add(rs.getObject(1));
                }
            }
            return found;
        });
        for (Object rowId : rowIds) {
            DB.execute(DBRoute.log, "delete from " + LOG_TABLE + " where _rowid_ = ?", new Object[]{rowId});
        }
        return rowIds.size();
    }
}
