// Stand-in for the host platform: the platform's error codes; carried by KDException.
package kd.bos.exception;

public class BosErrorCode {

    public static final BosErrorCode configNotFound = new BosErrorCode("configNotFound");

    public static final BosErrorCode sQLConnection = new BosErrorCode("sQLConnection");

    private final String code;

    private BosErrorCode(String code) {
        this.code = code;
    }

    @Override
    public String toString() {
        return code;
    }
}
