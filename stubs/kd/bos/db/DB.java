// Stand-in for the host platform: the database access API; hands on to one in-memory H2 database over JDBC.
package kd.bos.db;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;

import kd.bos.algo.DataSet;
import kd.bos.db.tx.TXHandle;
import kd.bos.id.ID;
import org.h2.tools.RunScript;

/**
 * All routes share one H2 database, created on first use from the classpath resource {@code openapi-schema.sql}.
 * SQL passes unchanged; parameters bind by position (an enum as its name(), a java.util.Date as a Timestamp).
 * Inside {@code TX.requiresNew()} the calls of that thread use the transaction's connection.
 */
public class DB {
    public static final String URL = "jdbc:h2:mem:openapi;DB_CLOSE_DELAY=-1;DATABASE_TO_LOWER=TRUE";
    private static final String SCHEMA = "openapi-schema.sql";
    private static volatile boolean created;

    /** Reads a query result; called with the open ResultSet. */
    @FunctionalInterface
    public interface ResultSetHandler<T> {
        T handle(ResultSet rs) throws Exception;
    }

    @FunctionalInterface
    private interface Work<T> {
        T run(Connection conn) throws Exception;
    }

    private DB() {
    }

    /** A new connection to the database (created with its schema on first use); the caller closes it. */
    public static Connection getConnection() {
        try {
            if (!created) {
                createSchema();
            }
            return DriverManager.getConnection(URL, "sa", "");
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    private static synchronized void createSchema() throws SQLException {
        if (created) {
            return;
        }
        try (Connection conn = DriverManager.getConnection(URL, "sa", "");
             InputStream in = DB.class.getClassLoader().getResourceAsStream(SCHEMA)) {
            if (in == null) {
                throw new SQLException("Schema resource not found: " + SCHEMA);
            }
            RunScript.execute(conn, new InputStreamReader(in, StandardCharsets.UTF_8));
        } catch (java.io.IOException e) {
            throw new SQLException(e);
        }
        created = true;
    }

    public static <T> T query(DBRoute route, String sql, ResultSetHandler<T> handler) {
        return query(route, sql, (SqlParameter[]) null, handler);
    }

    public static <T> T query(DBRoute route, String sql, SqlParameter[] params, ResultSetHandler<T> handler) {
        return run(conn -> {
            try (PreparedStatement ps = prepare(conn, sql, params); ResultSet rs = ps.executeQuery()) {
                return handler.handle(rs);
            }
        });
    }

    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql) {
        return queryDataSet(algoKey, route, sql, new Object[0]);
    }

    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql, Object[] params) {
        return run(conn -> {
            try (PreparedStatement ps = prepare(conn, sql, params); ResultSet rs = ps.executeQuery()) {
                return new DataSet(rs);
            }
        });
    }

    public static DataSet queryDataSet(String algoKey, DBRoute route, SqlBuilder sql) {
        return queryDataSet(algoKey, route, sql.getSql(), sql.getParams());
    }

    public static void execute(DBRoute route, String sql, Object[] params) {
        update(route, sql, params);
    }

    public static void execute(DBRoute route, String sql, SqlParameter[] params) {
        run(conn -> {
            try (PreparedStatement ps = prepare(conn, sql, params)) {
                return ps.executeUpdate();
            }
        });
    }

    public static void execute(DBRoute route, SqlBuilder sql) {
        update(route, sql.getSql(), sql.getParams());
    }

    public static int update(DBRoute route, String sql, Object[] params) {
        return run(conn -> {
            try (PreparedStatement ps = prepare(conn, sql, params)) {
                return ps.executeUpdate();
            }
        });
    }

    public static int update(DBRoute route, SqlBuilder sql) {
        return update(route, sql.getSql(), sql.getParams());
    }

    public static long genLongId(String tableName) {
        return ID.genLongId();
    }

    /** Runs on the thread's open transaction, or else on a connection of its own in autocommit mode. */
    private static <T> T run(Work<T> work) {
        Connection tx = TXHandle.current();
        try {
            if (tx != null) {
                return work.run(tx);
            }
            try (Connection conn = getConnection()) {
                return work.run(conn);
            }
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    private static PreparedStatement prepare(Connection conn, String sql, Object[] params) throws SQLException {
        PreparedStatement ps = conn.prepareStatement(sql);
        for (int i = 0; params != null && i < params.length; i++) {
            ps.setObject(i + 1, toJdbc(params[i]));
        }
        return ps;
    }

    private static PreparedStatement prepare(Connection conn, String sql, SqlParameter[] params) throws SQLException {
        PreparedStatement ps = conn.prepareStatement(sql);
        for (int i = 0; params != null && i < params.length; i++) {
            Object value = toJdbc(params[i].getValue());
            if (value == null) {
                ps.setNull(i + 1, params[i].getSqlType());
            } else {
                ps.setObject(i + 1, value, params[i].getSqlType());
            }
        }
        return ps;
    }

    private static Object toJdbc(Object value) {
        if (value instanceof Enum) {
            return ((Enum<?>) value).name();
        }
        if (value instanceof java.util.Date && !(value instanceof java.sql.Date)
                && !(value instanceof Timestamp) && !(value instanceof java.sql.Time)) {
            return new Timestamp(((java.util.Date) value).getTime());
        }
        return value;
    }
}
