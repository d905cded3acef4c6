// Stand-in for the host platform: SQL text with its positional parameters; run by DB through JDBC.
package kd.bos.db;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SqlBuilder {
    private final StringBuilder sql = new StringBuilder();
    private final List<Object> params = new ArrayList<>();

    public SqlBuilder() {
    }

    public SqlBuilder append(String sql, Object... params) {
        this.sql.append(sql);
        if (params != null) {
            this.params.addAll(Arrays.asList(params));
        }
        return this;
    }

    public SqlBuilder appendIn(String field, List<Object> values) {
        return appendIn(field, values.toArray());
    }

    /** Appends ` field in (?,?,..)` with one parameter per value. */
    public SqlBuilder appendIn(String field, Object[] values) {
        String marks = String.join(",", java.util.Collections.nCopies(values.length, "?"));
        return append(" " + field + " in (" + marks + ")", values);
    }

    String getSql() {
        return sql.toString();
    }

    Object[] getParams() {
        return params.toArray();
    }
}
