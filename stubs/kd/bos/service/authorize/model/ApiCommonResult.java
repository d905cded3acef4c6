// Stand-in for the host platform: the result of a platform authorization service (status, code, message, data); plain bean.
package kd.bos.service.authorize.model;

public class ApiCommonResult<T> {

    private boolean status;

    private String code;

    private String message;

    private T data;

    public static <T> ApiCommonResult<T> getSuccessResult(String code, String message) {
        ApiCommonResult<T> result = new ApiCommonResult<>();
        result.setStatus(true);
        result.setCode(code);
        result.setMessage(message);
        return result;
    }

    /** A failed result; code is the HTTP-like status code as text. */
    public static <T> ApiCommonResult<T> getFailResult(int statusCode, String message) {
        ApiCommonResult<T> result = new ApiCommonResult<>();
        result.setStatus(false);
        result.setCode(String.valueOf(statusCode));
        result.setMessage(message);
        return result;
    }

    public boolean getStatus() {
        return status;
    }

    public void setStatus(boolean status) {
        this.status = status;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public T getData() {
        return data;
    }

    public void setData(T data) {
        this.data = data;
    }
}
