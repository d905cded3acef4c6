// Stand-in for the host platform: the platform's unchecked exception with an error code; a RuntimeException.
package kd.bos.exception;

public class KDException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    private final BosErrorCode errorCode;

    public KDException(BosErrorCode code, String message) {
        super(message);
        this.errorCode = code;
    }

    public KDException(Throwable cause, BosErrorCode code, String message) {
        super(message, cause);
        this.errorCode = code;
    }

    public BosErrorCode getErrorCode() {
        return errorCode;
    }
}
