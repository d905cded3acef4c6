// Stand-in for the host platform: the accounts of this environment; read from the system property openapi.accounts.
package kd.bos.dc.utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import kd.bos.db.DB;
import kd.bos.dc.api.model.Account;

/**
 * Accounts come from {@code -Dopenapi.accounts=accountId:tenantId[,accountId:tenantId...]} (default
 * {@code 1001:openapi}); an account's name is its id. All accounts share the one database of DB.
 */
public class AccountUtils {
    private AccountUtils() {
    }

    public static List<Account> getAllAccountsOfCurrentEnv() {
        List<Account> accounts = new ArrayList<>();
        for (String entry : System.getProperty("openapi.accounts", "1001:openapi").split(",")) {
            String[] parts = entry.trim().split(":", 2);
            if (parts.length == 2 && !parts[0].trim().isEmpty()) {
                accounts.add(new Account(parts[0].trim(), parts[1].trim(), parts[0].trim()));
            }
        }
        return accounts;
    }

    /** The account with that id, or null when this environment has none. */
    public static Account getAccountById(String accountId) {
        for (Account account : getAllAccountsOfCurrentEnv()) {
            if (account.getAccountId().equals(accountId)) {
                return account;
            }
        }
        return null;
    }

    /** The connection settings of the account's database ({@code url}), or null for no account. */
    public static Properties getTenantDBInfo(Account account) {
        if (account == null) {
            return null;
        }
        Properties props = new Properties();
        props.setProperty("url", DB.URL);
        return props;
    }
}
