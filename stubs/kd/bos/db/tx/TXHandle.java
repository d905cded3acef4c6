// Stand-in for the host platform: an open transaction; hands on to a JDBC connection with autocommit off.
package kd.bos.db.tx;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayDeque;
import java.util.Deque;

import kd.bos.db.DB;

public class TXHandle implements AutoCloseable {
    private static final ThreadLocal<Deque<Connection>> OPEN = ThreadLocal.withInitial(ArrayDeque::new);

    private final Connection conn;

    TXHandle() {
        conn = DB.getConnection();
        try {
            conn.setAutoCommit(false);
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
        OPEN.get().push(conn);
    }

    /** The connection of the innermost transaction open on this thread, or null. */
    public static Connection current() {
        return OPEN.get().peek();
    }

    /** Commits the transaction (rolls back if the commit fails) and ends it. */
    @Override
    public void close() {
        OPEN.get().remove(conn);
        try {
            conn.commit();
        } catch (SQLException e) {
            try {
                conn.rollback();
            } catch (SQLException ignore) {
                // the commit failure is reported below
            }
            throw new RuntimeException(e);
        } finally {
            try {
                conn.close();
            } catch (SQLException ignore) {
                // nothing left to release
            }
        }
    }
}
