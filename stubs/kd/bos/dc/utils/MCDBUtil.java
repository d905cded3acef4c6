// Stand-in for the host platform: opens an account's database connection; hands on to the H2 database of DB.
package kd.bos.dc.utils;

import java.sql.Connection;
import java.util.Properties;

import kd.bos.db.DB;
import kd.bos.dc.api.model.Account;

public class MCDBUtil {
    private MCDBUtil() {
    }

    /** A new connection to the account's database; all accounts share the one at DB.URL. The caller closes it. */
    public static Connection getConnection(Account account, Properties dbProperties) {
        return DB.getConnection();
    }
}
