/*
 * Holds the outcome of one API service call: a success flag, a message and a data payload whose
 * type is set by the caller.
 */
package kd.bos.openapi.api.model;

/**
 * API服务调用的返回：状态、消息和数据
 */
public class OpenApiResponse<T> {

    private boolean status;
    private String message;
    private T data;

    public boolean isStatus() {
        return status;
    }

    public void setStatus(boolean status) {
        this.status = status;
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
