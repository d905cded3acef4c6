// Stand-in for the host platform: JDBC clean-up helper; plain JDBC.
package kd.bos.isc.util.db;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public class DbUtil {
    private DbUtil() {
    }

    /** Closes whichever of the three is not null; close failures are ignored. */
    public static void close(Connection conn, PreparedStatement stmt, ResultSet rs) {
        try {
            if (rs != null) {
                rs.close();
            }
        } catch (SQLException ignore) {
            // nothing left to release
        }
        try {
            if (stmt != null) {
                stmt.close();
            }
        } catch (SQLException ignore) {
            // nothing left to release
        }
        try {
            if (conn != null) {
                conn.close();
            }
        } catch (SQLException ignore) {
            // nothing left to release
        }
    }
}
