/*
 * Unchecked exception carrying an ApiErrorCode and an HTTP status, which defaults to the code's
 * status unless one is given. The varargs constructor formats the message and takes a trailing
 * Throwable argument as the cause.
 */
package kd.bos.openapi.common.exception;

import java.text.MessageFormat;

import kd.bos.openapi.common.constant.ApiErrorCode;

/**
 * 开放平台异常：带错误码和返回的 HTTP 状态码
 */
public class OpenApiException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    private final ApiErrorCode errorCode;

    private final int httpStatus;

    /**
     * @param message 消息，有参数时按 {0} 或 %s 占位符格式化；最后一个参数为异常时作为 cause
     */
    public OpenApiException(ApiErrorCode code, String message, Object... args) {
        super(format(message, args));
        this.errorCode = code;
        this.httpStatus = code.getStatusCode();
        // The Throwable also stays in args, so it can still fill a placeholder in the message.
        if (args != null && args.length > 0 && args[args.length - 1] instanceof Throwable) {
            initCause((Throwable) args[args.length - 1]);
        }
    }

    public OpenApiException(ApiErrorCode code, int httpStatus, String message) {
        super(message);
        this.errorCode = code;
        this.httpStatus = httpStatus;
    }

    public OpenApiException(Throwable cause, ApiErrorCode code, String message) {
        super(message, cause);
        this.errorCode = code;
        this.httpStatus = code.getStatusCode();
    }

    public ApiErrorCode getErrorCode() {
        return errorCode;
    }

    public int getHttpStatus() {
        return httpStatus;
    }

    private static String format(String message, Object... args) {
        if (message == null || args == null || args.length == 0) {
            return message;
        }
        try {
            // A {n} placeholder selects MessageFormat, otherwise String.format is used: "{0}
            // missing" with "id" gives "id missing", and "code %s" with 5 gives "code 5".
            if (message.matches("(?s).*\\{\\d+}.*")) {
                return MessageFormat.format(message, args);
            }
            return String.format(message, args);
        } catch (IllegalArgumentException e) {
            // A bad pattern or mismatched arguments keep the raw message instead of throwing.
            return message;
        }
    }
}
