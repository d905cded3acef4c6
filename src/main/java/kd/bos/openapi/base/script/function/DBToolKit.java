/*
 * Gives API scripts database access under the name DBToolKit. Each query reads every row into a
 * list of column-to-value maps; execute runs an update. Both methods pair the types array with the
 * values array by position into named parameters and resolve the route name to a DBRoute.
 */
package kd.bos.openapi.base.script.function;

import java.sql.ResultSetMetaData;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlParameter;
import kd.bos.isc.util.script.core.Identifier;

/**
 * 脚本中访问数据库：DBToolKit.query(route, sql, [VARCHAR, BIGINT], ['a', 1])
 * route为 base、basedata 或 log；参数类型用脚本中注册的SQL类型常量
 */
public class DBToolKit implements Identifier {

    @Override
    public String name() {
        return "DBToolKit";
    }

    /**
     * 查询，每行为列名（小写）到值的Map
     */
    public List<Map<String, Object>> query(String route, String sql, Object[] types, Object[] values) {
        // All rows are loaded into memory before returning, so a large result is held in full.
        return DB.query(getRoute(route), sql, getParams(types, values), rs -> {
            List<Map<String, Object>> rows = new ArrayList<>();
            ResultSetMetaData meta = rs.getMetaData();
            while (rs.next()) {
                Map<String, Object> row = new LinkedHashMap<>();
                for (int i = 1; i <= meta.getColumnCount(); i++) {
                    // Labels are lowercased so that script keys do not depend on the database's
                    // case. The LinkedHashMap keeps column order, and a repeated label keeps the
                    // last column's value.
                    row.put(meta.getColumnLabel(i).toLowerCase(), rs.getObject(i));
                }
                rows.add(row);
            }
            return rows;
        });
    }

    /**
     * 执行更新语句
     */
    public void execute(String route, String sql, Object[] types, Object[] values) {
        DB.execute(getRoute(route), sql, getParams(types, values));
    }

    private static SqlParameter[] getParams(Object[] types, Object[] values) {
        // A null values array counts as zero values, but a null types array is still refused.
        int size = values == null ? 0 : values.length;
        // For example, types [VARCHAR, BIGINT] with values ['a'] fails here because 2 differs from
        // 1.
        if (types == null || types.length != size) {
            throw new IllegalArgumentException("DBToolKit: the number of types and values differ");
        }
        SqlParameter[] params = new SqlParameter[size];
        for (int i = 0; i < size; i++) {
            // Parameters are named :p0, :p1 and so on in order. Each type must be a Number holding
            // a java.sql.Types code, otherwise the cast throws ClassCastException.
            params[i] = new SqlParameter(":p" + i, ((Number) types[i]).intValue(), values[i]);
        }
        return params;
    }

    /**
     * Matching ignores case. Any name other than log or basedata, null included, falls back to
     * base.
     */
    private static DBRoute getRoute(String route) {
        if ("log".equalsIgnoreCase(route)) {
            return DBRoute.log;
        }
        if ("basedata".equalsIgnoreCase(route)) {
            return DBRoute.basedata;
        }
        return DBRoute.base;
    }
}
