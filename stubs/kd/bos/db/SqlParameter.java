// Stand-in for the host platform: a named, typed SQL parameter; bound by position in DB through JDBC.
package kd.bos.db;

public class SqlParameter {
    private final int sqlType;
    private final Object value;

    public SqlParameter(String name, int sqlType, Object value) {
        this.sqlType = sqlType;
        this.value = value;
    }

    int getSqlType() {
        return sqlType;
    }

    Object getValue() {
        return value;
    }
}
