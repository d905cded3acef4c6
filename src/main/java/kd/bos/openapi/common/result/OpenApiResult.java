/*
 * Wrapper for the data an API returns; data can be any object and stays null until set.
 */
package kd.bos.openapi.common.result;

/**
 * 接口返回结果
 */
public class OpenApiResult {

    private Object data;

    public Object getData() {
        return data;
    }

    public void setData(Object data) {
        this.data = data;
    }
}
