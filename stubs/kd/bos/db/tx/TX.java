// Stand-in for the host platform: transaction scopes; hands on to a thread-bound JDBC connection (TXHandle).
package kd.bos.db.tx;

public class TX {
    private TX() {
    }

    /** Opens a new transaction on this thread; DB calls of this thread use it until the handle is closed. */
    public static TXHandle requiresNew() {
        return new TXHandle();
    }
}
