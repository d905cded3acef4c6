/*
 * Queue message for an async call, holding the request id and the service type as its integer
 * code, which ApiServiceType.get turns back into the enum.
 */
package kd.bos.openapi.common.model;

/**
 * 异步接口队列消息：异步请求ID和接口服务类型编码
 */
public class OpenApiAsyncMsgModel {

    private long reqId;

    private int apiServiceType;

    public long getReqId() {
        return reqId;
    }

    public void setReqId(long reqId) {
        this.reqId = reqId;
    }

    public int getApiServiceType() {
        return apiServiceType;
    }

    public void setApiServiceType(int apiServiceType) {
        this.apiServiceType = apiServiceType;
    }
}
